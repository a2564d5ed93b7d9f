// Stand-in for ZXing's QR scanner activity: the camera scanner is a device this build does not drive.
// It returns no scan (RESULT_CANCELED); a scan result comes back as RESULT_OK with extra "SCAN_RESULT".
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
