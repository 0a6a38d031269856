package com.allavel.common;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * The one place the screens report to the analytics service.
 */
public class MobclickAgentWrapper {

	public static void onResume(Activity activity) {
		MobclickAgent.onResume(activity);
	}

	public static void onPause(Activity activity) {
		MobclickAgent.onPause(activity);
	}
}
