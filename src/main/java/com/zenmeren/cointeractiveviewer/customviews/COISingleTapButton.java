/*
 * A Button that reports confirmed single taps to an ICOIButtonOnTapListener and passes the other
 * touch events to that listener's onTouch. Every constructor runs commonInit, which builds a
 * GestureDetector. onTouchEvent feeds each event to that detector and hands a copy to the listener
 * when the detector does not claim the event.
 */
package com.zenmeren.cointeractiveviewer.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Button;

public class COISingleTapButton extends Button {

	private ICOIButtonOnTapListener tapListener;

	private GestureDetector gestureDetector;
	private GestureDetector.SimpleOnGestureListener simpleGestureListener;

	private void commonInit() {

		// onSingleTapConfirmed fires only after the detector has ruled out a double tap, so
		// buttonTapped comes after a short delay. onSingleTapUp returning true marks the lift of a
		// tap as handled, so that up event is not forwarded to onTouch.
		simpleGestureListener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null) {
					tapListener.buttonTapped();
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (tapListener != null) {
				}

				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			// Returning false leaves the down event unclaimed, so onTouchEvent forwards it to the
			// listener's onTouch. onScroll and onFling do the same for moves and flings.
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		};

		// getContext() works here because each constructor calls commonInit only after super(...).
		gestureDetector = new GestureDetector(getContext(), simpleGestureListener);
	}

	public COISingleTapButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	public COISingleTapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public COISingleTapButton(Context context) {
		super(context);
		commonInit();
	}

	public void setTapListener(ICOIButtonOnTapListener tapListener) {
		this.tapListener = tapListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// We copy the event object and pass one of them to the Gesture
		// Detector and the other one to the listener
		final MotionEvent copyEvent = MotionEvent.obtain(event);
		if (!gestureDetector.onTouchEvent(event) && tapListener != null) {
			tapListener.onTouch(this, copyEvent);
		}
		// Always returns true and never calls the Button's own onTouchEvent, so the view receives
		// the whole gesture and the standard click handling does not run.
		return true;
	}

}
