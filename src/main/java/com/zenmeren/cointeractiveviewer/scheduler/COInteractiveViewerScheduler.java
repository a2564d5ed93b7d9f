/*
 * Records the library passed to the latest start call, replacing any earlier one. start is
 * synchronized, so calls from different threads replace it one at a time.
 */
package com.zenmeren.cointeractiveviewer.scheduler;

import com.zenmeren.cointeractiveviewer.model.library.Library;

/**
 * Scheduled work of the library in use. The library screen and the viewer start it for each library
 * they install; neither they nor the library model give it timed work, so it keeps the library it
 * was last started for, each start replacing the one before.
 */
public class COInteractiveViewerScheduler {

	private Library library;

	public synchronized void start(Library library) {
		this.library = library;
	}
}
