package com.allavel.common;

import android.app.Application;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.allavel.common.entity.VideoUrl;
import com.allavel.guideapp.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Asks the backend where an asset can be watched, and what a source page's media files are.
 */
public class ObtainVideoService {
	private static String TAG = "ObtainVideoService";

	/**
	 * The asset's source pages, read from the DOCUMENT/asset/playurls/url XML; null when it can't
	 * be had.
	 */
	public static ArrayList<PlayUrl> getNewPlayUrls(VideoAsset asset, Application app) {
		final ArrayList<PlayUrl> urls = new ArrayList<PlayUrl>();
		final String[] site = new String[1];
		RootElement root = new RootElement("DOCUMENT");
		Element url = root.getChild("asset").getChild("playurls").getChild("url");
		url.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				site[0] = attributes.getValue("site");
			}
		});
		url.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && body.trim().length() > 0) {
					urls.add(new PlayUrl(body.trim(), site[0]));
				}
			}
		});
		try {
			InputStream input = new URL(app.getString(R.string.server_url) + "/playurls?assetid=" + asset.getAssetId()
					+ "&itemid=" + asset.getItemId() + "&assettype=" + asset.getAssetType()).openStream();
			Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());
			input.close();
		} catch (Exception e) {
			Log.w(TAG, "no play urls for " + asset.getAssetKey(), e);
			return null;
		}
		return urls;
	}

	/**
	 * The media files of a source page; the list is empty when the page can't be resolved.
	 */
	public static VideoUrl getVideoUrl(String pageUrl, Application app, String urlType) throws Exception {
		JSONObject json = HtmlUtil.getJson(app.getString(R.string.server_url) + "/resolve?url="
				+ StringUtil.urlEncode(pageUrl, "UTF-8") + "&type=" + StringUtil.urlEncode(urlType, "UTF-8"));
		VideoUrl videoUrl = new VideoUrl();
		videoUrl.setFiletype(json.optString("filetype"));
		JSONArray files = json.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			videoUrl.getMediaFileList().add(files.getString(i));
		}
		return videoUrl;
	}
}
