/*
 * Covers the downloads screen end to end. After the magazine catalog is downloaded from the
 * content server, DownloadsListActivity is launched with the library load info as an extra and
 * must list it as the single grid item. Tapping the item must start CatalogViewerActivity for that
 * catalog id. The item's delete button shows a confirmation dialog, and its positive button
 * removes the item from the grid and the catalog's files from disk. The content server is stopped
 * after each test.
 */
package com.zenmeren.cointeractiveviewer.activities.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.downloader.TestDownloads;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsListActivityTest {

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	@Test
	public void listsTheDownloadedCatalogOpensItOnTapAndDeletesIt() throws Exception {
		TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(COInteractiveViewerApplication.getInstance());
		TestDownloads.install(info);
		// A successful download is required; it produces the single grid item counted below.
		assertTrue(TestDownloads.downloadCatalog(info, "magazine").endsWith("true"));

		Intent intent = new Intent(COInteractiveViewerApplication.getInstance(), DownloadsListActivity.class).putExtra(DownloadsListActivity.EXTRA_LIBRARY_LOAD_INFO, info);
		DownloadsListActivity activity = Robolectric.buildActivity(DownloadsListActivity.class, intent).setup().get();
		GridView grid = activity.findViewById(R.id.project_list_gridview);
		assertEquals(1, grid.getAdapter().getCount());

		// No view is passed, only position 0; the started activity is read from the shadow and
		// never run.
		grid.performItemClick(null, 0, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(CatalogViewerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("magazine", opened.getStringExtra("EXTRA_LIBRARY_CATALOG_ID"));

		// Builds a fresh item view from the adapter to reach its delete button, since no layout
		// pass has created child views.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_download_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the deletion's follow-up work runs before the count and the
		// file are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(0, grid.getAdapter().getCount());
		// The catalog's infocatalog.xml must be gone from its folder after the delete.
		assertFalse(new File(info.getCachedLibrary().getLocalCatalogsDir(), "magazine/infocatalog.xml").exists());
	}
}
