// Stand-in for the Parse Android SDK 1.x installation object: push is not rebuilt. It keeps the
// values put in it and saves them nowhere.
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseInstallation {

	private static final ParseInstallation CURRENT = new ParseInstallation();

	private final Map<String, Object> values = new HashMap<String, Object>();

	public static ParseInstallation getCurrentInstallation() {
		return CURRENT;
	}

	public synchronized void put(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * There is no server to save to.
	 */
	public void saveInBackground() {
	}
}
