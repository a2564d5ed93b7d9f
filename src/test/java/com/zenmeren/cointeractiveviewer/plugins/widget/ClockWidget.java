/*
 * Supplies a page widget for the viewer: createView returns a TextClock subclass whose text size
 * follows the zoom of the base widget, using the context that base class holds.
 */
package com.zenmeren.cointeractiveviewer.plugins.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;

import com.zenmeren.cointeractiveviewer.plugins.COInteractivePageWidget;

/**
 * Plays the app that embeds the viewer and hands in the plug-in of the sample's widget item
 * "Clock": the renderer loads it by that name.
 */
public class ClockWidget extends COInteractivePageWidget {

	/**
	 * A plain TextClock with the one Context constructor the widget uses.
	 */
	public static class ClockView extends TextClock {
		public ClockView(Context context) {
			super(context);
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ClockView clock = new ClockView(context);
		// 16 is scaled by the zoom, so a zoom of 1.5 gives 24; TextView.setTextSize(float) reads
		// the value in scaled pixels.
		clock.setTextSize(16 * zoom);
		return clock;
	}
}
