/*
 * A lazily built singleton wraps two stores made from the application context: a private
 * SharedPreferences file for flags and usernames, and a SecurePreferences store for passwords.
 * Values for one library use a key prefix followed by the library id, so each library keeps its
 * own login. Plain writes go through apply, which returns at once and saves in the background.
 */
package com.zenmeren.cointeractiveviewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmeren.commons.utils.SecurePreferences;

/**
 * Values kept between runs, in the application's SharedPreferences. Passwords go to encrypted
 * preferences.
 */
public class COInteractiveViewerApplicationCache {

	private static final String PREFERENCES_NAME = "COInteractiveViewerApplicationCache";
	private static final String KEY_AUTO_START_SYNC_SERVER = "autoStartSyncServer";
	private static final String KEY_FIRST_START = "isFirstStart";
	private static final String KEY_ENABLE_SAX_OPTIMIZATIONS = "enableSAXOptimizations";
	private static final String KEY_USERNAME = "username_";
	private static final String KEY_PASSWORD = "password_";

	private static COInteractiveViewerApplicationCache instance;

	private final SharedPreferences preferences;
	private final SecurePreferences securePreferences;

	private COInteractiveViewerApplicationCache(Context context) {
		this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The store name adds ".secure" to the plain preferences name, so the two stores never
		// share a file.
		this.securePreferences = new SecurePreferences(context, PREFERENCES_NAME + ".secure", context.getPackageName());
	}

	/**
	 * Synchronized, so two threads cannot build two instances. It needs
	 * COInteractiveViewerApplication.getInstance() to return the running application.
	 */
	public static synchronized COInteractiveViewerApplicationCache getInstance() {
		if (instance == null) {
			instance = new COInteractiveViewerApplicationCache(COInteractiveViewerApplication.getInstance());
		}
		return instance;
	}

	public boolean autoStartSyncServer() {
		return getBoolean(KEY_AUTO_START_SYNC_SERVER, false);
	}

	public void setAutoStartSyncServer(boolean autoStart) {
		saveBoolean(KEY_AUTO_START_SYNC_SERVER, autoStart);
	}

	/**
	 * True until setIsFirstStart(false) is saved.
	 */
	public boolean isFirstStart() {
		return getBoolean(KEY_FIRST_START, true);
	}

	public void setIsFirstStart(boolean firstStart) {
		saveBoolean(KEY_FIRST_START, firstStart);
	}

	/**
	 * SAX parsers unless switched off: they read the whole library format (theme colours, search and
	 * language buttons), the DOM parsers do not.
	 */
	public boolean enableSAXOptimizations() {
		return getBoolean(KEY_ENABLE_SAX_OPTIMIZATIONS, true);
	}

	public String getCurrentUsernameForLibraryId(String libraryId) {
		// For library id "42" the key is "username_42"; a null id gives "username_null" by string
		// concatenation.
		return getString(KEY_USERNAME + libraryId);
	}

	/**
	 * A null username removes the stored one.
	 */
	public void setCurrentUsernameForLibraryId(String username, String libraryId) {
		saveString(KEY_USERNAME + libraryId, username);
	}

	public String getCurrentPasswordForLibraryId(String libraryId) {
		return this.securePreferences.getString(KEY_PASSWORD + libraryId, null);
	}

	/**
	 * A null password removes the stored one.
	 */
	public void setCurrentPasswordForLibraryId(String password, String libraryId) {
		this.securePreferences.put(KEY_PASSWORD + libraryId, password);
	}

	/**
	 * Null when nothing is stored under key.
	 */
	public String getString(String key) {
		return this.preferences.getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public void saveString(String key, String value) {
		if (value == null) {
			// Removing the key makes getString return its null default again.
			this.preferences.edit().remove(key).apply();
		} else {
			this.preferences.edit().putString(key, value).apply();
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return this.preferences.getBoolean(key, defaultValue);
	}

	public void saveBoolean(String key, boolean value) {
		// apply updates the in-memory values at once, so a read right after sees the new value
		// even before it reaches disk.
		this.preferences.edit().putBoolean(key, value).apply();
	}
}
