/*
 * Implemented by screens, with DefaultDeviceCommandActivityBroadcastReceiverListener as the
 * default; DeviceCommandActivityBroadcastReceiverHelper calls one method for each command it
 * accepts.
 */
package com.zenmeren.cointeractiveviewer.activities;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

/**
 * What a screen does with the device commands the sync server receives. Calls come on the UI thread.
 */
public interface IDeviceCommandActivityBroadcastReceiverListener {

	void openCatalog(LibraryCatalog catalog);

	void openCatalogPage(LibraryCatalog catalog, int numPage);

	void downloadCatalog(LibraryCatalog catalog);

	void catalogDeleted(LibraryCatalog catalog);

	/**
	 * A download that a device command asked for has finished successfully.
	 */
	void catalogDownloaded(LibraryCatalog catalog);
}
