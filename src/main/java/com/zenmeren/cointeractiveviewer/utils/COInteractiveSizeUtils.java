/*
 * Computes on-screen sizes from image sizes using the display width in pixels.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;

import com.zenmeren.cointeractiveviewer.model.Size;

public class COInteractiveSizeUtils {

	/**
	 * The size that fills the screen width and keeps the image's aspect, e.g. a 1024x200 banner on
	 * a 512 px wide screen gives 512x100. An unknown image size (-1x-1) gives a height of 0.
	 */
	public static Size getSizeProportionallyToiPadThatFillWidth(Context context, Size imageSize) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		if (imageSize == null || imageSize.getWidth() <= 0 || imageSize.getHeight() <= 0) {
			return new Size(width, 0);
		}
		// Multiplying as float before dividing keeps precision: 200 * 512 / 1024 = 100, and a
		// height of 201 gives 100.5, rounded to 101.
		int height = Math.round(((float) imageSize.getHeight()) * width / imageSize.getWidth());
		return new Size(width, height);
	}
}
