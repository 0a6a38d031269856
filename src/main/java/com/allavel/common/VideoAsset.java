package com.allavel.common;

import android.app.Application;

import com.allavel.guideapp.R;

import org.xml.sax.Attributes;

/**
 * One row of an asset list: a movie, a series or one episode of a series. Episodes share the
 * series' id and name; their key is "id_idx" and the series' own key is "id_0".
 */
public class VideoAsset {
	private long assetId;
	private String assetKey;
	private String assetType;
	private String type;
	private long itemId;
	private String assetCode;
	private String assetName;
	private long assetIdX;
	private String showTime;
	private String assetDirector;
	private String assetActor;
	private int assetYear;
	private String category;
	private String origin;
	private String assetDescription;
	private String assetSource;
	private String smallPhotoImageUrl;
	private String bigImageUrl;
	private double vote;

	/**
	 * Reads the attributes of one asset element of the list XML.
	 */
	public VideoAsset(Attributes a) {
		assetId = parseLong(a.getValue("id"));
		assetKey = a.getValue("key");
		assetType = a.getValue("assettype");
		type = a.getValue("type");
		itemId = parseLong(a.getValue("itemid"));
		assetCode = a.getValue("code");
		assetName = a.getValue("name");
		assetIdX = parseLong(a.getValue("idx"));
		showTime = a.getValue("showtime");
		assetDirector = a.getValue("director");
		assetActor = a.getValue("actor");
		assetYear = (int) parseLong(a.getValue("year"));
		category = a.getValue("category");
		origin = a.getValue("origin");
		assetDescription = a.getValue("description");
		assetSource = a.getValue("source");
		smallPhotoImageUrl = a.getValue("image");
		bigImageUrl = a.getValue("bigimage");
		try {
			vote = Double.parseDouble(a.getValue("goodrate"));
		} catch (Exception e) {
			vote = -1;
		}
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * An episode is shown with its number, a variety episode with its show date.
	 */
	public String getDisplayName(Application app) {
		if (assetIdX <= 0) {
			return assetName;
		}
		if ("12".equals(assetType) && showTime != null && showTime.length() > 0) {
			return assetName + " " + showTime;
		}
		return assetName + " " + app.getString(R.string.episode_name, assetIdX);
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

	public String getType() {
		return type;
	}

	public long getItemId() {
		return itemId;
	}

	public String getAssetCode() {
		return assetCode;
	}

	public String getAssetName() {
		return assetName;
	}

	public long getAssetIdX() {
		return assetIdX;
	}

	public String getShowTime() {
		return showTime;
	}

	public String getAssetDirector() {
		return assetDirector;
	}

	public String getAssetActor() {
		return assetActor;
	}

	public int getAssetYear() {
		return assetYear;
	}

	public String getCategory() {
		return category;
	}

	public String getOrigin() {
		return origin;
	}

	public String getAssetDescription() {
		return assetDescription;
	}

	public String getAssetSource() {
		return assetSource;
	}

	public String getSmallPhotoImageUrl() {
		return smallPhotoImageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	/**
	 * The share of good votes, negative when nobody voted.
	 */
	public double getVote() {
		return vote;
	}
}
