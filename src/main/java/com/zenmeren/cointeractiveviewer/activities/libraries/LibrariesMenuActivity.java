/*
 * Lists the libraries known to the application as plain text rows and opens the one tapped. On
 * every resume the rows are rebuilt from LibrariesInfo into two parallel lists: the load infos
 * kept here and the titles given to a fresh ArrayAdapter. A tapped position therefore indexes both
 * lists. The chosen load info is handed to LibraryMenuActivity as an intent extra.
 */
package com.zenmeren.cointeractiveviewer.activities.libraries;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.settings.SettingsActivity;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication.ICDSResolveApplicationListener;
import com.zenmeren.cointeractiveviewer.model.libraries.LibrariesInfo;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.util.ArrayList;

/**
 * Session main screen in LAUNCH_MODE LIBRARY_MENU: the libraries of LibrariesInfo, by title (or
 * id while none is cached); a tap opens one in LibraryMenuActivity, once the CDS has told where a
 * library known only by its id is. Its menu item opens the settings (sync server, device linking).
 */
public class LibrariesMenuActivity extends ActionBarBaseActivity {

	private ListView librariesList;
	/**
	 * Kept in the same order as the titles given to the list's adapter, so a row position picks
	 * its load info.
	 */
	private final ArrayList<LibraryLoadInfo> librariesLoadInfo = new ArrayList<LibraryLoadInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_libraries_menu);
		setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECAS));
		setUpButton(false);
		COInteractiveViewerApplication.getInstance().manageNotificationInOnCreate(this, getIntent());

		librariesList = findViewById(R.id.libraries_menu_listview);
		TextView emptyView = findViewById(R.id.libraries_menu_empty);
		emptyView.setText(I18nUtils.getTranslatedResource(R.string.TR_NO_HAY_BIBLIOTECAS));
		// The empty view shows in place of the list whenever the adapter has no rows, for example
		// when LibrariesInfo is null.
		librariesList.setEmptyView(emptyView);
		librariesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LibraryLoadInfo libraryLoadInfo = librariesLoadInfo.get(position);
				// Entries that already carry a remote path open at once; the others go through the
				// CDS first.
				if (libraryLoadInfo.getRemotePath() == null) {
					resolveAndOpenLibrary(libraryLoadInfo);
				} else {
					openLibrary(libraryLoadInfo);
				}
			}
		});
	}

	private void openLibrary(LibraryLoadInfo libraryLoadInfo) {
		Intent intent = new Intent(this, LibraryMenuActivity.class);
		// The whole load info travels in the intent, including any remote path and CDS URL just
		// resolved.
		intent.putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, libraryLoadInfo);
		startActivity(intent);
	}

	/**
	 * A library known only by its id at the CDS: the CDS resolves the id to the URL of its library
	 * XML and its CDS, then the library opens.
	 */
	private void resolveAndOpenLibrary(final LibraryLoadInfo libraryLoadInfo) {
		// Both callbacks hide this dialog, so it stays up until one of them runs.
		showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));
		new CDSManager(this).resolveApplication(libraryLoadInfo.getLibraryId(), null, null, new ICDSResolveApplicationListener() {
			@Override
			public void applicationResolved(String applicationId, final String applicationManagerUrl, final String cdsConfigUrl) {
				// The callbacks may arrive off the UI thread, so the view work and the activity
				// start are posted to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgressDialog();
						// Written on the load info itself, so a later tap on this entry opens
						// directly for as long as it stays in the list.
						libraryLoadInfo.setRemotePath(applicationManagerUrl);
						libraryLoadInfo.setCdsBaseUrl(cdsConfigUrl);
						openLibrary(libraryLoadInfo);
					}
				});
			}

			@Override
			public void applicationResolvedWithError(final String errorMessage) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgressDialog();
						showErrorMessage(errorMessage);
					}
				});
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		COInteractiveViewerApplication.getInstance().restartSyncServerIfNeeded();
		refreshLibraries();
	}

	/** Titles are read again on every resume: a library opened meanwhile may now be cached. */
	private void refreshLibraries() {
		// Cleared first so that the load infos and the fresh title list are built in the same pass
		// and stay index-aligned.
		librariesLoadInfo.clear();
		ArrayList<String> titles = new ArrayList<String>();
		LibrariesInfo librariesInfo = COInteractiveViewerApplication.getInstance().getLibrariesInfo();
		if (librariesInfo != null) {
			for (LibraryLoadInfo libraryLoadInfo : librariesInfo.getLibrariesLoadInfo()) {
				Library cachedLibrary = libraryLoadInfo.getCachedLibrary();
				librariesLoadInfo.add(libraryLoadInfo);
				// A library with no cached copy, or whose cached title is empty, is shown by its
				// id; for example, an entry whose cached library has an empty title shows its
				// library id.
				titles.add(cachedLibrary != null && !StringUtils.isEmpty(cachedLibrary.getTitle()) ? cachedLibrary.getTitle() : libraryLoadInfo.getLibraryId());
			}
		}
		// A new adapter is set each time, so the rows always match the rebuilt librariesLoadInfo.
		librariesList.setAdapter(new ArrayAdapter<String>(this, R.layout.item_menu_text, R.id.menu_item_text_title, titles));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_one_item, menu);
		menu.findItem(R.id.action_single).setTitle(I18nUtils.getTranslatedResource(R.string.TR_AJUSTES));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_single) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * No single library is shown on this screen, so the base activity gets null.
	 */
	@Override
	public Library getCurrentLibrary() {
		return null;
	}
}
