/*
 * The callbacks form two groups: the check outcomes (retrieval error, no new info, new info, app
 * update advice), sent by BaseLibraryDownloader.processLibraryData, and the resources download
 * with item and byte progress ending finished, with an error or stopped.
 */
package com.zenmeren.cointeractiveviewer.downloader.library;

import com.zenmeren.cointeractiveviewer.model.library.Library;

/**
 * Callbacks of a library download. They may arrive on any thread.
 */
public interface ILibraryDownloaderListener {

	public void libraryDownloadStarted(int numItemsToDownload);

	public void libraryDownloadProgressStarted(long totalSize);

	public void libraryDownloadProgressChanged(long downloadedSize, long totalSize);

	public void libraryDownloadProcessChanged(int numItemsDownloaded);

	public void libraryDownloadFinished(Library library);

	public void libraryDownloadError(String errorMessage);

	public void libraryDownloadStopped();

	public void libraryErrorRetrievingNewInfo();

	public void libraryNoNewInfoFound();

	public void libraryNewInfoFound(Library newLibrary);

	public void libraryAppUpdateNeeded(Library library);

}
