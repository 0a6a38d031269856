/*
 * The site switches are built in code on each creation rather than declared in the XML.
 */
package com.allavel.other;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.allavel.common.SiteConfigs;
import com.allavel.common.SystemConfigs;
import com.allavel.guideapp.R;

/**
 * The settings: the download ones from res/xml/preferences, and with extra SystemConfigFilter
 * one switch per video site (whether lists include that site).
 */
public class PreferenceSettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Without the extra, only the XML settings show.
		if (getIntent().getBooleanExtra("SystemConfigFilter", false)) {
			SystemConfigs configs = SystemConfigs.instance(getApplication());
			// A null config adds no site section.
			if (configs != null) {
				PreferenceCategory category = new PreferenceCategory(this);
				category.setTitle("视频来源");
				getPreferenceScreen().addPreference(category);
				for (SiteConfigs.Site site : configs.getSiteConfigs().getSites()) {
					CheckBoxPreference pref = new CheckBoxPreference(this);
					// Keyed through SiteConfigs.prefKey, so code reading that key sees this
					// switch.
					pref.setKey(SiteConfigs.prefKey(site.code));
					pref.setTitle(site.name);
					// Defaults to checked, so a site counts as on until the user clears it.
					pref.setDefaultValue(true);
					category.addPreference(pref);
				}
			}
		}
	}
}
