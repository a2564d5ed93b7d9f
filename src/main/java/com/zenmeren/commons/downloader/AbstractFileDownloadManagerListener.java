/*
 * Gives every IFileDownloadManagerListener event an empty body, so a subclass overrides only the
 * events it handles and the rest are dropped.
 */
package com.zenmeren.commons.downloader;

/**
 * A listener that ignores every event; subclasses override the ones they need.
 */
public abstract class AbstractFileDownloadManagerListener implements IFileDownloadManagerListener {

	@Override
	public void downloadStarted(int numItems) {
	}

	@Override
	public void downloadProcessChanged(int numItemsDownloaded) {
	}

	@Override
	public void downloadProgressChanged(long bytesDownloaded, long totalBytes) {
	}

	@Override
	public void downloadItemSuccess(FileDownloadItem downloadItem) {
	}

	@Override
	public void downloadItemError(FileDownloadItem downloadItem) {
	}

	@Override
	public void downloadFinished() {
	}

	@Override
	public void downloadFinishedWithNumErrors(int numErrors) {
	}

	@Override
	public void downloadStopped() {
	}

	@Override
	public void downloadError(String message) {
	}
}
