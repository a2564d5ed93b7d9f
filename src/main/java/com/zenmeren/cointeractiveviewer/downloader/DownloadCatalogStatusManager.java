/*
 * Process-wide singleton that screens ask whether a catalog is downloading and how far it got.
 * addDownload starts tracking and drops old progress, catalogChangeProgress replaces the latest
 * byte pair, and finishing, failing or archiving remove both entries. Every public method locks
 * the instance, so the download thread and the UI thread can call it at the same time.
 */
package com.zenmeren.cointeractiveviewer.downloader;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.util.HashMap;
import java.util.HashSet;

/**
 * In-memory record, for the life of the process, of the catalogs being downloaded and of their
 * last byte progress. Catalogs are keyed by "libraryId_catalogId", because the download service
 * and the screens hold different instances of the same catalog.
 */
public class DownloadCatalogStatusManager {

	/**
	 * Created lazily, under the class lock, in getInstance.
	 */
	private static DownloadCatalogStatusManager instance;

	/**
	 * Keys of catalogs from addDownload until they end; being in the set is what counts as
	 * downloading.
	 */
	private HashSet<String> downloadingCatalogs = new HashSet<String>();
	/**
	 * Latest {downloaded, total} per key; each report stores a new array instead of changing the
	 * old one.
	 */
	private HashMap<String, long[]> progressByCatalog = new HashMap<String, long[]>();

	public static synchronized DownloadCatalogStatusManager getInstance() {
		if (instance == null) {
			instance = new DownloadCatalogStatusManager();
		}
		return instance;
	}

	public synchronized void addDownload(LibraryCatalog catalog) {
		downloadingCatalogs.add(catalog.getUniqueCatalogId());
		// Without this, progress from an earlier run would show until the first new report.
		progressByCatalog.remove(catalog.getUniqueCatalogId());
	}

	/**
	 * Only stores the progress: a catalog that was never added does not become downloading.
	 */
	public synchronized void catalogChangeProgress(LibraryCatalog catalog, long downloadedSize, long totalSize) {
		progressByCatalog.put(catalog.getUniqueCatalogId(), new long[] { downloadedSize, totalSize });
	}

	public synchronized void catalogFinishedDownload(LibraryCatalog catalog) {
		clear(catalog);
	}

	public synchronized void catalogDownloadFinishedWithError(LibraryCatalog catalog) {
		clear(catalog);
	}

	public synchronized void catalogArchived(LibraryCatalog catalog) {
		clear(catalog);
	}

	/**
	 * Last reported {downloaded, total} bytes of a catalog, or null, so that a screen created
	 * during a download can show where it is.
	 */
	public synchronized long[] getProgress(LibraryCatalog catalog) {
		return progressByCatalog.get(catalog.getUniqueCatalogId());
	}

	public synchronized boolean isCatalogDownloading(LibraryCatalog catalog) {
		return downloadingCatalogs.contains(catalog.getUniqueCatalogId());
	}

	private void clear(LibraryCatalog catalog) {
		downloadingCatalogs.remove(catalog.getUniqueCatalogId());
		progressByCatalog.remove(catalog.getUniqueCatalogId());
	}
}
