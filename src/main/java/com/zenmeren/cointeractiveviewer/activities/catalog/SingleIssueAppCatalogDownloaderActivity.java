/*
 * Downloads and opens the single catalog of a single-issue app. First the library is refreshed
 * through a library downloader, then the library's first direct valid catalog goes to
 * LibraryCatalogDownloaderService, which opens it when done. onCreate reads the LibraryLoadInfo
 * extra and themes the views. onResume either opens an already downloaded catalog or starts the
 * library download. LibraryDownloaderListener callbacks post to the activity's handler and, on
 * success or a recoverable error, call startDownloadingCatalog, which binds and starts the
 * service. The service reports progress and its result through local broadcasts, which the
 * receiver turns into bar updates or opening the catalog. The status field (stopped or
 * downloading) decides which controls are visible.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.downloader.catalog.BaseLibraryCatalogDownloader;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.SizeUtils;

/**
 * Turns off lint's API-level check for the whole class; the one newer call, setBackground, is
 * instead guarded by an SDK_INT test in refreshData.
 */
@SuppressLint("NewApi")
public class SingleIssueAppCatalogDownloaderActivity extends ActionBarBaseActivity {

	/**
	 * Key for the parcelable LibraryLoadInfo the caller must supply; onCreate dereferences it at
	 * once, so launching without it fails there. startDownloadingCatalog reuses the same literal
	 * key for the service intent.
	 */
	public final static String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";
	
	private TextView btnCancel;
	private TextView btnDownload;
	private TextView txtSize;
	private ProgressBar progressBar;
	private ImageView imgApp;
	private ViewGroup root;
	
	/**
	 * Starts as the cached library from libraryLoadInfo, which may be null, and is replaced by
	 * newLibrary when the library download finishes. Every catalog step reads its first direct
	 * valid catalog.
	 */
	private Library library;
	private LibraryLoadInfo libraryLoadInfo;
	/**
	 * Set by startLibraryDownload and cleared by stopDownload.
	 */
	private BaseLibraryDownloader libraryDownloader;
	/**
	 * Created along with the activity, so runnables posted here run on that thread; every listener
	 * callback that touches views goes through it.
	 */
	private Handler handler = new Handler();
	
