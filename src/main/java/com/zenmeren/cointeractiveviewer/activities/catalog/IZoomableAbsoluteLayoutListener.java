package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.view.MotionEvent;

/**
 * Told by ZoomableAbsoluteLayout about the gestures it does not use itself. Called on the UI thread.
 */
public interface IZoomableAbsoluteLayoutListener {

	/**
	 * A horizontal swipe with the finger moving to the left (next page).
	 */
	void onRightToLeft();

	/**
	 * A horizontal swipe with the finger moving to the right (previous page).
	 */
	void onLeftToRight();

	/**
	 * A confirmed single tap, in the layout's (screen) coordinates.
	 */
	boolean onTapUp(MotionEvent e);
}
