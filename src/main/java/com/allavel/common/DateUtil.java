package com.allavel.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * Reads a "yyyy-MM-dd" date (local time, midnight); null when it does not parse.
	 */
	public static Date getDate(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
