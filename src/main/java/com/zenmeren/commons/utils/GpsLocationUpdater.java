/*
 * Keeps only the Context passed to its constructor. It has no methods, so an instance does nothing
 * but hold that Context.
 */
package com.zenmeren.commons.utils;

import android.content.Context;

/**
 * The device position helper that the application creates at start-up. Creating it has no side
 * effect: nothing in the program asks it for a position.
 */
public class GpsLocationUpdater {

	private final Context context;

	public GpsLocationUpdater(Context context) {
		this.context = context;
	}
}
