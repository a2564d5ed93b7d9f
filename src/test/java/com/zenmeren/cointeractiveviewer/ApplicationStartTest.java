/*
 * Robolectric tests that start the splash activity under different launch modes and follow the
 * chain of activities it opens. setLaunchMode changes the manifest meta-data and a cached
 * application field before a splash is built. awaitStartedActivity alternates looper time with
 * real sleeps until an activity intent appears. The application's sync server is stopped after
 * every test. Tests that need served content start a content server and stop it in a finally
 * block.
 */
package com.zenmeren.cointeractiveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.catalog.SingleIssueAppCatalogDownloaderActivity;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivityTest;
import com.zenmeren.cointeractiveviewer.activities.settings.SettingsActivity;
import com.zenmeren.cointeractiveviewer.activities.splash.BaseSplashActivity;
import com.zenmeren.cointeractiveviewer.customviews.HeaderGridView2;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.libraries.LibrariesInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

	/**
	 * Sets the LAUNCH_MODE meta-data the splash and the session main activity read, and forgets the
	 * session main activity that the application resolved when it started (for the push service).
	 */
	public static void setLaunchMode(String mode) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Edits the meta-data in place. A null mode stores a null value under LAUNCH_MODE, which
		// the library-menu test uses as its case with no launch mode.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData.putString("LAUNCH_MODE", mode);
		// The field is private, so reflection is used; if the field is renamed, this throws
		// NoSuchFieldException.
		Field sessionMainActivityClass = COInteractiveViewerApplication.class.getDeclaredField("sessionMainActivityClass");
		sessionMainActivityClass.setAccessible(true);
		sessionMainActivityClass.set(application, null);
	}

	/**
	 * Runs the main looper (and waits for the app's threads) until the activity starts another one.
	 */
	public static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
		// Tries 300 rounds, 30 s of looper time and 15 s of real sleep in all, before the
		// assertion fails.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			// The real sleep gives background threads time to post their results to the main
			// looper.
			Thread.sleep(50);
		}
		throw new AssertionError("No activity started by " + activity);
	}

	private static String startSplash() throws InterruptedException {
		// setup() takes the splash through its lifecycle to resumed and visible before polling
		// starts.
		BaseSplashActivity splash = Robolectric.buildActivity(BaseSplashActivity.class).setup().get();
		return awaitStartedActivity(splash).getComponent().getClassName();
	}

	@After
	public void stopSyncServer() {
		// Runs after every test, failed ones included, so no test leaves the sync server running
		// for the next one.
		COInteractiveViewerApplication.getInstance().getSyncServer().stop();
	}

	@Test
	public void libraryModeInstallsTheBundledLibraryOnFirstRunThenOpensTheLibraryStraightAway() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof COInteractiveViewerDefaultApplication);
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(RuntimeEnvironment.getApplication());
		// Two runs in the same application. Run 1 may install the bundled library; run 2 must find
		// it cached and show no first-run dialog.
		for (int run = 1; run <= 2; run++) {
			// Clears dialogs from the previous run, so getLatestDialog sees only this run's
			// dialog.
			ShadowDialog.reset();
			BaseSplashActivity splash = Robolectric.buildActivity(BaseSplashActivity.class).setup().get();
			Dialog progress = ShadowDialog.getLatestDialog();
			// A progress dialog is expected only on the first run, and only when a bundled library
			// XML exists.
			assertEquals("first-run dialog on run " + run, run == 1 && info.hasInitialLibraryXML(), progress != null);
			assertEquals(LibraryMenuActivity.class.getName(), awaitStartedActivity(splash).getComponent().getClassName());
			// After each run, the library is cached exactly when one was bundled.
			assertEquals(info.hasInitialLibraryXML(), info.hasCachedLibrary());
		}
	}

	@Test
	public void catalogModeOpensTheDownloaderThenTheViewerOnceTheLibraryAndCatalogAreInstalled() throws Exception {
		// TestContent.startServer is paired with ContentServer.stop in the finally block below.
		TestContent.startServer();
		try {
			setLaunchMode("CATALOG");
			Application application = RuntimeEnvironment.getApplication();
			LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(application);
			// The first screen depends on the bundled content. With both a library XML and an
			// initial catalog the viewer opens directly; otherwise the downloader opens.
			String first = info.hasInitialLibraryXML() && info.hasInitialLoadCatalog() ? CatalogViewerActivity.class.getName() : SingleIssueAppCatalogDownloaderActivity.class.getName();
			BaseSplashActivity splash = Robolectric.buildActivity(BaseSplashActivity.class).setup().get();
			Intent next = awaitStartedActivity(splash);
			assertEquals(first, next.getComponent().getClassName());
			if (next.getComponent().getClassName().equals(SingleIssueAppCatalogDownloaderActivity.class.getName())) {
				// The service is created by hand and its binder registered, so the downloader's
				// bindService reaches this instance.
				ServiceController<LibraryCatalogDownloaderService> service = Robolectric.buildService(LibraryCatalogDownloaderService.class).create();
				shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, LibraryCatalogDownloaderService.class), service.get().onBind(null));
				SingleIssueAppCatalogDownloaderActivity downloader = Robolectric.buildActivity(SingleIssueAppCatalogDownloaderActivity.class, next).setup().get();
				Intent download = null;
				// Polls up to 300 times until the downloader starts the service. The loop
				// condition stores the intent in download.
				for (int i = 0; i < 300 && (download = shadowOf(application).getNextStartedService()) == null; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(50);
				}
				// Robolectric records started services without running them, so the intent is
				// delivered to the service by hand.
				service.withIntent(download).startCommand(0, 1);
				assertEquals(CatalogViewerActivity.class.getName(), awaitStartedActivity(downloader).getComponent().getClassName());
			}
			// A second splash start, with the content now installed, goes straight to the viewer.
			assertEquals(CatalogViewerActivity.class.getName(), startSplash());
		} finally {
			ContentServer.stop();
		}
	}

	@Test
	public void libraryMenuModeListsTheLibrariesOpensOneAndTheSettings() throws Exception {
		setLaunchMode("LIBRARY_MENU");
		assertEquals(LibrariesMenuActivity.class.getName(), startSplash());
		// A manifest without a launch mode starts there too
		setLaunchMode(null);
		assertEquals(LibrariesMenuActivity.class.getName(), startSplash());

		File librariesFile = new File(COInteractiveViewerApplication.getInstance().getAppDataDir(), "libraries.xml");
		// Writes a libraries file with one entry into the app data directory and installs it
		// directly, so the menu lists exactly that library.
		Files.write(librariesFile.toPath(), "<libraries><library type=\"REMOTE\" libraryId=\"sample\" remotePath=\"http://127.0.0.1:8089/library/library.xml\"/></libraries>".getBytes("UTF-8"));
		COInteractiveViewerApplication.getInstance().setLibrariesInfo(new LibrariesInfo(librariesFile));
		LibrariesMenuActivity menu = Robolectric.buildActivity(LibrariesMenuActivity.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.libraries_menu_listview);
		assertEquals(1, list.getAdapter().getCount());
		// The started intent is read right after the click, without polling.
		shadowOf(list).performItemClick(0);
		Intent library = shadowOf(menu).getNextStartedActivity();
		assertEquals(LibraryMenuActivity.class.getName(), library.getComponent().getClassName());
		assertNotNull(library.getParcelableExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO));

		// clickMenuItem returns whether the item was handled; this item is expected to open the
		// settings.
		assertTrue(shadowOf(menu).clickMenuItem(R.id.action_single));
		assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void libraryMenuModeListsTheInitialLibrariesAndOpensOneThroughTheCds() throws Exception {
		setLaunchMode("LIBRARY_MENU");
		assertEquals(LibrariesMenuActivity.class.getName(), startSplash());
		// The content server listens on the port of the app's CDS base URL, so the app's requests
		// reach it.
		String cdsBaseUrl = COInteractiveViewerApplication.getInstance().getCDSBaseUrl();
		ContentServer.start(new URL(cdsBaseUrl).getPort());
		try {
			LibrariesMenuActivity menu = Robolectric.buildActivity(LibrariesMenuActivity.class).setup().get();
			ListView list = (ListView) menu.findViewById(R.id.libraries_menu_listview);
			// With no libraries file written in this test, two libraries are expected, in the
			// order checked below.
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("sample", list.getAdapter().getItem(0));
			assertEquals("sample-files", list.getAdapter().getItem(1));
			// Item 1 is "sample-files", whose remote path must end in library-files.xml.
			shadowOf(list).performItemClick(1);
			Intent next = awaitStartedActivity(menu);
			LibraryLoadInfo info = next.getParcelableExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO);
			assertTrue(info.getRemotePath().endsWith("/library/library-files.xml"));

			// The CDS does not let the anonymous user in (CDS_USES_DEFAULT_USERNAME): the library shows after a login.
			LibraryMenuActivity library = Robolectric.buildActivity(LibraryMenuActivity.class, next).setup().get();
			HeaderGridView2 grid = library.findViewById(R.id.category_list_gridview);
			// Waits for a showing dialog that contains the user field, which tells the login
			// dialog apart from any other dialog.
			LibraryMenuActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.login_dialog_user_edittext) != null);
			AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) login.findViewById(R.id.login_dialog_user_edittext)).setText("demo");
			((EditText) login.findViewById(R.id.login_dialog_password_edittext)).setText("demo");
			// Submitting the login lets the library load go on, and the grid's original adapter
			// fills when it finishes.
			login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Success is judged first by the grid getting items, then by the loaded library's
			// title and its first catalog id.
			LibraryMenuActivityTest.waitFor(() -> grid.getOriginalAdapter() != null && grid.getOriginalAdapter().getCount() > 0);
			assertEquals("Sample library (files)", library.getCurrentLibrary().getTitle());
			assertEquals("magazine", ((LibraryCatalog) grid.getOriginalAdapter().getItem(0)).getCatalogId());
		} finally {
			ContentServer.stop();
		}
	}
}
