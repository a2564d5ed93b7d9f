/*
 * Callback base for one item's download: DownloadFileCallable reports progress repeatedly, then at
 * most one of the three finish methods, none when it was interrupted. It reads getNumRetries to
 * size its attempt loop.
 */
package com.zenmeren.commons.downloader;

/**
 * Receives the outcome and progress of single items from {@link DownloadFileCallable}.
 */
public abstract class AbstractFileDownloadItemListener {

	/** The item's file is in place and matches its checksum. */
	public abstract void downloadItemFinished(FileDownloadItem item);

	/** The item failed on every attempt, the last time with error. */
	public abstract void downloadItemFinishedWithError(FileDownloadItem item, String error);

	/** The item was received, but its MD5 did not match on the last attempt. */
	public abstract void downloadItemFinishedWithChecksumError(FileDownloadItem item);

	/** Bytes of this item received so far, and its size (0 when unknown). */
	public abstract void downloadItemProcessChanged(FileDownloadItem item, Long receivedSize, Long totalSize);

	/**
	 * How many more times a failed item is tried.
	 */
	public int getNumRetries() {
		// 0 means one attempt only; n gives n + 1 attempts.
		return 0;
	}
}
