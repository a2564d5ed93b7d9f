/*
 * Both fields are public, static and mutable. Setting LOG_ENABLED or LOG_TAG from anywhere changes
 * logging for the whole process at once.
 */
package com.zenmeren.commons.utils;

import android.util.Log;

/**
 * Logging through android.util.Log under LOG_TAG; nothing is logged while LOG_ENABLED is false.
 */
public class LogUtils {

	public static boolean LOG_ENABLED = false;
	public static String LOG_TAG = "zenmeren";

	public static void d(String message) {
		if (LOG_ENABLED) {
			Log.d(LOG_TAG, String.valueOf(message));
		}
	}

	public static void e(Throwable throwable) {
		if (LOG_ENABLED) {
			Log.e(LOG_TAG, String.valueOf(throwable), throwable);
		}
	}
}
