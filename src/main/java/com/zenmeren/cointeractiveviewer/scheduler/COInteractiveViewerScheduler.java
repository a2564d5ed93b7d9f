package com.zenmeren.cointeractiveviewer.scheduler;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.parser.sax.LibraryVersionSaxParser;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Periodic work for the libraries in use: while a screen is visible, each started library checks its
 * remote XML every CHECK_PERIOD and, when the version there differs, broadcasts that the library was
 * updated (the broadcast the sync server sends too). Starting a library again restarts its schedule.
 */
public class COInteractiveViewerScheduler {

	public static final long CHECK_PERIOD = 30 * 60 * 1000L;
	private static final int TIMEOUT = 15000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Runnable> libraryChecks = new HashMap<String, Runnable>();

	public synchronized void start(final Library library) {
		Runnable previous = this.libraryChecks.remove(library.getLibraryId());
		if (previous != null) {
			this.handler.removeCallbacks(previous);
		}
		Runnable check = new Runnable() {
			@Override
			public void run() {
				if (COInteractiveViewerApplication.isActivityVisible()) {
					checkLibraryVersion(library);
				}
				handler.postDelayed(this, CHECK_PERIOD);
			}
		};
		this.libraryChecks.put(library.getLibraryId(), check);
		this.handler.postDelayed(check, CHECK_PERIOD);
	}

	/**
	 * Only libraries loaded over http(s) are checked, on a worker thread.
	 */
	private void checkLibraryVersion(final Library library) {
		final String remotePath = library.getLibraryLoadInfo().getRemotePath();
		if (remotePath == null || !remotePath.startsWith("http")) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				File libraryFile = null;
				try {
					libraryFile = File.createTempFile("library-version", ".xml", COInteractiveViewerApplication.getInstance().getCacheDir());
					HttpURLConnection connection = (HttpURLConnection) new URL(remotePath).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					try {
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							return;
						}
						IOUtils.copyStream(connection.getInputStream(), new FileOutputStream(libraryFile));
					} finally {
						connection.disconnect();
					}
					String remoteVersion = new LibraryVersionSaxParser().parseLibraryVersion(libraryFile);
					if (remoteVersion != null && !remoteVersion.equals(library.getVersion())) {
						Intent intent = new Intent(COInteractiveSyncServer.ACTION_LIBRARY_UPDATED).putExtra(COInteractiveSyncServer.EXTRA_LIBRARY_ID, library.getLibraryId());
						LocalBroadcastManager.getInstance(COInteractiveViewerApplication.getInstance()).sendBroadcast(intent);
					}
				} catch (Exception e) {
					LogUtils.e(e);
				} finally {
					if (libraryFile != null) {
						libraryFile.delete();
					}
				}
			}
		}.start();
	}
}
