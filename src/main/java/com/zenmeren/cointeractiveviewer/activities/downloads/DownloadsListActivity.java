/*
 * Lists the downloaded catalogs of one library in a grid and opens a catalog when it is tapped.
 * The library comes from a LibraryLoadInfo extra in onCreate. The list is rebuilt by refreshData
 * on every resume and after each deletion. Deleting a download archives the catalog and then
 * reloads the grid.
 */
package com.zenmeren.cointeractiveviewer.activities.downloads;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.downloads.adapter.DownloadsListAdapter;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;

public class DownloadsListActivity extends ActionBarBaseActivity implements IDownloadDeleteListener {

	/**
	 * Intent extra key for the LibraryLoadInfo parcel that onCreate reads.
	 */
	public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";
	private ViewGroup m_vgRoot;
	private GridView m_gvDescargas;
	private Library m_Library;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_list);
		setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_DESCARGAS));
		m_gvDescargas = findViewById(R.id.project_list_gridview);
		m_gvDescargas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aParent, View aView,	int aPosition, long aId) {
				// The adapter is only set in refreshData during onResume, so this guards against a
				// tap before it exists; a null item is ignored too.
				ListAdapter lAdapter = m_gvDescargas.getAdapter();
				if (lAdapter != null) {
					LibraryCatalog lLibCatalog = (LibraryCatalog) lAdapter.getItem(aPosition);
					if (lLibCatalog != null) {
						LibraryOpenUtils.openCatalog(DownloadsListActivity.this, lLibCatalog);
					}
				}
			}
		});
		m_vgRoot = findViewById(R.id.project_list_root);
		setUpButton(true);
		// Precondition: the launching intent must carry this extra, because getCachedLibrary is
		// called on it without a null check.
		LibraryLoadInfo lLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);
		m_Library = lLoadInfo.getCachedLibrary();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshData();
		m_vgRoot.setBackgroundColor(getThemeListCatalogsBackgroundColor());
		COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen("DOWNLOADED_PUBLICATIONS");
	}
	
	private void refreshData() {
		// The adapter is created and its delete listener set only on the first refresh; later
		// refreshes reuse it.
		DownloadsListAdapter lAdapter = (DownloadsListAdapter) m_gvDescargas.getAdapter();
		if (lAdapter == null) {
			lAdapter = new DownloadsListAdapter(this, m_Library);
			m_gvDescargas.setAdapter(lAdapter);
			lAdapter.setListener(this);
		}
		// The adapter is repopulated before notifyDataSetChanged, so the grid redraws from the new
		// contents.
		lAdapter.populateAdapter();
		lAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadDeleted(LibraryCatalog aLibCatalog) {
		// The catalog is archived first, so the following refresh reloads a list that reflects the
		// deletion.
		aLibCatalog.archive();
		refreshData();
	}
	
	/* 	Implementación de Activity
	 *  ================================================
	 */
	
	@Override
	public Library getCurrentLibrary() {
		return m_Library;
	}

}
