package com.allavel.common;

import android.content.Context;

import com.allavel.guideapp.R;

public class StatisticsUtil {

	/**
	 * Counts one use of the app at the backend.
	 */
	public static void updateCount(Context context) {
		HtmlUtil.request(context.getString(R.string.server_url) + "/statistics/count?appcode="
				+ StringUtil.urlEncode(context.getString(R.string.appcode), "UTF-8"));
	}
}
