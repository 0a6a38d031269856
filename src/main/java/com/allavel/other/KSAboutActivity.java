package com.allavel.other;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.guideapp.R;
import com.allavel.ksfamily.KSApp;

/**
 * Shows what is known of the app handed in "ksAppInfo": icon, name, partner, description,
 * package and version.
 */
public class KSAboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ksinfo_activity);
		KSApp ksApp = (KSApp) getIntent().getSerializableExtra("ksAppInfo");
		((ImageView) findViewById(R.id.ksinfo_icon)).setImageResource(ksApp.getAppicon());
		((TextView) findViewById(R.id.ksinfo_name)).setText(ksApp.getAppname());
		((TextView) findViewById(R.id.ksinfo_text)).setText(getString(R.string.ksabout_text,
				ksApp.getPartner(), ksApp.getDescription(), ksApp.getPackagename(),
				ksApp.getVersionname(), ksApp.getVersioncode()));
	}
}
