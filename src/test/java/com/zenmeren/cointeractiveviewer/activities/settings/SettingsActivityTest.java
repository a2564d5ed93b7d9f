/*
 * Drives the settings screen under Robolectric against the local content server that TestContent
 * starts. One test turns the sync server off and on with the screen's switch, then sends it HTTP
 * commands on its default port. It checks that those commands start the catalog download service,
 * open the catalog viewer at a page and report the current screen. The other test hands scan
 * results back to the screen as if the capture activity had returned, and checks the toast or
 * dialog each kind of text produces. tearDown stops both servers so neither keeps running into the
 * next test.
 */
package com.zenmeren.cointeractiveviewer.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import com.google.zxing.client.android.CaptureActivity;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.commons.i18n.I18nUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Root URL returned by TestContent.startServer; the scan test builds its add-device address
	 * from it.
	 */
	private String baseUrl;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		baseUrl = TestContent.startServer();
		// setup() takes the activity through create, start and resume, so its views can be found
		// straight away.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		COInteractiveViewerApplication.getInstance().getSyncServer().stop();
		ContentServer.stop();
	}

	/**
	 * Sends a GET to the sync server on loopback and returns the body as UTF-8 text; an error
	 * status makes getInputStream throw, which fails the test.
	 */
	private static String command(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + COInteractiveSyncServer.DEFAULT_PORT + path).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Polls up to 300 times, each round advancing the main looper's clock 100 ms and sleeping 50
	 * ms so background threads can progress; that is about 15 s of real time before the final
	 * assert fails.
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			// idleFor runs main-thread work whose delay falls inside the advanced time, delayed
			// posts included.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void switchStopsAndStartsTheServerWhoseCommandsDownloadAndOpenACatalogPageAndAskTheStatus() throws Exception {
		COInteractiveSyncServer server = COInteractiveViewerApplication.getInstance().getSyncServer();
		SwitchCompat serverSwitch = settings.findViewById(R.id.settings_manager_switch);
		// When the screen opens, the switch shows whether the server is already running.
		assertEquals(server.isAlive(), serverSwitch.isChecked());
		// Checking and then unchecking gives the listener a real change to off whatever the
		// starting state was, so the next assert holds either way.
		serverSwitch.setChecked(true);
		serverSwitch.setChecked(false);
		assertFalse(server.isAlive() || COInteractiveViewerApplicationCache.getInstance().autoStartSyncServer());
		// performClick toggles the switch like a tap, which must both start the server and turn
		// auto-start on.
		serverSwitch.performClick();
		assertTrue(server.isAlive() && COInteractiveViewerApplicationCache.getInstance().autoStartSyncServer());

		// The cached library is awaited before any command, since the later checks read the
		// magazine catalog from it.
		final LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(settings);
		info.getLibraryDownloader().startDownload(new Handler(Looper.getMainLooper()));
		await(info::hasCachedLibrary);

		// The reply carries code="OK", but the service starts through the main thread, so the
		// looper is idled before the started-service check.
		assertTrue(command("/download-catalog?CATALOG_ID=magazine").contains("code=\"OK\""));
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(settings).getNextStartedService();
		assertEquals("magazine", download.getStringExtra(LibraryCatalogDownloaderService.EXTRA_CATALOG_ID));
		// Robolectric only records started services, so the recorded intent is used to build and
		// run the service here; startCommand(0, 1) passes flags 0 and start id 1.
		Robolectric.buildService(LibraryCatalogDownloaderService.class, download).create().startCommand(0, 1);
		await(() -> info.getCachedLibrary().getCatalogWithId("magazine").isDownloaded());

		// Page 2 is requested; the viewer intent must carry 2, and the default 0 would be read
		// only if the extra were missing.
		command("/open-catalog-page?LIBRARY_ID=sample&CATALOG_ID=magazine&PAGE=2");
		shadowOf(Looper.getMainLooper()).idle();
		Intent viewer = shadowOf(settings).getNextStartedActivity();
		assertEquals(CatalogViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("magazine", viewer.getStringExtra("EXTRA_LIBRARY_CATALOG_ID"));
		assertEquals(2, viewer.getIntExtra("EXTRA_START_PAGE_NUMBER", 0));

		// The viewer status is set to the library menu directly, so /status has a known screen to
		// report.
		COInteractiveViewerApplication.getInstance().getCurrentViewerStatus().setOnLibraryMenu(info.getCachedLibrary());
		assertTrue(command("/status").contains("<status screen=\"LIBRARY_MENU\" libraryId=\"sample\""));
	}

	@Test
	public void aScannedAddDeviceTextIsPostedAndReportedAndAnyOtherTextIsRefused() throws Exception {
		// The scan button starts the capture activity for a result; its recorded intent is reused
		// to deliver each fake scan.
		settings.findViewById(R.id.settings_manager_scan_button).performClick();
		Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		// A scanned URL ending in /add-device is requested, and a successful reply shows the
		// device-linked toast.
		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", baseUrl + "/add-device"));
		await(() -> I18nUtils.getTranslatedResource(R.string.TR_DEVICE_LINKED).equals(ShadowToast.getTextOfLatestToast()));

		// Nothing is expected to listen on loopback port 1, so this request fails.
		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://127.0.0.1:1/add-device"));
		// The wait ends once the latest dialog is no longer the progress dialog shown during the
		// request.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_ERROR_LINKING_DEVICE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The toast is checked straight after delivery, so refusing any text other than an
		// add-device URL happens synchronously.
		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", baseUrl + "/library/library.xml"));
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_QR_INCORRECTO), ShadowToast.getTextOfLatestToast());
	}
}
