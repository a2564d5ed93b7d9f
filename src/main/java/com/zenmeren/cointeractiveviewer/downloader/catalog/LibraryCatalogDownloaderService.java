/*
 * Runs catalog downloads requested by intents and reports their progress through notifications and
 * local broadcasts. onHandleIntent finds the catalog in the LibraryLoadInfo extra and creates a
 * LibraryCatalogDownloaderServiceHandler for it, keyed by catalog id. It posts that handler to the
 * main-thread Handler. The handler picks the downloader, listens to it and turns each callback
 * into a notification update and an intent on LOCAL_BROADCAST_FILTER_NAME. Bound clients reach the
 * service through LocalBinder and can stop a download or drop its notification by catalog.
 */
package com.zenmeren.cointeractiveviewer.downloader.catalog;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.SizeUtils;

import java.util.Date;
import java.util.HashMap;

public class LibraryCatalogDownloaderService extends IntentService {
	public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";
	public static final String EXTRA_CATALOG_VIEWER_EXTRAS = "EXTRA_CATALOG_VIEWER_EXTRAS";
	public static final String EXTRA_CATALOG_ID = "EXTRA_CATALOG_ID";
	public static final String LOCAL_BROADCAST_FILTER_NAME = "LibraryCatalogDownloaderService";
	public static final String LOCAL_BROADCAST_TYPE = "LOCAL_BROADCAST_TYPE";
	public static final String LOCAL_BROADCAST_TYPE_FINISH = "LOCAL_BROADCAST_TYPE_FINISH";
	public static final String LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED = "LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED";
	public static final String LOCAL_BROADCAST_TYPE_PROGESS_STARTED = "LOCAL_BROADCAST_TYPE_PROGESS_STARTED";
	public static final String LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE = "LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE";
	public static final String LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE = "LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE";
	public static final String LOCAL_BROADCAST_EXTRA_TOTAL_SIZE = "LOCAL_BROADCAST_EXTRA_TOTAL_SIZE";
	public static final String LOCAL_BROADCAST_EXTRA_CATALOG_ID = "LOCAL_BROADCAST_EXTRA_CATALOG_ID";
	public static final String LOCAL_BROADCAST_EXTRA_RESULT = "LOCAL_BROADCAST_EXTRA_RESULT";
	
	/**
	 * Built in the constructor, so it posts to the thread that creates the service, which is the
	 * main thread. onHandleIntent runs on the IntentService worker thread and passes each download
	 * to this handler.
	 */
	private Handler handler;
	/**
	 * Returned by onBind, so in-process clients can reach this instance and call
	 * stopDownloadForCatalog or removeNotificationForCatalog.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	//Descargas que se están llevando a cabo actualmente
	private HashMap<String,LibraryCatalogDownloaderServiceHandler> handlersCatalog;
	
	/**
	 * The map is keyed by catalog id, so a second request for the same catalog replaces the
	 * earlier entry. Stop calls then reach only the newest handler.
	 */
	public LibraryCatalogDownloaderService() {
		super("RemoteLibraryCatalogDownloaderService");
		handler = new Handler();
		handlersCatalog = new HashMap<String, LibraryCatalogDownloaderServiceHandler>();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle intentExtras = intent.getExtras();
		// The intent must carry a LibraryLoadInfo under EXTRA_LIBRARY_LOAD_INFO and the catalog id
		// under EXTRA_CATALOG_ID. If there is no cached library or no matching catalog, nothing
		// starts and no broadcast is sent.
		LibraryLoadInfo libraryLoadInfo = intentExtras.getParcelable(LibraryCatalogDownloaderService.EXTRA_LIBRARY_LOAD_INFO);
		Library library = libraryLoadInfo.getCachedLibrary();
		if (library != null) {
			LibraryCatalog catalog = library.getCatalogWithId(intentExtras.getString(LibraryCatalogDownloaderService.EXTRA_CATALOG_ID));
			if (catalog == null) return;
			final LibraryCatalogDownloaderServiceHandler handlerCatalog = new LibraryCatalogDownloaderServiceHandler(libraryLoadInfo,catalog);
			handlersCatalog.put(catalog.getCatalogId(), handlerCatalog);
			// The download starts from the posted Runnable, so onHandleIntent returns at once and
			// the worker thread does not wait for the download.
			handler.post(handlerCatalog);       
			LogUtils.d("Número de elementos en el hash: " + handlersCatalog.size());
		}
	}

	/**
	 * Does nothing when no handler is registered for the catalog's id.
	 */
	public void stopDownloadForCatalog(LibraryCatalog catalog) {
		LibraryCatalogDownloaderServiceHandler handlerCatalog = handlersCatalog.get(catalog.getCatalogId());
		if (handlerCatalog != null) {
			handlerCatalog.stopDownload();
		}
	}
	
	public void removeNotificationForCatalog(LibraryCatalog catalog) {
		LibraryCatalogDownloaderServiceHandler handlerCatalog = handlersCatalog.get(catalog.getCatalogId());
		if (handlerCatalog != null) {
			handlerCatalog.removeNotification();
		}
	}
	
