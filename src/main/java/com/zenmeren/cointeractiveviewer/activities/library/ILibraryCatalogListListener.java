/*
 * Callbacks through which a library catalog list passes user actions on a LibraryCatalog and
 * download outcomes to its host, and asks the host which catalogs are downloading.
 */
package com.zenmeren.cointeractiveviewer.activities.library;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.util.ArrayList;

public interface ILibraryCatalogListListener
{
	/**
	 * Returns the catalogs the host currently reports as downloading.
	 */
	public ArrayList<LibraryCatalog> getCatalogsDownloading();
	
	public void processLibraryOpenUrl(String openUrl);
	
	public void openLibraryCatalog(LibraryCatalog catalog);
	public void downloadLibraryCatalog(LibraryCatalog catalog);
	public void archiveLibraryCatalog(LibraryCatalog catalog);
	public void buyLibraryCatalog(LibraryCatalog catalog);
	public void updateLibraryCatalog(LibraryCatalog catalog);
	public void showAdditionalOptions(LibraryCatalog catalog);
	
	public void cancelDownloadLibraryCatalog(LibraryCatalog catalog);
	
	/**
	 * Outcome notices for a catalog download, kept separate from the user-requested actions above.
	 */
	public void catalogFinishedDownload(LibraryCatalog catalog);
	public void catalogErrorDownload(LibraryCatalog catalog);
	public void catalogStoppedDownload(LibraryCatalog catalog);
}
