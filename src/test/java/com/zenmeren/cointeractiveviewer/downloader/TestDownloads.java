package com.zenmeren.cointeractiveviewer.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.utils.IOUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test support for the download jobs: installs a served library XML as the cached library, waits
 * while the main looper runs, and records the catalog service's local broadcasts.
 */
public final class TestDownloads {

	private TestDownloads() {
	}

	public static void install(LibraryLoadInfo info) throws Exception {
		info.getLibraryXMLFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(info.getLibraryXMLFile())) {
			out.write(IOUtils.getByteArray(new URL(info.getRemotePath()).openStream()));
		}
		info.clearCacheInfo();
	}

	/** Runs the main looper until the condition holds (at most 30 s); false on timeout. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Starts LibraryCatalogDownloaderService for a catalog of the installed library, as the screens
	 * do, and returns its broadcasts up to FINISH (see untilFinish).
	 */
	public static String downloadCatalog(LibraryLoadInfo info, String catalogId) throws Exception {
		BlockingQueue<String> events = recordBroadcasts();
		Intent intent = new Intent(COInteractiveViewerApplication.getInstance(), LibraryCatalogDownloaderService.class);
		intent.putExtra(LibraryCatalogDownloaderService.EXTRA_LIBRARY_LOAD_INFO, info);
		intent.putExtra(LibraryCatalogDownloaderService.EXTRA_CATALOG_ID, catalogId);
		Robolectric.buildIntentService(LibraryCatalogDownloaderService.class, intent).create().startCommand(0, 1);
		return untilFinish(events);
	}

	/** Records the service's broadcasts as "TYPE catalogId" (+ " result" for FINISH). */
	public static BlockingQueue<String> recordBroadcasts() {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		LocalBroadcastManager.getInstance(COInteractiveViewerApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String type = intent.getStringExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_TYPE).replace("LOCAL_BROADCAST_TYPE_", "");
				String event = type + " " + intent.getStringExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_EXTRA_CATALOG_ID);
				events.add(type.equals("FINISH") ? event + " " + intent.getBooleanExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_EXTRA_RESULT, false) : event);
			}
		}, new IntentFilter(LibraryCatalogDownloaderService.LOCAL_BROADCAST_FILTER_NAME));
		return events;
	}

	/** The broadcasts up to the next FINISH, joined by ", ", waiting on the main looper. */
	public static String untilFinish(BlockingQueue<String> events) throws Exception {
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			String event = events.poll(50, TimeUnit.MILLISECONDS);
			if (event != null && !seen.toString().endsWith(event)) {
				seen.append(seen.length() > 0 ? ", " : "").append(event);
			}
			if (event != null && event.startsWith("FINISH")) {
				return seen.toString();
			}
		}
		return seen + ", timeout";
	}
}
