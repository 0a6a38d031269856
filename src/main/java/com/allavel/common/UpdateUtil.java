/*
 * Checks at most once per process, unless a check fails, whether a newer app version exists. A
 * background thread sends the appcode and the installed versionCode to the backend's /update. If
 * the reply's versioncode is higher, a dialog on the UI thread offers it, and its OK button opens
 * the reply's "url".
 */
package com.allavel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.allavel.guideapp.R;

import org.json.JSONObject;

/**
 * Asks the backend once per run for the current version, and offers it when it is newer.
 */
public class UpdateUtil {
	private static String TAG = "UpdateUtil";
	private static boolean checked = false;

	public static synchronized void checkUpdate(final Activity activity) {
		if (checked) {
			return;
		}
		// Set before the thread starts, so a second call made during the check returns at once.
		checked = true;
		new Thread() {
			public void run() {
				try {
					int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
					final JSONObject json = HtmlUtil.getJson(activity.getString(R.string.server_url) + "/update?appcode="
							+ StringUtil.urlEncode(activity.getString(R.string.appcode), "UTF-8") + "&versioncode=" + versionCode);
					// With 12 installed, a reply of 13 shows the dialog; a reply of 12 or lower
					// does nothing, and checked stays true.
					if (json.getInt("versioncode") > versionCode) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(activity).setTitle(R.string.update_title)
										.setMessage(activity.getString(R.string.update_message, json.optString("versionname")))
										.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url"))));
											}
										}).setNegativeButton(R.string.alert_dialog_cancel, null).show();
							}
						});
					}
				} catch (Exception e) {
					Log.w(TAG, "update check failed", e);
					// A failure, such as no network or a reply without versioncode, clears the
					// flag so the next checkUpdate call asks again.
					checked = false;
				}
			}
		}.start();
	}
}
