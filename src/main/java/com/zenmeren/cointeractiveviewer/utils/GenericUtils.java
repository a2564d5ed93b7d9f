/*
 * Builds a new bitmap by drawing the drawable onto a canvas with an SRC_IN colour filter, so the
 * colour replaces every pixel's RGB while the drawable's own alpha shapes it. A drawable without
 * intrinsic size, which reports -1, falls back to 1 in that dimension, so a ColorDrawable gives a
 * 1x1 bitmap.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class GenericUtils {

	/**
	 * A bitmap of the drawable with every visible pixel painted in the colour, alpha kept. The
	 * drawable is drawn rather than decoded, so XML and vector drawables work too.
	 */
	public static Bitmap changeResourceColor(Context context, int drawableResId, int color) {
		Drawable drawable = context.getResources().getDrawable(drawableResId).mutate();
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		drawable.draw(canvas);
		return bitmap;
	}
}
