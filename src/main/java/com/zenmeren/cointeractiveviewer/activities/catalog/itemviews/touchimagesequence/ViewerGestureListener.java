/*
 * Turns raw touch events into four abstract callbacks. Every event first goes to a
 * GestureDetector, which reports single and double taps. The event's masked action then decides
 * whether the move callback or the end callback runs. Subclasses supply only the four actions.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.touchimagesequence;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of item views that follow the finger: reports moves, the end of a touch, single
 * taps and double taps. It consumes every event, so the view keeps receiving the moves.
 */
public abstract class ViewerGestureListener implements View.OnTouchListener {

	private GestureDetector gestureDetector;

	public abstract void onUpAction(MotionEvent e);

	public abstract void onMovingAction(MotionEvent e);

	public abstract boolean onDoubleTapAction(MotionEvent e);

	public abstract boolean onSingleTapUpAction(MotionEvent e);

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector needs a Context, so it is built from the first view that delivers an event
		// and then kept for every later event.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return onSingleTapUpAction(e);
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return onDoubleTapAction(e);
				}
			});
		}
		gestureDetector.onTouchEvent(event);

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			onMovingAction(event);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			onUpAction(event);
		}
		return true;
	}
}
