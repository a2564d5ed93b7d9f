/*
 * Scales bitmaps, raising each size to at least 1 because createScaledBitmap rejects zero or
 * negative dimensions; a 0x50 request becomes 1x50.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.graphics.Bitmap;

public class BitmapHelper {

	/**
	 * The bitmap scaled to exactly width x height, each axis on its own (the caller has already
	 * kept the aspect). Null for a null source.
	 */
	public static Bitmap scaleToFill(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(source, Math.max(1, width), Math.max(1, height), true);
	}
}
