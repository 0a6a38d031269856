/*
 * Sends a one-time activation call to the backend on a background thread and records success in
 * the app's shared preferences, so later calls return at once. The flag is set only when the
 * reply's "ret" is 0. A failure or any other code leaves it unset, so the next call tries again.
 */
package com.allavel.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import com.allavel.guideapp.R;

/**
 * Reports the app's activation, with its partner, once.
 */
public class AppActiveUtil {
	private static String TAG = "AppActiveUtil";
	private static final String ACTIVE_KEY = "app_active";

	public static void appActive(final Activity activity, final String partner) {
		final SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0);
		if (settings.getBoolean(ACTIVE_KEY, false)) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					// Partner and device are URL-encoded. A null partner is sent as an empty
					// value, because urlEncode turns null into "".
					if (HtmlUtil.getJson(activity.getString(R.string.server_url) + "/active?appcode="
							+ StringUtil.urlEncode(activity.getString(R.string.appcode), "UTF-8") + "&partner="
							+ StringUtil.urlEncode(partner, "UTF-8") + "&device=" + StringUtil.urlEncode(Build.MODEL, "UTF-8"))
							.getInt("ret") == 0) {
						settings.edit().putBoolean(ACTIVE_KEY, true).commit();
					}
				} catch (Exception e) {
					Log.w(TAG, "activation not reported", e);
				}
			}
		}.start();
	}
}
