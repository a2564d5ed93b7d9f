/*
 * Callbacks grouped into a start event, count and byte progress, per-item outcome, and four ending
 * events: finished, finished with errors, stopped and error.
 */
package com.zenmeren.commons.downloader;

/**
 * Events of a {@link FileDownloadManager}. They arrive on download threads.
 */
public interface IFileDownloadManagerListener {

	void downloadStarted(int numItems);

	/** Items downloaded so far. */
	void downloadProcessChanged(int numItemsDownloaded);

	/** Bytes received so far over all items, against the total size of all items. */
	void downloadProgressChanged(long bytesDownloaded, long totalBytes);

	/**
	 * Counterpart of downloadItemError, one call per item.
	 */
	void downloadItemSuccess(FileDownloadItem downloadItem);

	void downloadItemError(FileDownloadItem downloadItem);

	/** Every item ended well. */
	void downloadFinished();

	/** Every item ended, numErrors of them with an error. */
	void downloadFinishedWithNumErrors(int numErrors);

	void downloadStopped();

	/** The download could not start (e.g. the sizes could not be found). */
	void downloadError(String message);
}
