/*
 * Fetches a URL with HTTP GET and returns its body as UTF-8 text; getJson parses that text as one
 * JSON object. request runs the fetch on a new thread and drops the body. statistics builds the
 * report URL from the server_url resource, URL-encoding each text parameter, and sends it through
 * request, so its caller never waits.
 */
package com.allavel.common;

import android.content.Context;

import com.allavel.guideapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP GET calls to the backend, and the per-asset statistics report.
 */
public class HtmlUtil {
	private static String TAG = "HtmlUtil";

	public static String getHtml(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status but 200, such as 204 or 404, throws an IOException carrying the code and
			// the URL before the body is read.
			if (conn.getResponseCode() != 200) {
				throw new IOException(conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			// The body is decoded only after all of it is buffered, so a multi-byte character
			// split across two 4096-byte reads still decodes whole.
			return out.toString("UTF-8");
		} finally {
			// Runs on both the success and the exception path.
			conn.disconnect();
		}
	}

	public static JSONObject getJson(String url) throws IOException, JSONException {
		return new JSONObject(getHtml(url));
	}

	/**
	 * Sends the request on its own thread; a failure is only logged.
	 */
	public static void request(final String url) {
		new Thread() {
			public void run() {
				try {
					getHtml(url);
				} catch (Exception e) {
					Log.w(TAG, "request failed: " + url, e);
				}
			}
		}.start();
	}

	public static void statistics(String assetType, long assetId, long itemId, String platform, String appcode, String action, Context context) {
		// assetId and itemId are numbers and go in unencoded; a null text parameter is sent empty.
		request(context.getString(R.string.server_url) + "/statistics/asset?assettype=" + StringUtil.urlEncode(assetType, "UTF-8")
				+ "&assetid=" + assetId + "&itemid=" + itemId + "&platform=" + StringUtil.urlEncode(platform, "UTF-8")
				+ "&appcode=" + StringUtil.urlEncode(appcode, "UTF-8") + "&action=" + StringUtil.urlEncode(action, "UTF-8"));
	}
}
