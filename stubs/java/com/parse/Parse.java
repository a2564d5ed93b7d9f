// Stand-in for the Parse Android SDK 1.x (hosted push service, shut down): push is not rebuilt. It
// keeps the keys it is given and connects to nothing.
package com.parse;

import android.content.Context;

public class Parse {

	private static String applicationId;
	private static String clientKey;

	public static void initialize(Context context, String applicationId, String clientKey) {
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
	}
}
