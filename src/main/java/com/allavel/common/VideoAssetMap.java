package com.allavel.common;

import android.app.Application;

import java.util.HashMap;

/**
 * Every asset read from a list, found again by its key and type.
 */
public class VideoAssetMap {
	private static VideoAssetMap instance = new VideoAssetMap();
	private HashMap<String, VideoAsset> assets = new HashMap<String, VideoAsset>();

	public static VideoAssetMap instance() {
		return instance;
	}

	public synchronized void putAsset(VideoAsset asset) {
		assets.put(asset.getAssetType() + ":" + asset.getAssetKey(), asset);
	}

	public synchronized VideoAsset getAsset(String key, String type, Application app) {
		return assets.get(type + ":" + key);
	}
}
