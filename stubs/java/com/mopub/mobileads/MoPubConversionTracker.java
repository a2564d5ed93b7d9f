// Stand-in for the MoPub SDK 4.x conversion tracker (ad service, shut down): it reports nothing.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

	public void reportAppOpen(Context context) {
	}
}
