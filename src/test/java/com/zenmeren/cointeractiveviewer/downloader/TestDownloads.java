/*
 * Helpers shared by the download tests. install fetches the library XML from its remote path,
 * optionally edits it, and writes it as the installed library file. startService builds and runs
 * the catalog downloader service with a receiver that turns its local broadcasts into short
 * strings, and downloadCatalog collects those strings until FINISH. await and downloadCatalog idle
 * the main looper between polls, because local broadcasts are delivered on the main thread.
 */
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
 * Test support for the download jobs: installs a served library, runs the catalog service as the
 * screens start it, and waits while the main looper runs.
 */
public final class TestDownloads {

	/**
	 * Only static helpers; no instances.
	 */
	private TestDownloads() {
	}

	/**
	 * Writes the served library XML as the installed library.xml, after replacing in it the first
	 * match of each (regex, replacement) pair given.
	 */
	public static void install(LibraryLoadInfo info, String... replacements) throws Exception {
		// The remote path is opened as a java.net.URL, so it must be a form that class can open.
		String xml = new String(IOUtils.getByteArray(new URL(info.getRemotePath()).openStream()), "UTF-8");
		// Arguments come in (pattern, replacement) pairs, so their number must be even.
		for (int i = 0; i < replacements.length; i += 2) {
			// "(?s)" lets "." match line breaks, so a pattern may span lines; only the first match
			// changes, e.g. "<path>guide.pdf" in one entry. "$" and "\" in a replacement are read
			// as group references and escapes.
			xml = xml.replaceFirst("(?s)" + replacements[i], replacements[i + 1]);
		}
		// Creates the library's folder if missing, so the file can be written on a first install.
		info.getLibraryXMLFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(info.getLibraryXMLFile())) {
			out.write(xml.getBytes("UTF-8"));
		}
		info.clearCacheInfo();
	}

	/** Runs the main looper until the condition holds (at most 30 s); false on timeout. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// 600 polls with 50 ms sleeps give about 30 s. The condition is evaluated once more after
		// the loop for the result.
		for (int i = 0; i < 600 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return condition.call();
	}

	/**
	 * Starts LibraryCatalogDownloaderService for a catalog of the installed library, as the screens
	 * do. Its local broadcasts go to events as "TYPE catalogId" (+ " result" for FINISH).
	 */
	public static LibraryCatalogDownloaderService startService(LibraryLoadInfo info, String catalogId, final BlockingQueue<String> events) {
		// Registered before the service starts, so no broadcast is missed.
		LocalBroadcastManager.getInstance(COInteractiveViewerApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The type extra loses its prefix, e.g. "LOCAL_BROADCAST_TYPE_FINISH" becomes
				// "FINISH".
				String type = intent.getStringExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_TYPE).replace("LOCAL_BROADCAST_TYPE_", "");
				String event = type + " " + intent.getStringExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_EXTRA_CATALOG_ID);
				// FINISH gets its result appended, false if the extra is absent, e.g. "FINISH
				// magazine true".
				events.add(type.equals("FINISH") ? event + " " + intent.getBooleanExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_EXTRA_RESULT, false) : event);
			}
		}, new IntentFilter(LibraryCatalogDownloaderService.LOCAL_BROADCAST_FILTER_NAME));
		Intent intent = new Intent(COInteractiveViewerApplication.getInstance(), LibraryCatalogDownloaderService.class);
		intent.putExtra(LibraryCatalogDownloaderService.EXTRA_LIBRARY_LOAD_INFO, info).putExtra(LibraryCatalogDownloaderService.EXTRA_CATALOG_ID, catalogId);
		// Runs the service with flags 0 and start id 1, and returns the instance so tests can stop
		// its download.
		return Robolectric.buildIntentService(LibraryCatalogDownloaderService.class, intent).create().startCommand(0, 1).get();
	}

	/** Runs startService and returns the broadcasts up to FINISH joined by ", ", repeats left out. */
	public static String downloadCatalog(LibraryLoadInfo info, String catalogId) throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		startService(info, catalogId, events);
		StringBuilder seen = new StringBuilder();
		// Ends after 600 rounds of up to 50 ms each, or as soon as FINISH has been appended.
		for (int i = 0; i < 600 && seen.indexOf("FINISH") < 0; i++) {
			ShadowLooper.idleMainLooper();
			String event = events.poll(50, TimeUnit.MILLISECONDS);
			// An event equal to the end of the text is dropped, so a run of PROGRESS_CHANGED
			// broadcasts shows once, e.g. "PROGESS_CALCULATING_SIZE magazine, PROGRESS_CHANGED
			// magazine, FINISH magazine true".
			if (event != null && !seen.toString().endsWith(event)) {
				seen.append(seen.length() > 0 ? ", " : "").append(event);
			}
		}
		return seen.toString();
	}
}
