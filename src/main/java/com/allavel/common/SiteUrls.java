package com.allavel.common;

import android.app.Application;

import java.util.ArrayList;

/**
 * An asset's source pages: all of them can be opened, those on sites that allow it can be
 * downloaded.
 */
public class SiteUrls {
	private ArrayList<SiteUrl> webpageUrls = new ArrayList<SiteUrl>();
	private ArrayList<SiteUrl> downloadUrls = new ArrayList<SiteUrl>();

	public static class SiteUrl {
		public String url;
		/** the site's code, which also tells how its pages resolve */
		public String urlType;
		private String displayName;

		public SiteUrl(String url, String urlType, String displayName) {
			this.url = url;
			this.urlType = urlType;
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	public void newInitialize(ArrayList<PlayUrl> playUrls, SiteConfigs siteConfigs, Application app) {
		ArrayList<SiteUrl> webpages = new ArrayList<SiteUrl>();
		ArrayList<SiteUrl> downloads = new ArrayList<SiteUrl>();
		if (playUrls != null) {
			for (PlayUrl playUrl : playUrls) {
				SiteConfigs.Site site = siteConfigs == null ? null : siteConfigs.getSite(playUrl.site);
				SiteUrl siteUrl = new SiteUrl(playUrl.url, playUrl.site, site == null ? playUrl.site : site.name);
				webpages.add(siteUrl);
				if (site != null && site.download) {
					downloads.add(siteUrl);
				}
			}
		}
		webpageUrls = webpages;
		downloadUrls = downloads;
	}

	public ArrayList<SiteUrl> getWebpageUrls() {
		return webpageUrls;
	}

	public ArrayList<SiteUrl> getDownloadUrls() {
		return downloadUrls;
	}
}
