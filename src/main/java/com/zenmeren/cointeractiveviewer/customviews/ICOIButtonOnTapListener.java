package com.zenmeren.cointeractiveviewer.customviews;

import android.view.MotionEvent;
import android.view.View;

/**
 * Listener of the item views that tell a confirmed single tap apart from the other touches, which
 * they hand over so the page can still pan, zoom or change page.
 */
public interface ICOIButtonOnTapListener {

	/**
	 * A single tap, not followed by a second one.
	 */
	void buttonTapped();

	/**
	 * A touch the view does not use itself. The event is a copy the listener may keep.
	 */
	void onTouch(View v, MotionEvent event);
}
