/*
 * Fetches the backend's /config JSON on first use and keeps its "sites" array as SiteConfigs in a
 * static singleton. A failed fetch leaves instance null, and the next call tries again.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.guideapp.R;

/**
 * The configuration read once from the backend; instance is null while it can't be had.
 */
public class SystemConfigs {
	private static String TAG = "SystemConfigs";
	private static SystemConfigs instance = null;
	private SiteConfigs siteConfigs;

	private SystemConfigs(SiteConfigs siteConfigs) {
		this.siteConfigs = siteConfigs;
	}

	/**
	 * Synchronized, so while the first fetch runs, other callers block until it ends instead of
	 * sending their own requests.
	 */
	public static synchronized SystemConfigs instance(Application app) {
		if (instance == null) {
			try {
				instance = new SystemConfigs(new SiteConfigs(HtmlUtil.getJson(app.getString(R.string.server_url) + "/config").getJSONArray("sites")));
			} catch (Exception e) {
				Log.w(TAG, "no system configs", e);
			}
		}
		return instance;
	}

	public SiteConfigs getSiteConfigs() {
		return siteConfigs;
	}
}
