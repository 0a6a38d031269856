package com.allavel.common.entity;

import java.util.ArrayList;

/**
 * The media files that a source page resolves to, and their file type.
 */
public class VideoUrl {
	private ArrayList<String> mediaFileList = new ArrayList<String>();
	private String filetype;

	public ArrayList<String> getMediaFileList() {
		return mediaFileList;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
}
