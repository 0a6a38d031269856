/*
 * onCreate fills the icon and name from the extra's KSApp and asks infoText for the body text,
 * which KSAboutActivity overrides to add details.
 */
package com.allavel.other;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.guideapp.R;
import com.allavel.ksfamily.KSApp;

/**
 * Shows the icon and name of the app handed in "ksAppInfo" with a short help text.
 */
public class KSHelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ksinfo_activity);
		KSApp ksApp = (KSApp) getIntent().getSerializableExtra("ksAppInfo");
		((ImageView) findViewById(R.id.ksinfo_icon)).setImageResource(ksApp.getAppicon());
		((TextView) findViewById(R.id.ksinfo_name)).setText(ksApp.getAppname());
		((TextView) findViewById(R.id.ksinfo_text)).setText(infoText(ksApp));
	}

	/**
	 * A hook for subclasses; here it is a fixed help string that ignores the app.
	 */
	protected String infoText(KSApp ksApp) {
		return getString(R.string.kshelp_text);
	}
}
