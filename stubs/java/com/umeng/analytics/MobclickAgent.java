package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK (an outside service that can't be had here): it only logs the
 * screens that resume and pause.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
		android.util.Log.v("MobclickAgent", "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		android.util.Log.v("MobclickAgent", "onPause " + context.getClass().getName());
	}
}