	private BaseLibraryCatalogDownloader libraryCatalogDownloader;	
	/**
	 * Built once in onCreate; registered in onResume and unregistered in onPause, so service
	 * broadcasts only reach the screen while it is in the foreground.
	 */
	private BroadcastReceiver libraryCatalogDownloaderServiceBroadcastReceiver;
	/**
	 * Null until startDownloadingCatalog first binds; each later catalog download unbinds the old
	 * connection and replaces it.
	 */
	private CatalogDownloadServiceConnection serviceConnection;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_initial_download);
		
		this.hideActionBar();
		
		// Both are read once here. library can be null when nothing is cached, which onResume and
		// the error callbacks check before using it.
		this.libraryLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);
		this.library = this.libraryLoadInfo.getCachedLibrary();
		
		this.root = findViewById(R.id.download_root);
		this.txtSize = findViewById(R.id.download_size);
		this.btnCancel = findViewById(R.id.download_cancel_button);
		this.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SingleIssueAppCatalogDownloaderActivity.this.stopDownload();
			}
		});
		this.btnDownload = findViewById(R.id.download_download_button);
		this.btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SingleIssueAppCatalogDownloaderActivity.this.startLibraryDownload();
			}
		});
		this.progressBar = findViewById(R.id.download_progress);
		this.imgApp = findViewById(R.id.download_image);
		
		// Only creates the receiver; it starts receiving when onResume registers it.
		this.configureDownloadCatalogBroadcastReceiver();
		
		// refreshData themes the views first, then the initial Stopped status makes refreshUI show
		// only the download button.
		this.refreshData();
		this.changeStatus(SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusStopped);
	}
	
	/**
	 * Maps status to visibility: Downloading shows the progress bar, the size text and cancel;
	 * Stopped shows only the download button. INVISIBLE keeps each control's layout space, so
	 * swapping them does not shift the layout.
	 */
	public void refreshUI() {
		this.progressBar.setVisibility(this.status == SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusDownloading? View.VISIBLE: View.INVISIBLE);
		this.txtSize.setVisibility(this.status == SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusDownloading? View.VISIBLE: View.INVISIBLE);
		this.btnDownload.setVisibility(this.status == SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusDownloading? View.INVISIBLE: View.VISIBLE);
		this.btnCancel.setVisibility(this.status != SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusDownloading? View.INVISIBLE: View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.registerDownloadBroadcastReceiver();
		// If the cached library is complete and its first direct valid catalog is already
		// downloaded, the download is skipped and that catalog opens directly. get(0) requires at
		// least one direct valid catalog. finish() does not end this method, so openCatalog and
		// the notification removal still run after it.
		if(this.library != null && this.library.isCompletelyDownloaded() && this.library.getDirectValidCatalogs().get(0).isDownloaded()) {
			this.finish();
			LibraryOpenUtils.openCatalog(this, this.library.getDirectValidCatalogs().get(0));	
			if (this.serviceConnection != null) {
				this.serviceConnection.removeNotification();
			}
		} else if(this.status != SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusDownloading) {
			// A download already in progress is left alone; otherwise every resume, including the
			// first one after onCreate, starts a library download without the user pressing the
			// button.
			this.startLibraryDownload();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// While paused, service broadcasts are not received, so the bar catches up only at the
		// next progress broadcast after resuming.
		this.unregisterDownloadBroadcastReceiver();
	}

	@Override
	protected void onDestroy() {
		// Unbinding releases the connection only; the service was also started with startService,
		// so it keeps running after the activity is destroyed until it stops itself.
		if (this.serviceConnection != null)
			this.serviceConnection.unBind();
		super.onDestroy();
	}

	private void refreshData() {
		// Builds the bar's layered drawable: the background layer is the theme text color at half
		// alpha, and the secondaryProgress and progress layers share one clipped layer in the full
		// text color.
		LayerDrawable progress = (LayerDrawable)getResources().getDrawable(R.drawable.download_progress);
		
		GradientDrawable bgProgress = (GradientDrawable)getResources().getDrawable(R.drawable.download_progress_background);
		bgProgress.setColor(COIUIUtils.colorWithAlpha(this.getThemeSingleIssueDownloaderTextColor(), 0.5f));
		progress.setDrawableByLayerId(android.R.id.background, bgProgress);
		
		GradientDrawable fgProgress = (GradientDrawable)getResources().getDrawable(R.drawable.download_progress_background);
		fgProgress.setColor(this.getThemeSingleIssueDownloaderTextColor());
		// A horizontal ClipDrawable with LEFT gravity reveals its content from the left in
		// proportion to its level, which ProgressBar derives from progress/max; with max 100,
		// progress 42 fills the left 42%.
		ClipDrawable fgClipProgress = new ClipDrawable(fgProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		progress.setDrawableByLayerId(android.R.id.secondaryProgress, fgClipProgress);
		progress.setDrawableByLayerId(android.R.id.progress, fgClipProgress);
		
		this.progressBar.setProgressDrawable(progress);
		
		GradientDrawable bgButton = (GradientDrawable)getResources().getDrawable(R.drawable.bg_round_button);
		bgButton.setColor(this.getThemeSingleIssueDownloaderButtonsColor());
		
		GradientDrawable bgActionButtons = (GradientDrawable)getResources().getDrawable(R.drawable.bg_round_button);
		bgActionButtons.setColor(this.getThemeSingleIssueDownloaderButtonsColor());
		
		// setBackground exists from API 16 (JELLY_BEAN); older versions fall back to the
		// deprecated setBackgroundDrawable with the same drawables.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.progressBar.setBackground(bgButton);
			// Both action buttons share the single bgActionButtons instance, so a later color
			// change on it affects both.
			this.btnCancel.setBackground(bgActionButtons);
			this.btnDownload.setBackground(bgActionButtons);
		} else {
			this.progressBar.setBackgroundDrawable(bgButton);
			this.btnCancel.setBackgroundDrawable(bgActionButtons);
			this.btnDownload.setBackgroundDrawable(bgActionButtons);
		}
		
		this.root.setBackgroundColor(this.getThemeSingleIssueDownloaderBackgroundColor());
		this.btnCancel.setTextColor(this.getThemeSingleIssueDownloaderTextColor());
		this.txtSize.setTextColor(this.getThemeSingleIssueDownloaderTextColor());
		this.imgApp.setImageResource(COInteractiveViewerApplication.getInstance().getSingleIssueAppDownloadIcon());
		this.txtSize.setText("");
		this.btnCancel.setText(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR));
		this.btnDownload.setText(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_DESCARGAR));
		
		// Max 100 matches changeScreenProgressDialogProgress, which scales a 0..1 fraction by 100.
		this.progressBar.setMax(100);
	}
	
	/**
	 * Re-reads the cached library on each call, so a restart works from what libraryLoadInfo holds
	 * at that moment. Status becomes Downloading before the download starts, which stops onResume
	 * from launching a second one.
	 */
	private void startLibraryDownload(){
		this.library = this.libraryLoadInfo.getCachedLibrary();
		this.changeStatus(SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusDownloading);
		this.libraryDownloader = this.libraryLoadInfo.getLibraryDownloader();
		this.libraryDownloader.setDownloaderListener(new LibraryDownloaderListener());
		// Receives the activity's handler; each call also installs a fresh listener, and that
		// listener's callbacks continue the flow.
		this.libraryDownloader.startDownload(this.handler);
	}
	
	/**
	 * Stops the library downloader, then returns the controls to the stopped state. Listeners are
	 * detached so late callbacks no longer reach this screen, and the bound service is asked to
	 * stop the first catalog's download and drop its notification.
	 */
	private void stopDownload() {
		this.libraryDownloader.stopDownload();
		this.changeStatus(SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusStopped);
		if(this.libraryDownloader != null){
			this.libraryDownloader.setDownloaderListener(null);
			this.libraryDownloader = null;
		}
		if(this.libraryCatalogDownloader != null){
			this.libraryCatalogDownloader.setDownloadListener(null);
			this.libraryCatalogDownloader.stopDownload();
			this.libraryCatalogDownloader = null;
		}
		
		if (this.serviceConnection != null) {
			this.serviceConnection.stop();
			this.serviceConnection.removeNotification();
		}
	}
		
	/**
	 * Starts as Stopped and changes only through changeStatus, which keeps the visible controls in
	 * step with it.
	 */
	private SingleIssueAppCatalogDownloaderActivityStatus status = SingleIssueAppCatalogDownloaderActivityStatus.SingleIssueAppDownloaderViewControllerStatusStopped;
	private void changeStatus(SingleIssueAppCatalogDownloaderActivityStatus newStatus){
		this.status = newStatus;
		this.refreshUI();
	}
	/**
	 * Always works on the library's first direct valid catalog. When the catalog needs a newer
	 * app, a dialog offers to open the install URL, and nothing is downloaded.
	 */
	protected void startDownloadingCatalog() {
		final LibraryCatalog catalog = this.library.getDirectValidCatalogs().get(0);
		if(catalog.updateAppNeeded()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
			dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_ISSUE_DOWNLOAD));
			dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
			dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(catalog.getLibrary().getInstallUrlAppVersion()));
					startActivity(viewIntent); 
				}
			});
			dialog.show();
		} else {
			// The service receives the library's load info and the catalog id. The previous
			// connection is unbound first, so at most one connection is held.
			Intent intent = new Intent(this, LibraryCatalogDownloaderService.class);
			intent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
			intent.putExtra("EXTRA_CATALOG_ID", catalog.getCatalogId());
			if (this.serviceConnection != null)
				this.serviceConnection.unBind();
			this.serviceConnection = new CatalogDownloadServiceConnection();
			// Binding with BIND_AUTO_CREATE creates the service if needed and gives access to its
			// notification and stop methods; startService lets the download outlive the binding.
			bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
			startService(intent);
		}
	}
	
	private void configureDownloadCatalogBroadcastReceiver() {
		this.libraryCatalogDownloaderServiceBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Looks up the catalog by the id in the broadcast, then branches on the type
				// string; a type not matched below is ignored.
				LibraryCatalog catalog = SingleIssueAppCatalogDownloaderActivity.this.library.getCatalogWithId(intent.getStringExtra("LOCAL_BROADCAST_EXTRA_CATALOG_ID"));
				String localBroadcastType = intent.getStringExtra("LOCAL_BROADCAST_TYPE");
				
				if(localBroadcastType.equals("LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED")) {
					long downloadedSize = intent.getLongExtra("LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE", 0);
					long totalSize = intent.getLongExtra("LOCAL_BROADCAST_EXTRA_TOTAL_SIZE", 0);
					String message = String.format(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION_D_DE_D_STRING), SizeUtils.sizeToString(downloadedSize), SizeUtils.sizeToString(totalSize));
					// Fraction of bytes done: 5,000,000 of 20,000,000 gives 0.25, shown as 25 on
					// the bar. With a total of 0 the float division yields NaN (rounded to 0) or
					// Infinity (rounded to Integer.MAX_VALUE, which setProgress clamps to max).
					float progress = (float)downloadedSize/totalSize;
					SingleIssueAppCatalogDownloaderActivity.this.changeScreenProgressDialogProgress(message, progress);
					// Also reports the raw byte counts to the shared DownloadCatalogStatusManager.
					DownloadCatalogStatusManager.getInstance().catalogChangeProgress(catalog, downloadedSize, totalSize);
				}
				else if (localBroadcastType.equals("LOCAL_BROADCAST_TYPE_FINISH")) {
					// The result defaults to false when absent, so a finish broadcast without it
					// takes the error branch.
					boolean finishedOk = intent.getBooleanExtra("LOCAL_BROADCAST_EXTRA_RESULT", false);
					if (finishedOk) {
						if (serviceConnection != null) {
							serviceConnection.removeNotification();
						}
						// Marking the catalog downloaded means that, on the same cached library,
						// onResume's check would open it directly instead of downloading again.
						catalog.setIsDownloaded(true);
						SingleIssueAppCatalogDownloaderActivity.this.finish();
						LibraryOpenUtils.openCatalog(SingleIssueAppCatalogDownloaderActivity.this, catalog);
					} else{
						SingleIssueAppCatalogDownloaderActivity.this.showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_SE_HA_PRODUCIDO_UN_ERROR_EN_LA_DESCARGA_DEL_CATALOGO_VUELVALO_A_INTENTAR));
					}
				}
				else if(localBroadcastType.equals("LOCAL_BROADCAST_TYPE_PROGESS_STARTED")){
					// The started and calculating-size broadcasts both reset the text to the
					// generic message and the bar to 0.
					SingleIssueAppCatalogDownloaderActivity.this.changeScreenProgressDialogProgress(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION), 0f);
				}
				else if(localBroadcastType.equals("LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE")){
					SingleIssueAppCatalogDownloaderActivity.this.changeScreenProgressDialogProgress(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION), 0f);
				}
			}
		};
	}	
	
	/**
	 * Scales a 0..1 fraction to the bar's 0..100 range, rounding to nearest: 0.337 becomes 33.7
	 * and shows as 34.
	 */
	protected void changeScreenProgressDialogProgress(String message, float progress) {
		this.txtSize.setText(message);
		this.progressBar.setProgress(Math.round(100*progress));
	}
	
	private void registerDownloadBroadcastReceiver() {
		// Only local broadcasts with the action "LibraryCatalogDownloaderService" reach the
		// receiver; LocalBroadcastManager delivers only within this process.
		LocalBroadcastManager.getInstance(SingleIssueAppCatalogDownloaderActivity.this).registerReceiver(this.libraryCatalogDownloaderServiceBroadcastReceiver, new IntentFilter("LibraryCatalogDownloaderService"));
	}
	private void unregisterDownloadBroadcastReceiver() {
		LocalBroadcastManager.getInstance(SingleIssueAppCatalogDownloaderActivity.this).unregisterReceiver(this.libraryCatalogDownloaderServiceBroadcastReceiver);
	}

	/**
	 * Keeps the bound service. _mService stays null until onServiceConnected, so
	 * removeNotification and stop do nothing before the binding completes.
	 */
	class CatalogDownloadServiceConnection implements ServiceConnection {
		private LibraryCatalogDownloaderService _mService;
		private boolean _mBound;
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the service to return its LocalBinder, which holds only when it
			// runs in this process.
			LibraryCatalogDownloaderService.LocalBinder binder = (LibraryCatalogDownloaderService.LocalBinder)service;
			this._mService = binder.getService();
			this._mBound = true;
		}
		
		public void removeNotification() {
			if (this._mService != null) {
				this._mService.removeNotificationForCatalog(SingleIssueAppCatalogDownloaderActivity.this.library.getDirectValidCatalogs().get(0));
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; _mService keeps its last reference.
			this._mBound = false;
		}
		
		/**
		 * Unbinds only when a connection was made; any exception from unbindService is caught and
		 * ignored.
		 */
		public void unBind() {
			if (this._mBound) {
				try {
					unbindService(this);
				} catch(Exception e) {}
			}
		}
		
		/**
		 * Asks the service to stop the download of the library's first direct valid catalog, the
		 * same one startDownloadingCatalog sent.
		 */
		public void stop() {
			if (this._mService != null) {
				this._mService.stopDownloadForCatalog(SingleIssueAppCatalogDownloaderActivity.this.library.getDirectValidCatalogs().get(0));
			}
		}
		
	}
	
	/**
	 * Receives library downloader events, possibly off the main thread; each callback that touches
	 * the screen posts its work to the activity's handler.
	 */
	class LibraryDownloaderListener implements ILibraryDownloaderListener{
		@Override
		public void libraryNewInfoFound(final Library library) {
			// Newer library info was found: shows a progress dialog and asks the downloader to
			// fetch that library's resources; libraryDownloadFinished reports the result.
			SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
				
				@Override
				public void run() {
					SingleIssueAppCatalogDownloaderActivity.this.showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));
					SingleIssueAppCatalogDownloaderActivity.this.libraryDownloader.startDownloadLibraryResources(library);
				}
			});
		}
		@Override
		public void libraryAppUpdateNeeded(final Library library) {
			SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Asks at most once per library: the update is marked as asked before the
					// dialog appears. Accepting opens the install URL with ACTION_VIEW. No catalog
					// download starts from this callback.
					if(!library.updateAsked()) {
						library.markUpdateAskedIfCachedInfo();
						AlertDialog.Builder dialog = new AlertDialog.Builder(SingleIssueAppCatalogDownloaderActivity.this);
						dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
						dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_LIBRARY));
						dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
						dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(library.getInstallUrlAppVersion()));
								startActivity(viewIntent); 
							}
						});
						dialog.show();
					}
				}
			});
		}
		@Override
		public void libraryNoNewInfoFound() {
			if(retryLoadItems){
				retryLoadItems = false;
			}
			// Nothing newer was found, so the download moves straight to the catalog of the
			// library already held.
			SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
				
				@Override
				public void run() {
					SingleIssueAppCatalogDownloaderActivity.this.hideProgressDialog();
					SingleIssueAppCatalogDownloaderActivity.this.startDownloadingCatalog();
				}
			});
		}
		@Override
		public void libraryErrorRetrievingNewInfo() {
			SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
				
				@Override
				public void run() {
					SingleIssueAppCatalogDownloaderActivity.this.hideProgressDialog();
					// With a library held that is completely downloaded or came from the initial
					// XML, the catalog download goes ahead; without a library (none installed) the
					// error is shown.
					if(SingleIssueAppCatalogDownloaderActivity.this.library != null && (SingleIssueAppCatalogDownloaderActivity.this.library.isCompletelyDownloaded() || (SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getInitialLibraryXML() != null))){
						SingleIssueAppCatalogDownloaderActivity.this.startDownloadingCatalog();
					} else {
						SingleIssueAppCatalogDownloaderActivity.this.showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_EL_CATALOGO_POR_FAVOR_SALGA_DE_LA_APLICACION));
					}
				}
			});
		}
		@Override
		public void libraryDownloadStarted(int numItemsToDownload) {
			if(SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING) || SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)){
				SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
		@Override
		public void libraryDownloadProcessChanged(final int numItemsDownloaded) {
			if(SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING) || SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)){
				SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
		@Override
		public void libraryDownloadProgressStarted(long totalSize) {
			// The negation covers only the FILE_SHARING test, so this branch runs for every type
			// except FILE_SHARING, LOCAL_CDS included. setCancelable(false) keeps Back from
			// dismissing the dialog mid-download.
			if(!SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING) || SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)){
				SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
					@Override
					public void run() {
						String title = I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION);
						String message = "";
						SingleIssueAppCatalogDownloaderActivity.this.getCurrentDialog().setProgressNumberFormat("");
						SingleIssueAppCatalogDownloaderActivity.this.showProgressDialog(title, message, 0f);
						SingleIssueAppCatalogDownloaderActivity.this.getCurrentDialog().setProgressNumberFormat("");
						SingleIssueAppCatalogDownloaderActivity.this.getCurrentDialog().setCancelable(false);
					}
				});
			}
		}
		@Override
		public void libraryDownloadProgressChanged(final long downloadedSize, final long totalSize) {
			if(!SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING) || SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)){
				SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
					@Override
					public void run() {
						String title = I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION);
						String message = String.format(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION_D_DE_D_STRING), SizeUtils.sizeToString(downloadedSize), SizeUtils.sizeToString(totalSize));
						SingleIssueAppCatalogDownloaderActivity.this.getCurrentDialog().setProgressNumberFormat("");
						// Fraction as in the service receiver: 3,000,000 of 12,000,000 gives 0.25.
						SingleIssueAppCatalogDownloaderActivity.this.changeProgressDialogProgress(title, message, (float)downloadedSize/totalSize);
						SingleIssueAppCatalogDownloaderActivity.this.getCurrentDialog().setProgressNumberFormat("");
						SingleIssueAppCatalogDownloaderActivity.this.getCurrentDialog().setCancelable(false);
					}
				});
			}
		}
		@Override
		public void libraryDownloadFinished(final Library newLibrary) {
			SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
				@Override
				public void run() {
					SingleIssueAppCatalogDownloaderActivity.this.hideProgressDialog();
					// The new library replaces the held one and is marked complete, so later
					// completeness checks, such as onResume's and the error callbacks', treat it
					// as fully downloaded.
					SingleIssueAppCatalogDownloaderActivity.this.library = newLibrary;
					SingleIssueAppCatalogDownloaderActivity.this.library.setIsCompletelyDownloaded(true);
					SingleIssueAppCatalogDownloaderActivity.this.startDownloadingCatalog();
				}
			});
		}
		@Override
		public void libraryDownloadError(String message) {
			SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
				
				@Override
				public void run() {
					SingleIssueAppCatalogDownloaderActivity.this.hideProgressDialog();
					// Same rule as libraryErrorRetrievingNewInfo: with a library held, complete or
					// from the initial library XML, a failed library download still goes on to the catalog.
					if(SingleIssueAppCatalogDownloaderActivity.this.library != null && (SingleIssueAppCatalogDownloaderActivity.this.library.isCompletelyDownloaded() || (SingleIssueAppCatalogDownloaderActivity.this.libraryLoadInfo.getInitialLibraryXML() != null))){
						SingleIssueAppCatalogDownloaderActivity.this.startDownloadingCatalog();
					} else {
						SingleIssueAppCatalogDownloaderActivity.this.showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_EL_CATALOGO_POR_FAVOR_SALGA_DE_LA_APLICACION));
					}
				}
			});
		}
		@Override
		public void libraryDownloadStopped() {
			SingleIssueAppCatalogDownloaderActivity.this.handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Hides the dialog and redraws the controls from the current status, which
					// stopDownload has already set to Stopped when it caused this callback.
					SingleIssueAppCatalogDownloaderActivity.this.hideProgressDialog();
					SingleIssueAppCatalogDownloaderActivity.this.refreshUI();
				}
			});
		}
		
		private boolean retryLoadItems;
	}
	
	/**
	 * Two states: they decide which controls refreshUI shows and whether onResume starts a new
	 * download.
	 */
	enum SingleIssueAppCatalogDownloaderActivityStatus{
		SingleIssueAppDownloaderViewControllerStatusStopped,
		SingleIssueAppDownloaderViewControllerStatusDownloading
	}

	/**
	 * Returns the library currently held; this can be null when no library was cached and none has
	 * finished downloading.
	 */
	@Override
	public Library getCurrentLibrary() {
		return this.library;
	}
}
