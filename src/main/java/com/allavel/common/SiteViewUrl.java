package com.allavel.common;

import android.content.Context;

import com.allavel.guideapp.R;

public class SiteViewUrl {

	/**
	 * The address of the asset's web page.
	 */
	public static String getAssetUrl4W(String assetType, String assetKey, Context context) {
		return context.getString(R.string.asset_view_url, assetType, assetKey);
	}
}
