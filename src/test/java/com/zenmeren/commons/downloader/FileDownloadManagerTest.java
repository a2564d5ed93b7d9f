/*
 * Runs FileDownloadManager end to end against a local HTTP server that answers every path with the
 * same 200 KB body. One item carries the body's real MD5 and the other a checksum unlike it. A
 * latch waits for whichever finish callback the listener gets. The test then checks the error
 * count and which item failed, and that the good file landed in a folder that did not exist. It
 * also checks that no temporary or rejected file is left, and what progress was reported.
 */
package com.zenmeren.commons.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.MD5Utils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FileDownloadManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void downloadsGoodFileAndRejectsWrongChecksum() throws Exception {
		final byte[] body = new byte[200 * 1024];
		Arrays.fill(body, (byte) 'x');
		// Port 0 lets the system pick a free port, which is read back below to build the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// HEAD answers with the Content-Length header alone, and -1 tells HttpServer there is
			// no body; GET sends the full body whatever the path.
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		File dir = tmp.newFolder();
		// The sub folder does not exist yet, so this item passes only if the download creates
		// missing parent folders.
		File good = new File(dir, "sub/good.bin");
		File bad = new File(dir, "bad.bin");
		File expected = tmp.newFile();
		Files.write(expected.toPath(), body);
		FileDownloadItem goodItem = new FileDownloadItem(base + "/good.bin", good);
		// Upper-casing the hex means this item passes only if its checksum check does not depend
		// on case.
		goodItem.setChecksum(MD5Utils.calculateMD5(expected).toUpperCase());
		FileDownloadItem badItem = new FileDownloadItem(base + "/bad.bin", bad);
		badItem.setChecksum("00000000000000000000000000000000");

		final CountDownLatch done = new CountDownLatch(1);
		// Starts at -1 so that a run whose finish callback never came cannot be mistaken for one
		// with zero errors.
		final AtomicInteger errors = new AtomicInteger(-1);
		final AtomicLong lastBytes = new AtomicLong();
		final AtomicLong total = new AtomicLong();
		FileDownloadManager manager = new FileDownloadManager(new AbstractFileDownloadManagerListener() {
			@Override
			public void downloadProgressChanged(long bytesDownloaded, long totalBytes) {
				lastBytes.set(bytesDownloaded);
				total.set(totalBytes);
			}

			@Override
			public void downloadFinished() {
				errors.set(0);
				done.countDown();
			}

			@Override
			public void downloadFinishedWithNumErrors(int numErrors) {
				errors.set(numErrors);
				done.countDown();
			}
		});
		manager.setNumRetries(1);
		manager.addDownloadItem(goodItem);
		manager.addDownloadItem(badItem);
		manager.startDownload();

		// The wait is bounded, so if no finish callback arrives the test fails after 30 seconds
		// instead of hanging.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		manager.stopDownloads();
		assertEquals(1, errors.get());
		assertEquals(Arrays.asList(badItem), manager.getErrorDownloadedItems());
		assertArrayEquals(body, IOUtils.readFile(good));
		assertFalse(goodItem.getTmpFile().exists());
		assertFalse(bad.exists());
		assertFalse(badItem.getTmpFile().exists());
		// Worked number: two items of 204,800 bytes each give 409,600, so the total counts the
		// rejected file as well.
		assertEquals(2L * body.length, total.get());
		// Only a lower bound is checked: the last count must cover at least one whole file,
		// whatever the failed item added.
		assertTrue(lastBytes.get() >= body.length);
		assertTrue(goodItem.existsWithSameChecksum());
	}
}
