/*
 * Holds one analytics configuration (id, custom dimension number and user name) and writes each
 * screen or event hit as a debug log line while an id is set. configure, isEnabled and record all
 * take the instance lock, so a hit sees either the old settings or the new ones, never a mix.
 */
package com.zenmeren.cointeractiveviewer.analytics;

import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.StringUtils;

/**
 * Records screens and events through LogUtils while analytics are on; calls come from any thread.
 */
public class COITrackerManager {

	private String analyticsId;
	private Integer userIdDimension;
	private String username;

	/**
	 * A null or empty analyticsId switches recording off.
	 */
	synchronized void configure(String analyticsId, Integer userIdDimension, String username) {
		this.analyticsId = StringUtils.isEmpty(analyticsId) ? null : analyticsId;
		this.userIdDimension = userIdDimension;
		this.username = username;
	}

	public synchronized boolean isEnabled() {
		return this.analyticsId != null;
	}

	public void trackScreen(String screenName) {
		trackScreen(screenName, null);
	}

	/**
	 * title may be null.
	 */
	public void trackScreen(String screenName, String title) {
		// Example: screen "Library" with title "Home" is logged as "Library (Home)".
		record("screen", title != null ? String.format("%s (%s)", screenName, title) : screenName);
	}

	public void trackEvent(String category, String action, String label) {
		// String.format prints a null part as "null", so a missing label still produces a hit such
		// as "cat/act/null".
		record("event", String.format("%s/%s/%s", category, action, label));
	}

	private synchronized void record(String hitType, String hit) {
		if (this.analyticsId != null) {
			// Example: dimension 3 and user "u1" append " [dimension3=u1]". If either value is
			// null, nothing is appended.
			String user = (this.userIdDimension != null && this.username != null) ? String.format(" [dimension%d=%s]", this.userIdDimension, this.username) : "";
			LogUtils.d(String.format("Analytics %s %s: %s%s", this.analyticsId, hitType, hit, user));
		}
	}
}
