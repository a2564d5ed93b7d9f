/*
 * Reports the outcome of refreshing an intelligent folder, which is passed as a LibraryCatalog: no
 * new information, an error retrieving it, or a download with byte progress that ends finished,
 * stopped or with an error.
 */
package com.zenmeren.cointeractiveviewer.downloader.folder;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

/**
 * Callbacks of an intelligent folder refresh. They arrive on background threads.
 */
public interface IIntelligentFolderManagerListener {

	public void intelligentFolderNoNewInfoFound(LibraryCatalog intelligentFolder);

	public void intelligentFolderErrorRetrievingNewInfo(LibraryCatalog intelligentFolder);

	public void intelligentFolderDownloadStopped(LibraryCatalog intelligentFolder);

	public void intelligentFolderDownloadProgressStarted(LibraryCatalog intelligentFolder, long totalSize);

	public void intelligentFolderDownloadProgressChanged(LibraryCatalog intelligentFolder, long downloadedSize, long totalSize);

	public void intelligentFolderDownloadFinished(LibraryCatalog intelligentFolder);

	public void intelligentFolderDownloadError(LibraryCatalog intelligentFolder, String errorMessage);

}
