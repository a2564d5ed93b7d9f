/*
 * Every command acts through the activity given at construction. Opening a catalog that is not
 * downloaded yet goes to downloadCatalog instead. downloadCatalog registers the download with
 * DownloadCatalogStatusManager and starts LibraryCatalogDownloaderService with the library's load
 * info and the catalog id. A downloaded catalog opens through the intent from LibraryOpenUtils,
 * with the start page as an extra. Both finish flags are off until a screen sets them.
 */
package com.zenmeren.cointeractiveviewer.activities;

import android.app.Activity;
import android.content.Intent;

import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;

/**
 * Device commands carried out from any screen: a catalog not downloaded yet is downloaded instead of
 * opened; a deleted catalog is archived. Screens showing a catalog may finish first.
 */
public class DefaultDeviceCommandActivityBroadcastReceiverListener implements IDeviceCommandActivityBroadcastReceiverListener {

	private final Activity activity;
	private boolean finishCurrentActivityBeforeDeletingCatalog = false;
	private boolean finishCurrentActivityBeforeOpeningCatalog = false;

	public DefaultDeviceCommandActivityBroadcastReceiverListener(Activity activity) {
		this.activity = activity;
	}

	protected Activity getActivity() {
		return this.activity;
	}

	public void setFinishCurrentActivityBeforeDeletingCatalog(boolean finish) {
		this.finishCurrentActivityBeforeDeletingCatalog = finish;
	}

	public void setFinishCurrentActivityBeforeOpeningCatalog(boolean finish) {
		this.finishCurrentActivityBeforeOpeningCatalog = finish;
	}

	@Override
	public void openCatalog(LibraryCatalog catalog) {
		// A plain open passes page 0 as the start page.
		open(catalog, 0);
	}

	@Override
	public void openCatalogPage(LibraryCatalog catalog, int numPage) {
		open(catalog, numPage);
	}

	/**
	 * Folders open nothing.
	 */
	private void open(LibraryCatalog catalog, int numPage) {
		// A catalog not on the device yet is downloaded instead of opened, and the page asked for
		// is dropped.
		if (!catalog.isDownloaded()) {
			downloadCatalog(catalog);
			return;
		}
		Intent intent = LibraryOpenUtils.getOpenCatalogIntent(this.activity, catalog);
		if (intent != null) {
			intent.putExtra("EXTRA_START_PAGE_NUMBER", numPage);
			if (this.finishCurrentActivityBeforeOpeningCatalog) {
				this.activity.finish();
			}
			this.activity.startActivity(intent);
		}
	}

	@Override
	public void downloadCatalog(LibraryCatalog catalog) {
		// Registered first; the service then gets what it needs to find the catalog again, the
		// library load info and the catalog id.
		DownloadCatalogStatusManager.getInstance().addDownload(catalog);
		Intent intentService = new Intent(this.activity, LibraryCatalogDownloaderService.class);
		intentService.putExtra(LibraryCatalogDownloaderService.EXTRA_LIBRARY_LOAD_INFO, catalog.getLibrary().getLibraryLoadInfo());
		intentService.putExtra(LibraryCatalogDownloaderService.EXTRA_CATALOG_ID, catalog.getCatalogId());
		this.activity.startService(intentService);
	}

	@Override
	public void catalogDeleted(LibraryCatalog catalog) {
		// The screen finishes only when the flag is set; the catalog is archived either way.
		if (this.finishCurrentActivityBeforeDeletingCatalog) {
			this.activity.finish();
		}
		catalog.archive();
	}

	/**
	 * Nothing to refresh on a screen that lists no catalogs.
	 */
	@Override
	public void catalogDownloaded(LibraryCatalog catalog) {
	}
}
