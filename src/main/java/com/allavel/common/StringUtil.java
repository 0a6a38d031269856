package com.allavel.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

	/**
	 * Replaces every occurrence of from in text by to, literally.
	 */
	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}

	public static String urlEncode(String text, String charset) {
		try {
			return URLEncoder.encode(text == null ? "" : text, charset);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
