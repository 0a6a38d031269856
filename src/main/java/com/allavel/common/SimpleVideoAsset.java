/*
 * Copies what a list row needs from a VideoAsset when it is built, so the getters return fixed
 * values and later changes to the asset are not seen.
 */
package com.allavel.common;

import android.app.Application;

/**
 * What a list row shows of an asset.
 */
public class SimpleVideoAsset {
	private String assetKey;
	private String assetType;
	private String imageUrl;
	private String displayName;
	private String origin;
	private String category;
	private long assetIdX;
	private double vote;

	public SimpleVideoAsset(VideoAsset asset, Application app) {
		assetKey = asset.getAssetKey();
		assetType = asset.getAssetType();
		imageUrl = asset.getSmallPhotoImageUrl();
		// getDisplayName takes the Application, so the name is fixed as it was when this row
		// object was built.
		displayName = asset.getDisplayName(app);
		origin = asset.getOrigin();
		category = asset.getCategory();
		assetIdX = asset.getAssetIdX();
		vote = asset.getVote();
	}

	public String getAssetKey() {
		return assetKey;
	}

	public String getAssetType() {
		return assetType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getOrigin() {
		return origin;
	}

	public String getCategory() {
		return category;
	}

	public long getAssetIdX() {
		return assetIdX;
	}

	public double getVote() {
		return vote;
	}
}
