/*
 * A pair of callbacks for a single-app catalog update: one hands over the newer Library that was
 * found, the other starts downloading the catalog.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.updater;

import com.zenmeren.cointeractiveviewer.model.library.Library;

/**
 * Told by SingleAppCatalogUpdateManager about a newer library (on a downloader thread) and when
 * the user accepts to update the catalog (on the UI thread).
 */
public interface ISingleAppCatalogUpdateManager {

	public void newLibraryVersionFound(Library newLibrary);

	public void startCatalogDownload();

}
