package com.allavel.common;

import java.util.ArrayList;

/**
 * One page of a list and the total count of the whole result.
 */
public class AssetList {
	private int totalResultCount = 0;
	private ArrayList<VideoAsset> assets = new ArrayList<VideoAsset>();

	public int getTotalResultCount() {
		return totalResultCount;
	}

	public void setTotalResultCount(int totalResultCount) {
		this.totalResultCount = totalResultCount;
	}

	public int getCurrentItemCount() {
		return assets.size();
	}

	public VideoAsset get(int i) {
		return assets.get(i);
	}

	public void add(VideoAsset asset) {
		assets.add(asset);
	}
}
