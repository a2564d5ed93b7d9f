/*
 * Runs the library downloader against the stub content server and checks, through its listener,
 * the order of outcomes: a newer library found, its resources fetched, nothing new on a later
 * check, and an error for a missing library XML. A check always starts through the downloader
 * helper. The test reads one outcome with next(), and after "newInfo" it hands the library the
 * recorder kept to startDownloadLibraryResources on the same downloader. Progress and count
 * callbacks are not recorded.
 */
package com.zenmeren.cointeractiveviewer.downloader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.downloader.TestDownloads;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteLibraryDownloaderTest {

	/** Records the listener's callbacks other than progress, as "name" or "name:version". */
	static class Recorder implements ILibraryDownloaderListener {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * The library from the last newInfo or finished callback; tests pass it on to the resource
		 * download and inspect its local dir.
		 */
		Library library;

		/**
		 * Waits until at least one event is queued and then takes the oldest one. If the wait ends
		 * with the queue still empty, poll gives null and the test's comparison fails.
		 */
		String next() throws Exception {
			TestDownloads.await(() -> !events.isEmpty());
			return events.poll();
		}

		public void libraryDownloadStarted(int n) { }
		public void libraryDownloadProgressStarted(long total) { }
		public void libraryDownloadProgressChanged(long done, long total) { }
		public void libraryDownloadProcessChanged(int n) { }
		public void libraryDownloadFinished(Library l) { library = l; events.add("finished:" + l.getVersion()); }
		public void libraryDownloadError(String message) { events.add("error"); }
		public void libraryDownloadStopped() { events.add("stopped"); }
		public void libraryErrorRetrievingNewInfo() { events.add("errorInfo"); }
		public void libraryNoNewInfoFound() { events.add("noNewInfo"); }
		public void libraryNewInfoFound(Library l) { library = l; events.add("newInfo:" + l.getVersion()); }
		public void libraryAppUpdateNeeded(Library l) { events.add("appUpdate"); }
	}

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	/**
	 * Sets the listener before starting, so the first callback cannot be missed. Calling it again
	 * with the same recorder makes a new check whose events go into the same queue.
	 */
	private BaseLibraryDownloader downloader(LibraryLoadInfo info, Recorder recorder) {
		BaseLibraryDownloader downloader = info.getLibraryDownloader();
		downloader.setDownloaderListener(recorder);
		downloader.startDownload(new Handler(Looper.getMainLooper()));
		return downloader;
	}

	@Test
	public void updatesAnOldLibraryToTheServedVersionAndItsResourcesZip() throws Exception {
		TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(COInteractiveViewerApplication.getInstance());
		TestDownloads.install(info, "<version>2</version>", "<version>1</version>");
		// The cached library counts as fully downloaded before the check, so the check is about
		// the version the server offers.
		info.getCachedLibrary().setIsCompletelyDownloaded(true);

		Recorder recorder = new Recorder();
		BaseLibraryDownloader downloader = downloader(info, recorder);
		assertEquals("newInfo:2", recorder.next());
		// Uses the library that the newInfo callback delivered, not the cached one.
		downloader.startDownloadLibraryResources(recorder.library);
		assertEquals("finished:2", recorder.next());
		// The cached copy may switch to version 2 after the finished callback, so the test waits
		// for it rather than reading it once.
		assertTrue(TestDownloads.await(() -> "2".equals(info.getCachedLibrary().getVersion())));
		assertFalse(downloader.isDownloading());
		assertTrue(new File(recorder.library.getLocalDir(), "logo.png").isFile());
		// Marks the new library complete, so the second check below compares against a finished
		// version 2 and reports "noNewInfo".
		recorder.library.setIsCompletelyDownloaded(true);

		downloader(info, recorder);
		assertEquals("noNewInfo", recorder.next());
	}

	@Test
	public void downloadsEachResourceOfAnUncompressedLibrary() throws Exception {
		String base = TestContent.startServer();
		// A remote load info made by hand for the library-files.xml variant; its resources end up
		// as separate files under the library's local dir, as checked below.
		LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample-files", base + "/library/library-files.xml");
		Recorder recorder = new Recorder();
		BaseLibraryDownloader downloader = downloader(info, recorder);
		assertEquals("newInfo:2", recorder.next());
		downloader.startDownloadLibraryResources(recorder.library);
		assertEquals("finished:2", recorder.next());
		assertTrue(new File(recorder.library.getLocalDir(), "sample-resources/guide.png").isFile());
	}

	@Test
	public void reportsAnErrorForAMissingLibraryXml() throws Exception {
		// The server has no none.xml. The check must end in "error", leave the downloader idle and
		// store no library.
		LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "none", TestContent.startServer() + "/library/none.xml");
		Recorder recorder = new Recorder();
		BaseLibraryDownloader downloader = downloader(info, recorder);
		assertEquals("error", recorder.next());
		assertFalse(downloader.isDownloading());
		assertFalse(info.hasCachedLibrary());
	}
}