	public class LocalBinder extends Binder {
		public LibraryCatalogDownloaderService getService() {
			return LibraryCatalogDownloaderService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	
	/**
	 * One per requested catalog. It starts the downloader, acts as its listener, and tags every
	 * broadcast it sends with the catalog id.
	 */
	class LibraryCatalogDownloaderServiceHandler implements Runnable,ILibraryCatalogDownloaderListener {
		/**
		 * m_iLastProgress holds the last percentage shown. m_lNotificationID stays at 100100
		 * unless run replaces it, and every notify and cancel for this download uses that id.
		 */
		private int m_iLastProgress = 0, m_lNotificationID = 100100;
		private NotificationManager m_notiManager;
		private NotificationCompat.Builder m_Builder;
		private LibraryCatalog catalog;
		private LibraryLoadInfo libraryLoadInfo;
		private BaseLibraryCatalogDownloader catalogDownloader;
		private boolean showNotifications;
		
		public LibraryCatalogDownloaderServiceHandler(LibraryLoadInfo libraryLoadInfo, LibraryCatalog catalog) {
			this.libraryLoadInfo = libraryLoadInfo;
			this.catalog = catalog;
		}
	
		@Override
		public void run() {			
			// The network is checked before the downloader is chosen, so with no connection even a
			// local catalog is not processed. Only a toast appears and no FINISH broadcast is
			// sent.
			if (NetworkUtils.isNetworkAvailable(LibraryCatalogDownloaderService.this)) {
				catalogDownloader = libraryLoadInfo.getCatalogDownloaderForCatalog(catalog);
				
				// Only RemoteLibraryCatalogDownloader instances get a notification. For other
				// downloaders m_notiManager and m_Builder stay null and progress goes out through
				// broadcasts alone.
				showNotifications = catalogDownloader instanceof RemoteLibraryCatalogDownloader;
				if (showNotifications) {
					m_notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The id is the hash of the current Date, so downloads started in different
					// milliseconds normally get separate notifications. processFinished also uses
					// it as the PendingIntent request code.
					m_lNotificationID = new Date().hashCode();
					m_Builder = new NotificationCompat.Builder(LibraryCatalogDownloaderService.this);
					m_Builder.setSmallIcon(R.drawable.ic_download);
					m_Builder.setContentTitle(catalog.getTitle())
					.setContentText(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION_DEL_CATALOGO));
					m_notiManager.notify(m_lNotificationID, m_Builder.build());
				}
				
				startDownload();
			} else {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), I18nUtils.getTranslatedResource(R.string.TR_NECESARIO_CONEXION_INTERNET),Toast.LENGTH_LONG).show();
						//MOSTRAR MENSAJE ERROR DE INTERNET
					}
				});			
			}
			
		}
		
		private void startDownload() {
			// The percentage is reset so a new download broadcasts from its first rise. The
			// listener is set before startDownload so the downloader's first callbacks reach this
			// handler.
			m_iLastProgress = 0;
			catalogDownloader.setDownloadListener(this);
			catalogDownloader.startDownload();
		}
		
		@Override
		public void catalogDownloadStarted(LibraryCatalog catalog, int numItemsToDownload) {

		}

		@Override
		public void catalogDownloadProcessChanged(LibraryCatalog catalog,
				int numItemsDownloaded) {

		}

		@Override
		public void catalogDownloadFinished(LibraryCatalog catalog) {
			processFinished(true);
		}

		/**
		 * Stopped and checksum errors are handled like any other error: the status manager records
		 * the catalog as failed and FINISH is broadcast with result false.
		 */
		@Override
		public void catalogDownloadError(LibraryCatalog catalog, String message) {
			processFinished(false);
		}

		@Override
		public void catalogDownloadStopped(LibraryCatalog catalog) {
			processFinished(false);

		}

		@Override
		public void catalogDownloadChecksumError(LibraryCatalog catalog) {
			processFinished(false);
		}

		@Override
		public void catalogDownloadProgressCalculatingSize(LibraryCatalog catalog) {
			// Lets receivers show a waiting state before the total size is known. The intent
			// carries only the type and the catalog id.
			Intent intent = new Intent(LOCAL_BROADCAST_FILTER_NAME);
			intent.putExtra(LOCAL_BROADCAST_TYPE, LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE);
			intent.putExtra(LOCAL_BROADCAST_EXTRA_CATALOG_ID, catalog.getCatalogId());
			LocalBroadcastManager.getInstance(LibraryCatalogDownloaderService.this).sendBroadcast(intent);		
		}

		@Override
		public void catalogDownloadProgressStarted(LibraryCatalog catalog,
				long totalSize) {
			Intent intent = new Intent(LOCAL_BROADCAST_FILTER_NAME);
			intent.putExtra(LOCAL_BROADCAST_TYPE,LOCAL_BROADCAST_TYPE_PROGESS_STARTED);
			intent.putExtra(LOCAL_BROADCAST_EXTRA_CATALOG_ID,catalog.getCatalogId());
			intent.putExtra(LOCAL_BROADCAST_EXTRA_TOTAL_SIZE,totalSize);
			LocalBroadcastManager.getInstance(LibraryCatalogDownloaderService.this).sendBroadcast(intent);
		}

		@Override
		public void catalogDownloadProgressChanged(LibraryCatalog catalog,
				long downloadedSize, long totalSize) {

			// The percentage is rounded to an int; for example, 512 of 2048 bytes gives
			// round(25.0) = 25. Updates are sent only when it rises above m_iLastProgress.
			int iProgress = Math.round(100*(float)downloadedSize/totalSize);
			
			if (iProgress > m_iLastProgress) {
				
				if (showNotifications) {
					// The notification bar takes the byte counts, cast to int, as its maximum and
					// current values.
					m_Builder.setProgress((int)totalSize, (int)downloadedSize, false);
					m_Builder.setContentText(String.format("%s %s/%s",I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION_DEL_CATALOGO),
							SizeUtils.sizeToString(downloadedSize), SizeUtils.sizeToString(totalSize)));
					m_notiManager.notify(m_lNotificationID, m_Builder.build());
					// m_iLastProgress advances only inside this branch, so without notifications
					// every call with a positive percentage is broadcast.
					m_iLastProgress = iProgress;
				}
		        
				Intent intent = new Intent(LOCAL_BROADCAST_FILTER_NAME);
				intent.putExtra(LOCAL_BROADCAST_TYPE,LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED);
				intent.putExtra(LOCAL_BROADCAST_EXTRA_CATALOG_ID,catalog.getCatalogId());
				intent.putExtra(LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE,downloadedSize);
				intent.putExtra(LOCAL_BROADCAST_EXTRA_TOTAL_SIZE,totalSize);
				LocalBroadcastManager.getInstance(LibraryCatalogDownloaderService.this).sendBroadcast(intent);
			}
		}
		
		/**
		 * This is the end point for every outcome. On success the notification becomes a tap
		 * target that opens the catalog, and the catalog is marked downloaded. On failure the
		 * status manager records the error. Both paths then broadcast FINISH with
		 * LOCAL_BROADCAST_EXTRA_RESULT set to success.
		 */
		private void processFinished(boolean success) {
			if (success) {
				//Lanzar
				Intent startViewerIntent = LibraryOpenUtils.getOpenCatalogIntent(LibraryCatalogDownloaderService.this,catalog);
				
				if (showNotifications) {
					// setProgress(0, 0, false) removes the progress bar from the notification.
					m_Builder.setContentText(I18nUtils.getTranslatedResource(R.string.TR_DESCARGA_COMPLETADA)).setProgress(0, 0, false);
			        // CLEAR_TOP and NEW_TASK open the viewer in its own task and clear activities
			        // above it. FLAG_ONE_SHOT limits the PendingIntent to one use, and
			        // setAutoCancel dismisses the notification when it is tapped.
			        startViewerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getActivity(LibraryCatalogDownloaderService.this, m_lNotificationID,  startViewerIntent, PendingIntent.FLAG_ONE_SHOT);
					m_Builder.setAutoCancel(true);
					m_Builder.setContentIntent(pendingIntent);
					m_notiManager.notify(m_lNotificationID, m_Builder.build());
				}
				catalog.setIsDownloaded(true);
			} else {
				DownloadCatalogStatusManager.getInstance().catalogDownloadFinishedWithError(catalog);
				if (showNotifications) {
					m_Builder.setContentText(I18nUtils.getTranslatedResource(R.string.TR_ERROR_DESCARGA)).setProgress(0, 0, false);				
					m_notiManager.notify(m_lNotificationID, m_Builder.build());
				}			
			}			 
			
			Intent intent = new Intent(LOCAL_BROADCAST_FILTER_NAME);
			intent.putExtra(LOCAL_BROADCAST_TYPE,LOCAL_BROADCAST_TYPE_FINISH);
			intent.putExtra(LOCAL_BROADCAST_EXTRA_CATALOG_ID,catalog.getCatalogId());
			intent.putExtra(LOCAL_BROADCAST_EXTRA_RESULT,success);
			LocalBroadcastManager.getInstance(LibraryCatalogDownloaderService.this).sendBroadcast(intent);
			
		}

		/**
		 * Cancels the notification before asking the downloader to stop. catalogDownloader is
		 * still null if run never got past the network check.
		 */
		public void stopDownload() {
			removeNotification();
			if (catalogDownloader != null) {
				catalogDownloader.stopDownload();
			}
		}
		
		public void removeNotification() {
			// m_notiManager is set only when notifications are shown, so for other downloaders
			// this does nothing.
			if (m_notiManager != null) {
				m_notiManager.cancel(m_lNotificationID);
			}
		}
		
		
	}
	

}
