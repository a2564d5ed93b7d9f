/*
 * Progress comes in two kinds: item counts (catalogDownloadStarted, then
 * catalogDownloadProcessChanged) and byte sizes (CalculatingSize, ProgressStarted,
 * ProgressChanged); the other callbacks carry the outcome.
 */
package com.zenmeren.cointeractiveviewer.downloader.catalog;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

/**
 * Callbacks of a catalog download. They may arrive on any thread.
 */
public interface ILibraryCatalogDownloaderListener {

	public void catalogDownloadStarted(LibraryCatalog catalog, int numItemsToDownload);

	/**
	 * numItemsDownloaded counts items, not the bytes of the progress callbacks.
	 */
	public void catalogDownloadProcessChanged(LibraryCatalog catalog, int numItemsDownloaded);

	public void catalogDownloadFinished(LibraryCatalog catalog);

	public void catalogDownloadError(LibraryCatalog catalog, String message);

	public void catalogDownloadStopped(LibraryCatalog catalog);

	public void catalogDownloadChecksumError(LibraryCatalog catalog);

	public void catalogDownloadProgressCalculatingSize(LibraryCatalog catalog);

	public void catalogDownloadProgressStarted(LibraryCatalog catalog, long totalSize);

	public void catalogDownloadProgressChanged(LibraryCatalog catalog, long downloadedSize, long totalSize);

}
