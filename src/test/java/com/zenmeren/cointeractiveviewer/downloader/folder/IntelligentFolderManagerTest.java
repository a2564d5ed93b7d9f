/*
 * Checks that a folder catalog gets its children and thumbnails from the content server, lists the
 * same children again from its saved data, and keeps them when a refresh fails. Each refresh
 * builds a new manager and gives it a listener that writes one word per outcome into the shared
 * queue. It then starts the download and waits for the first word. Progress callbacks are ignored,
 * so the queue holds only outcomes.
 */
package com.zenmeren.cointeractiveviewer.downloader.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.downloader.TestDownloads;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class IntelligentFolderManagerTest {

	/**
	 * Shared by every refresh in a test, and never drained between them: if one refresh reported
	 * two outcomes, the extra word would be read as the result of the next refresh.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@After
	public void stopServer() {
		// Also runs when an assertion fails partway, so the stub server started by the test does
		// not stay up for the next test.
		ContentServer.stop();
	}

	/**
	 * Returns the first outcome word, or null if none arrives within 30 seconds, so a missing
	 * callback fails the assertion instead of blocking the test.
	 */
	private String refresh(LibraryCatalog folder) throws InterruptedException {
		IntelligentFolderManager manager = new IntelligentFolderManager();
		manager.setListener(new IIntelligentFolderManagerListener() {
			public void intelligentFolderNoNewInfoFound(LibraryCatalog f) { events.add("noNewInfo"); }
			public void intelligentFolderErrorRetrievingNewInfo(LibraryCatalog f) { events.add("errorInfo"); }
			public void intelligentFolderDownloadStopped(LibraryCatalog f) { events.add("stopped"); }
			public void intelligentFolderDownloadProgressStarted(LibraryCatalog f, long total) { }
			public void intelligentFolderDownloadProgressChanged(LibraryCatalog f, long done, long total) { }
			public void intelligentFolderDownloadFinished(LibraryCatalog f) { events.add("finished"); }
			public void intelligentFolderDownloadError(LibraryCatalog f, String message) { events.add("error"); }
		});
		manager.startDownload(folder);
		return events.poll(30, TimeUnit.SECONDS);
	}

	/**
	 * Keeps the order of getAllChildrenCatalogs, so the result prints as "[news1, news2]" only
	 * when the children come in that order.
	 */
	private static List<String> childIds(LibraryCatalog folder) {
		List<String> ids = new ArrayList<String>();
		for (LibraryCatalog child : folder.getAllChildrenCatalogs()) {
			ids.add(child.getCatalogId());
		}
		return ids;
	}

	@Test
	public void fillsAFolderFromTheServerThenFromItsCache() throws Exception {
		String base = TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(COInteractiveViewerApplication.getInstance());
		TestDownloads.install(info);
		LibraryCatalog folder = info.getCachedLibrary().getCatalogWithId("news");
		assertEquals("finished", refresh(folder));
		assertEquals("[news1, news2]", childIds(folder).toString());
		// The second child's thumbnail must be saved at the local file the application maps its
		// server URL to.
		assertTrue(COInteractiveViewerApplication.getInstance().getLocalFileForUrl(base + "/library/folders/thumbs/n2.png").isFile());

		// Drops the parsed library, so the next getCachedLibrary parses what was saved. The
		// children checked below come from that data, not from the folder object filled above.
		info.clearCacheInfo();
		LibraryCatalog cached = info.getCachedLibrary().getCatalogWithId("news");
		assertEquals("[news1, news2]", childIds(cached).toString());
		// The server has not changed, so a second refresh finds nothing new.
		assertEquals("noNewInfo", refresh(cached));

		// With the server gone, the refresh ends in "error", and the saved children must still be
		// there.
		ContentServer.stop();
		assertEquals("error", refresh(cached));
		assertEquals("[news1, news2]", childIds(cached).toString());
	}
}
