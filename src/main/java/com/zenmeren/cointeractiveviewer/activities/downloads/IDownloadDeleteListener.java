/*
 * A one-method callback through which a downloads list hands the catalog to delete to its owner.
 */
package com.zenmeren.cointeractiveviewer.activities.downloads;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

/**
 * Told when the user asks to delete a downloaded catalog.
 */
public interface IDownloadDeleteListener {

	public void onDownloadDeleted(LibraryCatalog catalog);

}
