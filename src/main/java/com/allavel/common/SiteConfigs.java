package com.allavel.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video sites the backend knows: their names, and whether their videos can be downloaded.
 */
public class SiteConfigs {
	private ArrayList<Site> sites = new ArrayList<Site>();

	public static class Site {
		public final String code;
		public final String name;
		public final boolean download;

		Site(String code, String name, boolean download) {
			this.code = code;
			this.name = name;
			this.download = download;
		}
	}

	public SiteConfigs(JSONArray json) throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			JSONObject site = json.getJSONObject(i);
			sites.add(new Site(site.getString("code"), site.getString("name"), site.optBoolean("download")));
		}
	}

	public ArrayList<Site> getSites() {
		return sites;
	}

	public Site getSite(String code) {
		for (Site site : sites) {
			if (site.code.equals(code)) {
				return site;
			}
		}
		return null;
	}

	/**
	 * The preference that keeps a site in the lists (default on).
	 */
	public static String prefKey(String code) {
		return "site_" + code;
	}

	/**
	 * Limits a list to the assets found on the sites the user keeps, e.g. "sites=youku,tudou".
	 */
	public String getDownloadSourcesQueryString(Application app) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		StringBuilder codes = new StringBuilder();
		for (Site site : sites) {
			if (prefs.getBoolean(prefKey(site.code), true)) {
				codes.append(codes.length() > 0 ? "," : "").append(site.code);
			}
		}
		return "sites=" + codes;
	}
}
