// Stand-in for the Parse Android SDK 1.x push service: push is not rebuilt. It keeps the activity
// given for push taps and delivers no push.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

	private static Class<? extends Activity> defaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> activityClass) {
		defaultPushCallback = activityClass;
	}

	/**
	 * There is no push service to start.
	 */
	public static void startServiceIfRequired(Context context) {
	}
}
