/*
 * Sizes are written into the shared items, so after call every item it reached holds the size
 * found and the sum equals those sizes. The blocking HEAD requests run on whatever thread calls
 * it.
 */
package com.zenmeren.commons.downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Sums the sizes of the items. An item of unknown size (0 or less) is asked for with a HEAD request,
 * and the Content-Length found is stored in it; a size that cannot be found counts as 0. It never
 * throws, and when interrupted it returns the sum so far.
 */
public class FileDownloadSizeCallable implements Callable<Long> {

	private final ArrayList<FileDownloadItem> items;

	public FileDownloadSizeCallable(ArrayList<FileDownloadItem> items) {
		// The list is copied, so later changes to the caller's list do not affect the loop; the
		// items themselves are shared.
		this.items = new ArrayList<FileDownloadItem>(items);
	}

	@Override
	public Long call() {
		long total = 0;
		for (FileDownloadItem item : items) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			// Known sizes are kept, so only unknown items cost a request.
			if (item.getSize() <= 0) {
				item.setSize(remoteSize(item.getUrl()));
			}
			total += item.getSize();
		}
		return total;
	}

	private static long remoteSize(String url) {
		HttpURLConnection connection = null;
		try {
			connection = DownloadFileCallable.openConnection(url);
			connection.setRequestMethod("HEAD");
			// Any 2xx status counts: 200 / 100 is 2, while 301 / 100 is 3 and gives 0.
			if (connection.getResponseCode() / 100 == 2) {
				// A missing header gives -1, which is clamped to 0.
				return Math.max(0, DownloadFileCallable.contentLength(connection));
			}
		} catch (IOException | RuntimeException e) {
			// unknown size
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return 0;
	}
}
