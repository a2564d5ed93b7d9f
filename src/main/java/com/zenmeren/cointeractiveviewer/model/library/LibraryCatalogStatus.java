/*
 * Lists the states only, with no logic attached; deciding which one applies to a catalog is left
 * to the code that uses this enum.
 */
package com.zenmeren.cointeractiveviewer.model.library;

/**
 * State of a catalog as the library screen shows it: purchase, download and update.
 */
public enum LibraryCatalogStatus {
	NOT_BOUGHT, NOT_DOWNLOADED, BOUGHT_AND_NOT_DOWNLOADED, BOUGHT_AND_DOWNLOADING, BOUGHT_AND_DOWNLOADED,
	DOWNLOADED, DOWNLOADING, BOUGHT_AND_DOWNLOAD_PENDING_UPDATE, DOWNLOADED_PENDING_UPDATE
}
