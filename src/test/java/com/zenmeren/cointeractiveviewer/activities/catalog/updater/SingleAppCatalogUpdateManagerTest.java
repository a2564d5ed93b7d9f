/*
 * Checks that SingleAppCatalogUpdateManager, given a downloaded catalog from an older installed
 * library, finds the newer library on the content server, downloads its files and asks the user
 * whether to update. The test installs and downloads the sample library, then rewrites the
 * installed copy back one version so the served one is newer. The check runs asynchronously, so
 * the test polls for the dialog, confirms it, drains the main looper and checks that the listener
 * calls arrived in order. The server is stopped after every test so the next one starts its own.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.downloader.TestDownloads;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.i18n.I18nUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SingleAppCatalogUpdateManagerTest {

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	@Test
	public void findsTheNewerLibraryDownloadsItAndOffersTheCatalogUpdate() throws Exception {
		TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(COInteractiveViewerApplication.getInstance());
		TestDownloads.install(info);
		// The catalog download must succeed before the test goes on; the helper's result string
		// ends in true on success.
		assertTrue(TestDownloads.downloadCatalog(info, "magazine").endsWith("true"));
		// The installed library becomes version 1, with version 0 of the magazine, downloaded.
		TestDownloads.install(info, "(<catalogId>magazine</catalogId>.*?)<version>1</version>", "$1<version>0</version>", "<version>2</version>", "<version>1</version>");
		// The flags are set on the cached library object, so the manager starts from a library and
		// a magazine that both count as fully downloaded.
		Library old = info.getCachedLibrary();
		old.setIsCompletelyDownloaded(true);
		old.getCatalogWithId("magazine").setIsDownloaded(true);

		// Collects the listener calls in arrival order; the last assertion compares its printed
		// form.
		final List<String> events = new ArrayList<String>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InteractiveCatalog catalog = InteractiveCatalog.buildInteractiveCatalogWithLibraryCatalog(old.getCatalogWithId("magazine"));
		// The manager gets a handler bound to the main looper, so the callbacks are only seen
		// after that looper is idled at the end.
		new SingleAppCatalogUpdateManager(catalog, new ISingleAppCatalogUpdateManager() {
			public void newLibraryVersionFound(Library newLibrary) { events.add("new " + newLibrary.getVersion()); }
			public void startCatalogDownload() { events.add("download"); }
		}, activity, new Handler(Looper.getMainLooper())).startCheck();

		// Polls rather than asserting at once, because the check and the library download finish
		// asynchronously.
		assertTrue(TestDownloads.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_HAY_UNA_ACTUALIZACION_DISPONIBLE_DESEAS_ACTUALIZAR), shadowOf(dialog).getMessage().toString());
		// The new library's logo in the old library's local directory shows that the new files
		// were in place before the dialog was offered.
		assertTrue(new File(old.getLocalDir(), "logo.png").isFile());
		assertTrue(info.getCachedLibrary().isCompletelyDownloaded());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted, so both callbacks are recorded: first the new
		// library with version 2, then the download request.
		ShadowLooper.idleMainLooper();
		assertEquals("[new 2, download]", events.toString());
	}
}
