/*
 * Turns a library catalog into an Android intent and launches it. Interactive catalogs open in the
 * app's own viewer, with the library load info and the catalog id as extras. PDF, video and other
 * file catalogs hand the catalog's local file to an external ACTION_VIEW handler. Folder types and
 * any type not listed yield null, and openCatalog then does nothing.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.commons.utils.FileUtils;

import java.io.File;

public class LibraryOpenUtils {

    /**
     * Launches only when an intent was built, so folders and unhandled catalog types are a silent
     * no-op.
     */
    public static void openCatalog(Context context, LibraryCatalog libraryCatalog) {
        Intent intent = getOpenCatalogIntent(context, libraryCatalog);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static Intent getOpenCatalogIntent(Context context, LibraryCatalog cat) {
        Intent newIntent = new Intent(context, CatalogViewerActivity.class);
        newIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", cat.getLibrary().getLibraryLoadInfo());
        newIntent.putExtra("EXTRA_LIBRARY_CATALOG_ID", cat.getCatalogId());

        // The viewer intent is rebuilt here with the same extras as above, so interactive catalogs
        // end up with the same intent either way.
        if (cat.getCatalogType().equals(CatalogType.INTERACTIVE) || cat.getCatalogType().equals(CatalogType.INTERACTIVE_PACKAGE)) {

            newIntent = new Intent(context, CatalogViewerActivity.class);
            newIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", cat.getLibrary().getLibraryLoadInfo());
            newIntent.putExtra("EXTRA_LIBRARY_CATALOG_ID", cat.getCatalogId());

        } else if (cat.getCatalogType().equals(CatalogType.PDF)) {

            File file = cat.getLocalFile();
            newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        } else if (cat.getCatalogType().equals(CatalogType.VIDEO)) {

            File file = cat.getLocalFile();
            newIntent = new Intent(Intent.ACTION_VIEW);
            // No MIME type is set for video, so the system picks a handler from the file URI
            // alone.
            newIntent.setData(Uri.fromFile(file));
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        } else if (cat.getCatalogType().equals(CatalogType.FOLDER) || cat.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {

            //Folders are not opened
            newIntent = null;

        } else if (cat.getCatalogType().equals(CatalogType.OTHER)) {

            File file = cat.getLocalFile();
            // MimeTypeMap returns null for an extension it does not know, and the intent then
            // carries the URI with no type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtension(file));
            newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setDataAndType(Uri.fromFile(file), mimeType);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        } else {
            return null;
        }

        return newIntent;
    }

}
