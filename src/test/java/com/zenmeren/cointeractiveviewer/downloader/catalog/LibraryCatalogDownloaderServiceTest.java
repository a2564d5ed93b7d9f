package com.zenmeren.cointeractiveviewer.downloader.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.downloader.TestDownloads;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.BlockingQueue;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryCatalogDownloaderServiceTest {

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	private BlockingQueue<String> startService(LibraryLoadInfo info, String catalogId) throws Exception {
		TestDownloads.install(info);
		BlockingQueue<String> events = TestDownloads.recordBroadcasts();
		Intent intent = new Intent(COInteractiveViewerApplication.getInstance(), LibraryCatalogDownloaderService.class);
		intent.putExtra(LibraryCatalogDownloaderService.EXTRA_LIBRARY_LOAD_INFO, info);
		intent.putExtra(LibraryCatalogDownloaderService.EXTRA_CATALOG_ID, catalogId);
		Robolectric.buildIntentService(LibraryCatalogDownloaderService.class, intent).create().get().onHandleIntent(intent);
		return events;
	}

	@Test
	public void downloadsAndUnzipsAnInteractiveCatalogThatStaysDownloaded() throws Exception {
		TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(COInteractiveViewerApplication.getInstance());
		BlockingQueue<String> events = startService(info, "magazine");
		assertEquals("PROGESS_CALCULATING_SIZE magazine, PROGRESS_CHANGED magazine, FINISH magazine true", TestDownloads.untilFinish(events));

		File dir = new File(info.getCachedLibrary().getLocalCatalogsDir(), "magazine");
		assertTrue(new File(dir, "infocatalog.xml").isFile());
		assertTrue(new File(dir, "img/p3.png").isFile());
		assertTrue(new File(dir, "web.zip_zip/index.html").isFile());
		info.clearCacheInfo();
		LibraryCatalog catalog = info.getCachedLibrary().getCatalogWithId("magazine");
		assertTrue(catalog.isDownloaded());
		assertFalse(DownloadCatalogStatusManager.getInstance().isCatalogDownloading(catalog));
		NotificationManager notifications = (NotificationManager) COInteractiveViewerApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Sample magazine", shadowOf(notification).getContentTitle());
		assertTrue(notification.contentIntent != null);
	}

	@Test
	public void downloadsAnUncompressedCatalogFileByFile() throws Exception {
		String base = TestContent.startServer();
		LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample-files", base + "/library/library-files.xml");
		BlockingQueue<String> events = startService(info, "magazine");
		assertTrue(TestDownloads.untilFinish(events).endsWith("FINISH magazine true"));
		File dir = new File(info.getCachedLibrary().getLocalCatalogsDir(), "magazine");
		assertTrue(new File(dir, "infocatalog.xml").isFile());
		assertTrue(new File(dir, "media/sound.wav").isFile());
		assertTrue(new File(dir, "web.zip_zip/index.html").isFile());
		assertTrue(info.getCachedLibrary().getCatalogWithId("magazine").isDownloaded());
	}

	@Test
	public void reportsAWrongChecksumAsAFailedDownload() throws Exception {
		String base = TestContent.startServer();
		LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample-files", base + "/library/library-files.xml");
		BlockingQueue<String> events = startService(info, "broken");
		assertTrue(TestDownloads.untilFinish(events).endsWith("FINISH broken false"));
		LibraryCatalog catalog = info.getCachedLibrary().getCatalogWithId("broken");
		assertFalse(catalog.isDownloaded());
		assertFalse(catalog.getLocalFile().exists());
	}
}
