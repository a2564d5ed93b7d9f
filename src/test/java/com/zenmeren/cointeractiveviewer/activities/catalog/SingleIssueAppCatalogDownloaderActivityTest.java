/*
 * Drives SingleIssueAppCatalogDownloaderActivity under Robolectric against the stub content
 * server, with LibraryCatalogDownloaderService built as an IntentService controller. Each test
 * calls start(), which makes the service, registers its binder for bindService and then sets up
 * the activity. The activity's start request for the service is only recorded by the shadow
 * application, so the test takes that intent and hands it to onStartCommand itself. One test
 * follows the library download, the catalog download and the viewer launch; the other stops the
 * server to get the error dialog, then restarts it on the same port and retries through the
 * screen's buttons.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.downloader.TestDownloads;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.i18n.I18nUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SingleIssueAppCatalogDownloaderActivityTest {

	private final Application application = COInteractiveViewerApplication.getInstance();

	@After
	public void stopServer() {
		// Runs after every test, so a server started or restarted by a test never outlives it.
		ContentServer.stop();
	}

	private IntentServiceController<LibraryCatalogDownloaderService> service;

	/** Starts the screen; the service it binds and starts is run as Android would run it. */
	private SingleIssueAppCatalogDownloaderActivity start() throws Exception {
		service = Robolectric.buildIntentService(LibraryCatalogDownloaderService.class).create();
		// The activity's bindService gets the binder of this same service instance, the one the
		// test later feeds the recorded start intent.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, LibraryCatalogDownloaderService.class), service.get().onBind(null));
		Intent intent = new Intent(application, SingleIssueAppCatalogDownloaderActivity.class);
		intent.putExtra(SingleIssueAppCatalogDownloaderActivity.EXTRA_LIBRARY_LOAD_INFO, LibraryLoadInfo.createFromApplicationExtras(application));
		return Robolectric.buildActivity(SingleIssueAppCatalogDownloaderActivity.class, intent).setup().get();
	}

	@Test
	public void downloadsTheLibraryThenItsFirstCatalogThenOpensIt() throws Exception {
		TestContent.startServer();
		final SingleIssueAppCatalogDownloaderActivity activity = start();
		// peek leaves the recorded request queued, so getNextStartedService below still returns
		// it.
		assertTrue(TestDownloads.await(() -> shadowOf(application).peekNextStartedService() != null));
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals("magazine", started.getStringExtra(LibraryCatalogDownloaderService.EXTRA_CATALOG_ID));
		// By the time the catalog download is requested, the library must already be complete.
		assertTrue(activity.getCurrentLibrary().isCompletelyDownloaded());

		// Nothing runs the recorded start by itself; this call makes the bound instance do the
		// download.
		service.get().onStartCommand(started, 0, 1);
		assertTrue(TestDownloads.await(() -> activity.isFinishing()));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(CatalogViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertTrue(activity.getCurrentLibrary().getCatalogWithId("magazine").isDownloaded());
	}

	@Test
	public void showsAnErrorWithoutServerAndDownloadsAgainOnRetry() throws Exception {
		// The port is kept so the server can come back at the same address after the first failed
		// attempt.
		int port = new URL(TestContent.startServer()).getPort();
		// Stopped before start(), so the activity's first download fails and the error dialog
		// appears.
		ContentServer.stop();
		SingleIssueAppCatalogDownloaderActivity activity = start();
		String error = I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_EL_CATALOGO_POR_FAVOR_SALGA_DE_LA_APLICACION);
		assertTrue(TestDownloads.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ContentServer.start(port);
		// Cancel and then download, pressed as a user would, start a fresh attempt now that the
		// server answers again.
		activity.findViewById(R.id.download_cancel_button).performClick();
		activity.findViewById(R.id.download_download_button).performClick();
		// Reaching the service start again shows that the retried download got through.
		assertTrue(TestDownloads.await(() -> shadowOf(application).peekNextStartedService() != null));
		assertNotNull(activity.getCurrentLibrary());
	}
}
