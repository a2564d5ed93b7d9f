/*
 * call drives the attempts and download performs one HTTP transfer into the item's temporary file.
 * That file is kept between attempts so a later attempt can append to it, and only after the
 * checksum test passes does moveFile put it at the local file. Progress goes to the listener as
 * bytes received against a total. openConnection and contentLength are package-visible so
 * FileDownloadSizeCallable shares them.
 */
package com.zenmeren.commons.downloader;

import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.http.HttpStatus;

/**
 * Downloads one item into its temporary file and moves that to the local file once its MD5 matches
 * the item's checksum. A temporary file left by an earlier attempt is resumed with a Range request.
 * Failures are retried listener.getNumRetries() times before they are reported. When the thread is
 * interrupted (the manager stopped) it ends without reporting anything.
 * @return true when the local file is in place
 */
public class DownloadFileCallable implements Callable<Boolean> {

	/**
	 * Used for both connect and read, in milliseconds; a read stalled for 30 s throws and counts
	 * as a failed attempt.
	 */
	static final int TIMEOUT_MS = 30 * 1000;
	/**
	 * Progress is reported at most once per 64 KiB: with 16 KiB reads that is every fourth read,
	 * about 16 reports for 1 MiB plus the first and last.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;

	private final FileDownloadItem item;
	private final AbstractFileDownloadItemListener listener;

	public DownloadFileCallable(FileDownloadItem item, AbstractFileDownloadItemListener listener) {
		this.item = item;
		this.listener = listener;
	}

	@Override
	public Boolean call() {
		String error = null;
		boolean checksumError = false;
		// getNumRetries is called again on each pass; with n retries the loop runs n + 1 times.
		for (int attempt = 0; attempt <= listener.getNumRetries(); attempt++) {
			try {
				// download returns false only when interrupted, which ends the call with no
				// listener event.
				if (!download()) {
					return false;
				}
				File tmpFile = item.getTmpFile();
				if (item.hasChecksum(tmpFile)) {
					// moveFile replaces any local file already there.
					FileUtils.moveFile(tmpFile, item.getLocalFile());
					listener.downloadItemFinished(item);
					return true;
				}
				// A mismatching file is deleted so the next attempt starts again from byte 0
				// instead of resuming onto bad data.
				tmpFile.delete();
				checksumError = true;
			} catch (IOException e) {
				// When the thread was interrupted, the IOException is taken as the stop and
				// nothing is reported.
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
				error = e.getMessage() != null ? e.getMessage() : e.toString();
				// Reset so that only the kind of the last attempt's failure is reported.
				checksumError = false;
			}
		}
		// Example with one retry: a checksum mismatch and then a network error reports the network
		// error.
		if (checksumError) {
			listener.downloadItemFinishedWithChecksumError(item);
		} else {
			listener.downloadItemFinishedWithError(item, error);
		}
		return false;
	}

	/**
	 * Fills the temporary file.
	 * @return false when interrupted
	 */
	private boolean download() throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		File tmpFile = item.getTmpFile();
		File parent = tmpFile.getParentFile();
		// The second exists check covers the directory being created by another thread between the
		// first check and mkdirs.
		if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
			throw new IOException("Cannot create " + parent);
		}
		// The bytes already in the temporary file are the resume point: 40000 bytes asks for
		// "bytes=40000-".
		long offset = tmpFile.isFile() ? tmpFile.length() : 0;
		HttpURLConnection connection = openConnection(item.getUrl());
		try {
			if (offset > 0) {
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int status = connection.getResponseCode();
			// 416 counts only when a Range was sent; without one it falls through to the HTTP
			// error below.
			if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && offset > 0) {
				// The temporary file already holds the whole file; the checksum decides.
				return true;
			}
			// A server that ignores Range answers 200 with the whole file, so append stays false
			// and the file is rewritten from the start.
			boolean append = offset > 0 && status == HttpURLConnection.HTTP_PARTIAL;
			if (status != HttpURLConnection.HTTP_OK && !append) {
				throw new IOException("HTTP " + status + " for " + item.getUrl());
			}
			if (!append) {
				// received and the first report then start from 0 as well.
				offset = 0;
			}
			long length = contentLength(connection);
			// The item's known size wins. Otherwise a 206 header counts only the rest, so offset
			// is added: 40000 kept plus Content-Length 60000 gives 100000. With neither, total is
			// 0 (unknown).
			long total = item.getSize() > 0 ? item.getSize() : (length >= 0 ? offset + length : 0);
			long received = offset;
			long reported = received;
			listener.downloadItemProcessChanged(item, received, total);
			InputStream in = connection.getInputStream();
			// With append false, any old partial content is truncated.
			OutputStream out = new FileOutputStream(tmpFile, append);
			try {
				byte[] buffer = new byte[16 * 1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (Thread.currentThread().isInterrupted()) {
						// The finally blocks still close both streams and disconnect.
						return false;
					}
					out.write(buffer, 0, read);
					received += read;
					if (received - reported >= PROGRESS_STEP) {
						listener.downloadItemProcessChanged(item, received, total);
						reported = received;
					}
				}
			} finally {
				IOUtils.closeQuietly(in);
				out.close();
			}
			// A short body throws so the attempt counts as failed; the partial data stays in the
			// temporary file and the next attempt resumes from it.
			if (length >= 0 && received - offset < length) {
				throw new IOException("Connection closed after " + (received - offset) + " of " + length + " bytes");
			}
			// A last report so listeners see the final count even when it is less than one step
			// past the previous report.
			listener.downloadItemProcessChanged(item, received, total);
			return true;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * A GET connection that follows redirects and asks for the file as it is (no gzip), so lengths
	 * and ranges are those of the file.
	 */
	static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("Accept-Encoding", "identity");
		return connection;
	}

	/**
	 * The Content-Length header, -1 when missing.
	 */
	static long contentLength(HttpURLConnection connection) {
		try {
			// A missing header gives a NullPointerException and a bad number a
			// NumberFormatException; both are RuntimeExceptions and give -1.
			return Long.parseLong(connection.getHeaderField("Content-Length").trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
