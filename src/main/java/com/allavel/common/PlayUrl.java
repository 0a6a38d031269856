package com.allavel.common;

/**
 * One source page of a video, and the code of the site it is on.
 */
public class PlayUrl {
	public final String url;
	public final String site;

	public PlayUrl(String url, String site) {
		this.url = url;
		this.site = site;
	}
}
