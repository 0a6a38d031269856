/*
 * Gives the app's classes one logging entry point, passing each call's tag, message and throwable
 * to android.util.Log at the matching level.
 */
package com.allavel.common;

/**
 * The app's logging: forwards to android.util.Log.
 */
public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}
}
