/*
 * registerForDeviceCommands subscribes two local receivers, one for sync server commands and one
 * for the download service's broadcasts. unregisterForDeviceCommands must be called to drop them
 * again. Each command is resolved to a catalog, checked for remote control and passed to the
 * listener by its command name. A download command also records the catalog by id, so that when
 * the service reports a successful finish, catalogDownloaded is called once and the record is
 * dropped. Without a listener given, the default listener acts on the activity.
 */
package com.zenmeren.cointeractiveviewer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.commons.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * While registered, turns the device commands of the sync server into listener calls on the UI
 * thread. Commands act only on catalogs that allow remote control.
 */
public class DeviceCommandActivityBroadcastReceiverHelper {

	private final Activity activity;
	private final IDeviceCommandActivityBroadcastReceiverListener listener;
	/** Catalogs whose download a command asked for, by catalog id. */
	private final Map<String, LibraryCatalog> requestedDownloads = new HashMap<String, LibraryCatalog>();

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleCommand(intent);
		}
	};

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only finish broadcasts are handled; other types leave the record in place, so the
			// later finish still finds it.
			if (LibraryCatalogDownloaderService.LOCAL_BROADCAST_TYPE_FINISH.equals(intent.getStringExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_TYPE))) {
				// remove drops the record even when the download failed. A download that no
				// command asked for gives null.
				LibraryCatalog catalog = requestedDownloads.remove(intent.getStringExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_EXTRA_CATALOG_ID));
				// getBooleanExtra defaults to false, so a finish broadcast without a result counts
				// as a failure.
				if (catalog != null && intent.getBooleanExtra(LibraryCatalogDownloaderService.LOCAL_BROADCAST_EXTRA_RESULT, false)) {
					listener.catalogDownloaded(catalog);
				}
			}
		}
	};

	public DeviceCommandActivityBroadcastReceiverHelper(Activity activity) {
		this(activity, new DefaultDeviceCommandActivityBroadcastReceiverListener(activity));
	}

	public DeviceCommandActivityBroadcastReceiverHelper(Activity activity, IDeviceCommandActivityBroadcastReceiverListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void registerForDeviceCommands() {
		// LocalBroadcastManager delivers only within this app's process, on the main thread.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.activity);
		manager.registerReceiver(this.commandReceiver, new IntentFilter(COInteractiveSyncServer.ACTION_DEVICE_COMMAND));
		manager.registerReceiver(this.downloadReceiver, new IntentFilter(LibraryCatalogDownloaderService.LOCAL_BROADCAST_FILTER_NAME));
	}

	public void unregisterForDeviceCommands() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.activity);
		manager.unregisterReceiver(this.commandReceiver);
		manager.unregisterReceiver(this.downloadReceiver);
	}

	private void handleCommand(Intent intent) {
		String command = intent.getStringExtra(COInteractiveSyncServer.EXTRA_COMMAND);
		LibraryCatalog catalog = findCatalog(intent.getStringExtra(COInteractiveSyncServer.EXTRA_LIBRARY_ID), intent.getStringExtra(COInteractiveSyncServer.EXTRA_CATALOG_ID));
		// A missing catalog and a catalog that refuses remote control are logged and dropped. An
		// unknown command with a valid catalog matches no branch and is dropped without a log.
		if (catalog == null || !catalog.isEnableRemoteControl()) {
			LogUtils.d("Device command ignored: " + command);
		} else if (COInteractiveSyncServer.COMMAND_OPEN_CATALOG.equals(command)) {
			this.listener.openCatalog(catalog);
		} else if (COInteractiveSyncServer.COMMAND_OPEN_CATALOG_PAGE.equals(command)) {
			// A missing page extra gives page 0.
			this.listener.openCatalogPage(catalog, intent.getIntExtra(COInteractiveSyncServer.EXTRA_PAGE, 0));
		} else if (COInteractiveSyncServer.COMMAND_DOWNLOAD_CATALOG.equals(command)) {
			// Recorded before the listener call. A second request for the same id overwrites the
			// first, so one finish is reported once.
			this.requestedDownloads.put(catalog.getCatalogId(), catalog);
			this.listener.downloadCatalog(catalog);
		} else if (COInteractiveSyncServer.COMMAND_DELETE_CATALOG.equals(command)) {
			this.listener.catalogDeleted(catalog);
		}
	}

	/**
	 * Looks in the screen's library first, then in the application's own library, then in the
	 * libraries list. A null libraryId matches any library.
	 */
	private LibraryCatalog findCatalog(String libraryId, String catalogId) {
		// Without a catalog id nothing can match.
		if (catalogId == null) {
			return null;
		}
		LibraryCatalog catalog = null;
		// Only action bar screens name a current library.
		if (this.activity instanceof ActionBarBaseActivity) {
			catalog = catalogIn(((ActionBarBaseActivity) this.activity).getCurrentLibrary(), libraryId, catalogId);
		}
		if (catalog == null) {
			try {
				// A failure while reading the application's library is logged, and the search goes
				// on to the libraries list.
				catalog = catalogIn(LibraryLoadInfo.createFromApplicationExtras(this.activity).getCachedLibrary(), libraryId, catalogId);
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
		if (catalog == null) {
			// The first library holding the id wins; with a null libraryId that can be any
			// library.
			for (Library library : COInteractiveViewerApplication.getInstance().getLibraries()) {
				catalog = catalogIn(library, libraryId, catalogId);
				if (catalog != null) {
					break;
				}
			}
		}
		return catalog;
	}

	private static LibraryCatalog catalogIn(Library library, String libraryId, String catalogId) {
		// A library is skipped when a libraryId is given and differs from its id; a null libraryId
		// skips none.
		if (library == null || (libraryId != null && !libraryId.equals(library.getLibraryId()))) {
			return null;
		}
		return library.getCatalogWithId(catalogId);
	}
}
