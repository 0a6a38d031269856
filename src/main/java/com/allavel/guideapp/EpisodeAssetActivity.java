package com.allavel.guideapp;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Detail screen for one movie or one episode: its name above AssetActivity's votes and sources.
 */
public class EpisodeAssetActivity extends AssetActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.asset_activity_head);
		super.onCreate(savedInstanceState);
		if (getAsset() != null) {
			TextView assetNameView = new TextView(this);
			assetNameView.setTextSize(20);
			assetNameView.setText(getAsset().getDisplayName(getApplication()));
			((LinearLayout) findViewById(R.id.root)).addView(assetNameView, 0);
		}
	}
}
