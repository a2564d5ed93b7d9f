package com.zenmeren.cointeractiveviewer.plugins.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;

import com.zenmeren.cointeractiveviewer.plugins.COInteractivePageWidget;

/**
 * The plug-in an app that embeds the viewer hands in for the sample's widget item "Clock".
 */
public class ClockWidget extends COInteractivePageWidget {

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextClock clock = new TextClock(context);
		clock.setTextSize(16 * zoom);
		return clock;
	}
}
