/*
 * Starts the stub content server and rewrites the app's live manifest meta-data, so any code that
 * reads those settings afterwards reaches the server.
 */
package com.zenmeren.cointeractiveviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/**
 * Starts the content server of stubs/ on a free loopback port and points the manifest's settings
 * (LIBRARY_URL, CDS_BASE_URL) at it, as a build of the app for that server would.
 */
public final class TestContent {

	private TestContent() {
	}

	public static String startServer() throws Exception {
		// Port 0 lets the system pick a free port; the returned base URL carries the chosen one.
		String baseUrl = ContentServer.start(0);
		Application application = RuntimeEnvironment.getApplication();
		// The shadow's package info is edited in place, so only later reads in the same test see
		// the new values.
		Bundle metaData = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData;
		metaData.putString("LIBRARY_URL", baseUrl + "/library/library.xml");
		metaData.putString("CDS_BASE_URL", baseUrl + "/cds");
		return baseUrl;
	}
}
