/*
 * Default backing map for IOManager's scoped keys; its own lock lets it be read outside
 * IOManager's lock, and storing null is how a value is cleared.
 */
package com.zenmeren.cointeractiveviewer.io;

import java.util.HashMap;

/**
 * Variable values kept in memory: they last while the process lives.
 */
public class IOMemoryStorage {

	private final HashMap<String, String> values = new HashMap<String, String>();

	public synchronized String get(String key) {
		return values.get(key);
	}

	/**
	 * A null value removes the key.
	 */
	public synchronized void set(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}
}
