/*
 * Runs LibraryCatalogDownloaderService through TestDownloads against the local content server.
 * Each test checks what one kind of catalog leaves on disk, in the broadcasts and among the
 * notifications. The cases are an interactive zip, a file-by-file catalog with a checksum failure,
 * catalogs copied from local paths, and two stopped downloads. One stop happens while a socket
 * holds the connection open; the other happens during the catalog XML stage behind a redirecting
 * server. The installed library XML has its <path> entries edited to point catalogs at those files
 * or servers. Each test starts the content server itself, and the after-method stops it.
 */
package com.zenmeren.cointeractiveviewer.downloader.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.downloader.TestDownloads;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.commons.utils.IOUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.nio.file.Files;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryCatalogDownloaderServiceTest {

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	@Test
	public void downloadsAndUnzipsAnInteractiveCatalogThatStaysDownloaded() throws Exception {
		TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(COInteractiveViewerApplication.getInstance());
		TestDownloads.install(info);
		// Three broadcast types in order, with PROGESS spelled as the service sends it.
		assertEquals("PROGESS_CALCULATING_SIZE magazine, PROGRESS_CHANGED magazine, FINISH magazine true", TestDownloads.downloadCatalog(info, "magazine"));

		// The catalog unpacks into a folder named after its id, and web.zip inside it unpacks into
		// web.zip_zip.
		File dir = new File(info.getCachedLibrary().getLocalCatalogsDir(), "magazine");
		assertTrue(new File(dir, "infocatalog.xml").isFile());
		assertTrue(new File(dir, "img/p3.png").isFile());
		assertTrue(new File(dir, "web.zip_zip/index.html").isFile());
		// The library is read again, so isDownloaded reflects what was stored and not just the
		// state held in memory.
		info.clearCacheInfo();
		LibraryCatalog catalog = info.getCachedLibrary().getCatalogWithId("magazine");
		assertTrue(catalog.isDownloaded());
		// The downloaded zip is removed once unpacked.
		assertFalse(catalog.getLocalFile().exists());
		assertFalse(DownloadCatalogStatusManager.getInstance().isCatalogDownloading(catalog));
		NotificationManager notifications = (NotificationManager) COInteractiveViewerApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished download leaves a notification titled with the catalog's name and carrying
		// a content intent.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Sample magazine", shadowOf(notification).getContentTitle());
		assertTrue(notification.contentIntent != null);
	}

	@Test
	public void downloadsAnUncompressedCatalogFileByFileAndFailsOnAWrongChecksum() throws Exception {
		String base = TestContent.startServer();
		// A remote library of uncompressed catalogs, described by library-files.xml.
		LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample-files", base + "/library/library-files.xml");
		TestDownloads.install(info);
		assertTrue(TestDownloads.downloadCatalog(info, "magazine").endsWith("FINISH magazine true"));
		File dir = new File(info.getCachedLibrary().getLocalCatalogsDir(), "magazine");
		assertTrue(new File(dir, "infocatalog.xml").isFile());
		assertTrue(new File(dir, "media/sound.wav").isFile());
		assertTrue(new File(dir, "web.zip_zip/index.html").isFile());
		assertTrue(info.getCachedLibrary().getCatalogWithId("magazine").isDownloaded());

		LibraryCatalog broken = info.getCachedLibrary().getCatalogWithId("broken");
		// Marked as downloading first, so the test can check that the service clears the mark when
		// the download fails.
		DownloadCatalogStatusManager.getInstance().addDownload(broken);
		assertTrue(TestDownloads.downloadCatalog(info, "broken").endsWith("FINISH broken false"));
		assertFalse(DownloadCatalogStatusManager.getInstance().isCatalogDownloading(broken));
		// After the checksum failure the catalog is not downloaded and its local file is gone.
		assertFalse(broken.isDownloaded());
		assertFalse(broken.getLocalFile().exists());
	}

	@Test
	public void copiesCatalogsFromLocalPathsWithoutNotification() throws Exception {
		String base = TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(COInteractiveViewerApplication.getInstance());
		File local = new File(COInteractiveViewerApplication.getInstance().getCacheDir(), "local");
		local.mkdirs();
		for (String name : new String[] { "pack.zip", "guide.pdf" }) {
			Files.write(new File(local, name).toPath(), IOUtils.getByteArray(new URL(base + "/library/" + name).openStream()));
		}
		// Pack and guide point at the copies in local, clip at a file that does not exist, and
		// notes at the local folder itself.
		TestDownloads.install(info, "<path>pack.zip", "<path>" + local + "/pack.zip", "<path>guide.pdf", "<path>" + local + "/guide.pdf", "<path>clip.mp4", "<path>" + local + "/none.mp4", "<path>notes.txt", "<path>" + local);

		assertTrue(TestDownloads.downloadCatalog(info, "pack").endsWith("FINISH pack true"));
		assertTrue(new File(info.getCachedLibrary().getLocalCatalogsDir(), "pack/img/page.png").isFile());
		// Copying leaves the source zip in place.
		assertTrue(new File(local, "pack.zip").isFile());
		assertTrue(TestDownloads.downloadCatalog(info, "guide").endsWith("FINISH guide true"));
		assertTrue(info.getCachedLibrary().getCatalogWithId("guide").isDownloaded());
		// A missing source file ends with a false result.
		assertTrue(TestDownloads.downloadCatalog(info, "clip").endsWith("FINISH clip false"));
		// A copy that fails (its path is a folder) ends in an error too.
		assertTrue(TestDownloads.downloadCatalog(info, "notes").endsWith("FINISH notes false"));
		NotificationManager notifications = (NotificationManager) COInteractiveViewerApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Copies from local paths post no notification, whether they succeed or fail.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void stopsADownloadWithoutReportingAnError() throws Exception {
		TestContent.startServer();
		// Accepts a connection on loopback but never answers it, so the guide download waits after
		// connecting.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(COInteractiveViewerApplication.getInstance());
		TestDownloads.install(info, "<path>guide.pdf", "<path>http://127.0.0.1:" + silent.getLocalPort() + "/guide.pdf");
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		LibraryCatalogDownloaderService service = TestDownloads.startService(info, "guide", events);
		final NotificationManager notifications = (NotificationManager) COInteractiveViewerApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification shows the download has begun; accept then takes its
		// connection, giving up after 20 s.
		assertTrue(TestDownloads.await(() -> shadowOf(notifications).size() == 1));
		silent.setSoTimeout(20000);
		Socket request = silent.accept();

		// The download is stopped before the socket closes, so the failure that follows must be
		// treated as a stop and not reported as an error.
		service.stopDownloadForCatalog(info.getCachedLibrary().getCatalogWithId("guide"));
		request.close();
		silent.close();
		// An error would come at once: the retries find the port closed.
		Thread.sleep(2000);
		ShadowLooper.idleMainLooper();
		// Only the first broadcast arrived, and the notification was removed.
		assertEquals("[PROGESS_CALCULATING_SIZE guide]", events.toString());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void stopsAnInteractiveCatalogInItsXmlStageWithoutItsResources() throws Exception {
		final String base = TestContent.startServer();
		// asked shows that the held server got a request; stopped lets it reply.
		final CountDownLatch asked = new CountDownLatch(1), stopped = new CountDownLatch(1);
		// Holds the catalog XML's requests until the download is stopped, then sends them on.
		HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		held.createContext("/", exchange -> {
			asked.countDown();
			try {
				stopped.await();
			} catch (InterruptedException e) {
			}
			// After the stop, each held request is redirected with a 302 and no body (length -1)
			// to the same path on the content server.
			exchange.getResponseHeaders().set("Location", base + exchange.getRequestURI());
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		held.start();
		LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample-files", base + "/library/library-files.xml");
		// Only the first "<path>magazine" entry is changed, so that catalog's XML is fetched
		// through the held server.
		TestDownloads.install(info, "<path>magazine", "<path>http://127.0.0.1:" + held.getAddress().getPort() + "/library/magazine");
		LibraryCatalogDownloaderService service = TestDownloads.startService(info, "magazine", new LinkedBlockingQueue<String>());
		assertTrue(TestDownloads.await(() -> asked.getCount() == 0));

		service.stopDownloadForCatalog(info.getCachedLibrary().getCatalogWithId("magazine"));
		stopped.countDown();
		// Gives the service 3 s to deal with the XML that arrives after the stop; a missing img
		// folder shows its resources were not fetched.
		Thread.sleep(3000);
		held.stop(0);
		assertFalse(new File(info.getCachedLibrary().getLocalCatalogsDir(), "magazine/img").exists());
	}
}
