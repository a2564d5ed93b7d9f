/*
 * Reads the analytics settings from a Library and pushes them into the COITrackerManager it owns,
 * which does the recording. Each call to configureAnalyticsTrackerForLibraryAndUsername replaces
 * the previous settings completely.
 */
package com.zenmeren.cointeractiveviewer.analytics;

import android.content.Context;

import com.zenmeren.cointeractiveviewer.model.library.Library;

import java.io.IOException;

/**
 * The application's analytics: the library in use decides whether screens and events are recorded,
 * under which analytics id, and which custom dimension carries the user name.
 */
public class COITracker {

	private final COITrackerManager trackerManager = new COITrackerManager();

	/**
	 * Records nothing until a library that enables analytics is configured. IOException is part of
	 * the start-up contract of the application; this tracker opens no resource.
	 */
	public COITracker(Context context) throws IOException {
	}

	/**
	 * Never null.
	 */
	public COITrackerManager getTrackerManager() {
		return this.trackerManager;
	}

	public void configureAnalyticsTrackerForLibraryAndUsername(Library library, String username) {
		if (library != null && library.isEnableAnalytics()) {
			this.trackerManager.configure(library.getAnalyticsId(), library.getAnalyticsUserIdDimension(), username);
		} else {
			// A null library and a library with analytics off are handled alike: clearing all
			// three values turns recording off, so no later hit goes out under the previous
			// library's id.
			this.trackerManager.configure(null, null, null);
		}
	}
}
