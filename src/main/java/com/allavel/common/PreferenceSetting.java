package com.allavel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The download settings (PreferenceSettingActivity edits them). The two folders are read once by
 * setDownloadDir / setMediaFileDir and kept until they are set again.
 */
public class PreferenceSetting {
	private static String downloadDir = null;
	private static String mediaFileDir = null;

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setDownloadDir(Context context) {
		downloadDir = prefs(context).getString("download_dir", new File(context.getFilesDir(), "download").getAbsolutePath());
	}

	/**
	 * A null dir takes the "media_dir" setting, by default the media folder inside the download
	 * folder, so setDownloadDir must run first.
	 */
	public static void setMediaFileDir(Context context, String dir) {
		if (dir == null) {
			dir = prefs(context).getString("media_dir", new File(downloadDir, "media").getAbsolutePath());
		}
		mediaFileDir = dir;
	}

	public static String getDownloadDir() {
		return downloadDir;
	}

	public static String getMediaFileDir() {
		return mediaFileDir;
	}

	public static boolean getDownloadAutoResume(Context context) {
		return prefs(context).getBoolean("download_auto_resume", false);
	}

	public static boolean getDownloadWifiOnly(Context context) {
		return prefs(context).getBoolean("download_wifi_only", false);
	}
}
