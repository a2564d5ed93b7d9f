/*
 * Checks whether the library behind one interactive catalog has a newer version and, if that
 * catalog is outdated, asks the user whether to update it. startCheck hands the current library to
 * the library's own downloader and registers the inner listener, which then drives everything
 * else. When a download finishes, fails, or finds no new info, checkLibraryCatalogUpdate looks up
 * this catalog by id and posts a confirmation dialog through the handler. Confirming calls back
 * into the outer listener to start the catalog download. A separate callback posts a one-time
 * prompt to open the app install link when the library needs a newer app.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.downloader.catalog.BaseLibraryCatalogDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.commons.i18n.I18nUtils;

public class SingleAppCatalogUpdateManager {

	/**
	 * Outer callback that is told about new library versions and is asked to start the catalog
	 * download when the user confirms.
	 */
	private ISingleAppCatalogUpdateManager listener;
	private Activity activity;
	private Handler handler;
	private InteractiveCatalog interactiveCatalog;
	private BaseLibraryCatalogDownloader libraryCatalogDownloader;
	/**
	 * Assigned only in startCheck, and read later by the error and no-new-info callbacks, so
	 * startCheck must run before any of those callbacks fire.
	 */
	private BaseLibraryDownloader libraryDownloader;
	
	public SingleAppCatalogUpdateManager(InteractiveCatalog interactiveCatalog, ISingleAppCatalogUpdateManager listener, Activity activity, Handler handler)
	{
		this.interactiveCatalog = interactiveCatalog;
		this.listener = listener;
		this.activity = activity;
		this.handler = handler;
	}
	
	public void startCheck()
	{
		//Comprobamos si hay version nueva de la library
		libraryDownloader = interactiveCatalog.getLibraryCatalog().getLibrary().getLibraryLoadInfo().getLibraryDownloader();
		
		// The current library is stored as the old one so the error and no-new-info paths can read
		// it back and still check the existing catalog.
		libraryDownloader.setLibraryOld(interactiveCatalog.getLibraryCatalog().getLibrary());

		// The listener is registered before startDownload is called, so the callbacks go to this
		// manager from the download's first event.
		libraryDownloader.setDownloaderListener(new LibraryDownloaderListener());

		libraryDownloader.startDownload(handler);		
	}
	
	public void checkLibraryCatalogUpdate(Library library)
	{
		// If the library has no catalog with this id, lc is null and no dialog is shown; an
		// up-to-date catalog likewise shows nothing.
		LibraryCatalog lc = library.getCatalogWithId(interactiveCatalog.getCatalogId());
		
		if(lc != null && !lc.isUpToDate())
		{
			// The dialog is built and shown inside a Runnable posted to the handler, not on the
			// thread that reported the download result.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle(I18nUtils.getTranslatedResource(R.string.info));
					dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_HAY_UNA_ACTUALIZACION_DISPONIBLE_DESEAS_ACTUALIZAR));
					// A null listener on Cancel just closes the dialog without starting any
					// download.
					dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
					dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(activity, I18nUtils.getTranslatedResource(R.string.TR_INICIANDO_ACTUALIZACION), Toast.LENGTH_LONG).show();
							listener.startCatalogDownload();
						}
					});
					dialog.show();
				}
			});
		}
	}
	
	class LibraryDownloaderListener implements ILibraryDownloaderListener
	{

		@Override
		public void libraryDownloadStarted(int numItemsToDownload) {
			
		}

		@Override
		public void libraryDownloadProgressStarted(long totalDownloadedSize) {
			
		}

		@Override
		public void libraryDownloadProgressChanged(long currentDownloadedSize, long totalDownloadedSize) {
			
		}

		@Override
		public void libraryDownloadProcessChanged(int numItemsDownloaded) {
			
		}

		@Override
		public void libraryDownloadFinished(Library library) {
			// The new library is marked as completely downloaded before its catalog is checked, so
			// the check sees the finished state.
			library.setIsCompletelyDownloaded(true);
			checkLibraryCatalogUpdate(library);
		}

		@Override
		public void libraryDownloadError(String errorMessage) {
			// On a download error, the check falls back to the library given in startCheck, so an
			// already outdated catalog can still prompt.
			checkLibraryCatalogUpdate(libraryDownloader.getLibraryOld());
		}

		@Override
		public void libraryDownloadStopped() {
			
		}

		@Override
		public void libraryErrorRetrievingNewInfo() {
			
		}

		@Override
		public void libraryNoNewInfoFound() {
			checkLibraryCatalogUpdate(libraryDownloader.getLibraryOld());
		}

		@Override
		public void libraryNewInfoFound(Library newLibrary) {
			// The outer listener hears about the new version before the resource download for it
			// begins.
			listener.newLibraryVersionFound(newLibrary);
			//Descargamos los recursos de la library
			libraryDownloader.startDownloadLibraryResources(newLibrary);
		}

		@Override
		public void libraryAppUpdateNeeded(final Library library) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// The prompt is skipped when updateAsked is already true;
					// markUpdateAskedIfCachedInfo runs before the dialog is built, whichever
					// button is pressed later.
					if(!library.updateAsked())
					{
						library.markUpdateAskedIfCachedInfo();
						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
						dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
						dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_LIBRARY));
						dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
						dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The install URL is opened with ACTION_VIEW, so whichever app
								// handles that link takes over.
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(library.getInstallUrlAppVersion()));
				                activity.startActivity(i);
							}
						});
						dialog.show();						
					}
				}
			});
		}
		
	}
}
