/*
 * A plain holder, filled field by field (as DownloadServiceActivity does from intent extras) and
 * then handed to DownloadService.startDownload. The numeric ids stay 0 until set.
 */
package com.allavel.common.entity;

import java.util.ArrayList;

/**
 * What a download is made of: the video, the page it was resolved from and its media file URLs.
 */
public class DownloadTaskEntity {
	private String videoName;
	private String videoType;
	private String refererPage;
	private String fileType;
	private long assetId;
	private String assetType;
	private long itemId;
	/**
	 * Starts empty, but setVideoUrls replaces the list with whatever it is given, null included.
	 */
	private ArrayList<String> videoUrls = new ArrayList<String>();

	public String getVideoName() {
		return videoName;
	}
	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}
	public String getVideoType() {
		return videoType;
	}
	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}
	public String getRefererPage() {
		return refererPage;
	}
	public void setRefererPage(String refererPage) {
		this.refererPage = refererPage;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public long getAssetId() {
		return assetId;
	}
	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}
	public String getAssetType() {
		return assetType;
	}
	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}
	public long getItemId() {
		return itemId;
	}
	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
	/**
	 * Returns the held list itself, so changes made by the caller change this entity.
	 */
	public ArrayList<String> getVideoUrls() {
		return videoUrls;
	}
	public void setVideoUrls(ArrayList<String> videoUrls) {
		this.videoUrls = videoUrls;
	}
}
