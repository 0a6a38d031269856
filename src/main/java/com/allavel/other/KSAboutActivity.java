package com.allavel.other;

import com.allavel.guideapp.R;
import com.allavel.ksfamily.KSApp;

/**
 * Shows what is known of the app handed in "ksAppInfo": icon, name, partner, description,
 * package and version.
 */
public class KSAboutActivity extends KSHelpActivity {

	@Override
	protected String infoText(KSApp ksApp) {
		return getString(R.string.ksabout_text, ksApp.getPartner(), ksApp.getDescription(),
				ksApp.getPackagename(), ksApp.getVersionname(), ksApp.getVersioncode());
	}
}
