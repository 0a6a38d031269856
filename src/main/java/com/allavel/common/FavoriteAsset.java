/*
 * Holds a fixed copy of five asset fields for a favourite. The VideoAsset constructor copies its
 * id, key, type, name and small photo URL, so later changes to that asset's fields do not reach
 * the favourite.
 */
package com.allavel.common;

/**
 * What a user's favourite keeps of an asset.
 */
public class FavoriteAsset {
	private long assetId;
	private String assetKey;
	private String assetType;
	private String assetName;
	private String imageUrl;

	public FavoriteAsset(VideoAsset asset) {
		// The image kept is the small photo, the same one a list row shows.
		this(asset.getAssetId(), asset.getAssetKey(), asset.getAssetType(), asset.getAssetName(), asset.getSmallPhotoImageUrl());
	}

	public FavoriteAsset(long assetId, String assetKey, String assetType, String assetName, String imageUrl) {
		this.assetId = assetId;
		this.assetKey = assetKey;
		this.assetType = assetType;
		this.assetName = assetName;
		this.imageUrl = imageUrl;
	}

	public long getAssetId() {
		return assetId;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public String getAssetType() {
		return assetType;
	}

	public String getAssetName() {
		return assetName;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
