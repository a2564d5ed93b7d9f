/*
 * Shows one interactive catalog full screen, page by page, and runs the actions attached to its
 * pages and items. A background LoadLibraryThread resolves the library and catalog and builds the
 * InteractiveCatalog. It then posts back to the UI thread to set up two
 * CatalogScreenRenderer/ZoomableAbsoluteLayout pairs, which take turns: each page change renders
 * into the idle pair and cross-fades it over the visible one. Navigation from swipes, taps, the
 * slider, keys, history, device commands and page actions all ends in showCatalogPage. The current
 * page number is kept in the launching Intent's EXTRA_START_PAGE_NUMBER, so a reload or restart
 * resumes there. Lifecycle callbacks free and rebuild page views, and an optional update check can
 * download a newer catalog through a bound service that reports progress by local broadcast.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DefaultDeviceCommandActivityBroadcastReceiverListener;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.activities.ISearchListener;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IPageItemActionListener;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.audio.AudioContainerView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.banner.AdMobInterstitialBannerHelper;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.composition.CompositionTilesView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.multistateobject.MultiStateObjectItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.video.VideoContainerView;
import com.zenmeren.cointeractiveviewer.activities.catalog.screenrenderer.CatalogScreenRenderer;
import com.zenmeren.cointeractiveviewer.activities.catalog.updater.ISingleAppCatalogUpdateManager;
import com.zenmeren.cointeractiveviewer.activities.catalog.updater.SingleAppCatalogUpdateManager;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability.ICDSCheckAvailabilityListener;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.io.IOManager;
import com.zenmeren.cointeractiveviewer.menu.MenuManagerFragment;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuTextManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.listeners.IOnListItemSelected;
import com.zenmeren.cointeractiveviewer.menu.listeners.IPageChangeListener;
import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.ChangePageMode;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogNavigationType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionAnimationType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.AddEventToCalendarAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.AddValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.CompositionTileChangeModeRotationAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.CompositionTileSetCurrentTileAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.CompositionTileSetCurrentTilesAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ExitCatalogAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToNextStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToNextViewAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPageAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPreviousStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPreviousViewAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PauseAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PauseVideoAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PlayAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PlayVideoAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ResumeAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ResumeVideoAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.SetValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ShowHideAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ShowWebAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.StartAutoPlayAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.StopAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.StopAutoPlayAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.StopVideoAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.SubstractValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ToggleAutoPlayAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ToggleMenuAction;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCompositionTilesTileItem;
import com.zenmeren.cointeractiveviewer.notifications.ActivitiyNotificationBroadcastMessageReceiver;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.cointeractiveviewer.utils.GenericUtils;
import com.zenmeren.cointeractiveviewer.utils.InteractiveCatalogSizeAdapter;
import com.zenmeren.cointeractiveviewer.utils.InteractiveCatalogSizeNonZoomableElementsAdapter;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.SizeUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Also implements the menu list and page-index callbacks so the MenuManagerFragment dialogs opened
 * from the action bar report back here. The lint suppression covers the newer-API calls made
 * throughout, such as ViewPropertyAnimator and CalendarContract.
 */
@SuppressLint("NewApi")
public class CatalogViewerActivity
extends ActionBarBaseActivity
implements IOnListItemSelected, IPageChangeListener {
	/**
	 * Intent extra with the LibraryLoadInfo parcelable; when absent, onCreate rebuilds the load
	 * info from the application's own extras and manifest metadata.
	 */
	public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";
	/**
	 * Not only read at start: setCurrentCatalogPage and onPause write the current page back into
	 * this extra, and tap/next navigation adjusts it before a reload, so LoadLibraryThread always
	 * opens the latest page.
	 */
	public static final String EXTRA_START_PAGE_NUMBER = "EXTRA_START_PAGE_NUMBER";
	public static final String EXTRA_LIBRARY_CATALOG_ID = "EXTRA_LIBRARY_CATALOG_ID";
	
	/**
	 * Slider resolution for small catalogs: with this many or fewer index pages the seek bar still
	 * spans 0..100 so dragging stays smooth, and values are divided back by seekBarMultiplier.
	 */
	private static final int SEEKBAR_MIN_SIZE = 100;

	/**
	 * Catalog to open inside the library; comes from the intent or, failing that, from the
	 * CATALOG_ID manifest meta-data.
	 */
	private String libraryCatalogId;
	
	private LibraryLoadInfo libraryLoadInfo;
	private Library library;
	private LibraryCatalog libraryCatalog;
	private InteractiveCatalog interactiveCatalog;
	private ImageView tapLeftImageView;
	private ImageView tapRightImageView;
	private ViewGroup sliderContainer;
	private SeekBar sliderSeekBar;
	private ImageView sliderThumbImageView;
	private ViewGroup sliderThumbImageViewContainer;
	/**
	 * Two renderers paired with the two page containers;
	 * currentCatalogScreenRenderer/currentPageContainerView point at the visible pair and are
	 * swapped on every page change.
	 */
	private CatalogScreenRenderer catalogScreenRenderer1;
	private CatalogScreenRenderer catalogScreenRenderer2;
	private CatalogScreenRenderer currentCatalogScreenRenderer;
	private ZoomableAbsoluteLayout pageContainerView1;
	private ZoomableAbsoluteLayout pageContainerView2;
	private ZoomableAbsoluteLayout currentPageContainerView;
	private RelativeLayout rootLayout;
	/**
	 * Shared by both renderers, so views that persist across pages are held in one list regardless
	 * of which container is active.
	 */
	private ArrayList<View> persistentViews;
	private CatalogHistoryManager catalogHistoryManager;
	private CatalogDownloadServiceConnection serviceConnection;
	private DeviceCommandActivityBroadcastReceiverHelper deviceCommandActivityBroadcastReceiverHelper;
	private ActivitiyNotificationBroadcastMessageReceiver notificationMessageReceiver;
	private ProgressBar progressBar;
	private ViewGroup downloadContainer;
	private TextView txtSize;
	private TextView sliderTitleLabel;
	/**
	 * Ratio between seek bar progress and index page number; 1 for large catalogs, 100/(pages-1)
	 * for small ones, set in configureSliderWithCatalog.
	 */
	private float seekBarMultiplier;
	/**
	 * Last index page shown while dragging; -1 means none yet, and it keeps onProgressChanged from
	 * redrawing the thumbnail for every progress step within the same page.
	 */
	private int lastSeekBarConvertedValue = -1;
	/**
	 * First measured size of the root layout at which a page was actually rendered; the size
	 * adapter is created once from it and never rebuilt.
	 */
	private Size screenMetrics;
	private BroadcastReceiver libraryCatalogDownloaderServiceBroadcastReceiver;
	private boolean menuShown;
	private boolean footerShown;
	/**
	 * Created on the UI thread in field initialisation, so every Runnable posted here from worker
	 * threads, download callbacks and layout listeners runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private SingleAppCatalogUpdateManager appCatalogUpdateManager;
	private CatalogViewerAutoPlayManager catalogViewerAutoPlayManager;
	private CatalogViewerSpeechRecognitionHelper catalogViewerSpeechRecognitionHelper;
	private AdMobInterstitialBannerHelper adMobInterstitialBannerHelper;

	public InteractiveCatalogSizeAdapter interactiveCatalogSizeAdapter;
	/**
	 * Chooses between the full size adapter (true) and the adapter for non-zoomable elements
	 * (false); only one of the two adapter fields is ever created, matching this flag.
	 */
	private boolean activateAdaptator = true;
	public InteractiveCatalogSizeNonZoomableElementsAdapter interactiveCatalogSizeNonZoomableElementsAdapter;
		
	/**
	 * Item ids of audio and video already started by an action in this activity; play actions skip
	 * ids listed here, except items marked auto-play-always, which are never added.
	 */
	private ArrayList<Long> playedAudios = new ArrayList<Long>();
	private ArrayList<Long> playedVideos = new ArrayList<Long>();
	/**
	 * Timestamp of the last accepted showCatalogPage request, used to drop requests arriving
	 * within 100 ms of it.
	 */
	private long lastRequestTime;
	private CatalogPage _currentCatalogPage;
	private boolean loadingLibrary = false;
	/**
	 * True from the moment showCatalogPage accepts a request until doShowCatalogPageWithMetrics
	 * finishes rendering, or until an exception; blocks new page requests meanwhile.
	 */
	private boolean loadingPage;
	/**
	 * Set when a cross-fade is skipped because another was running, so the running fade's end
	 * handler leaves both containers visible instead of hiding one.
	 */
	private boolean cancelledAnimation = true;
	private boolean animationRunning = false;
	/**
	 * Set by onPause when it tore down page views, so onResume knows it must re-render the current
	 * page after the next layout.
	 */
	private boolean activityPaused;
	/**
	 * True while an interstitial is shown for the current page; onPause then skips freeing views,
	 * because the activity is only covered by the ad, not leaving.
	 */
	private boolean showingInterstitial;
	
	/**
	 * Views with a show/hide animation in progress; synchronized because animation callbacks and
	 * action processing may touch it, and it stops a second animation from starting on the same
	 * view.
	 */
	private Set<View> currentAnimatingViews = Collections.synchronizedSet(new HashSet<View>());	
	private MenuItem actionMoreMenuItem;
	private MenuItem indexMenuItem;
	
	/**
	 * Builds the UI skeleton and defers the actual load. The cached library is only used to style
	 * the action bar early, then cleared so loadLibrary will still load it on a worker thread. The
	 * page is first shown from LoadLibraryThread after the first layout pass, because rendering
	 * needs the root layout's measured size.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_catalog_viewer);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		pageContainerView1 =
				findViewById(R.id.activity_catalog_viewer_page_container_view_1);
		pageContainerView2 =
				findViewById(R.id.activity_catalog_viewer_page_container_view_2);

		// The extras decide the source: with no load info in the intent,
		// configureStartInfoFromApplication fills both libraryLoadInfo and libraryCatalogId from
		// the application package.
		libraryLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);
		libraryCatalogId = getIntent().getStringExtra(EXTRA_LIBRARY_CATALOG_ID);
		if (libraryLoadInfo == null) configureStartInfoFromApplication();

		sliderContainer = findViewById(R.id.activity_catalog_viewer_footer_container);
		sliderSeekBar = findViewById(R.id.activity_catalog_viewer_seekbar);
		sliderThumbImageView = findViewById(R.id.activity_catalog_viewer_seekbar_thumb_imageview);
		sliderThumbImageViewContainer = findViewById(R.id.activity_catalog_viewer_seekbar_thumb_imageview_container);
		sliderTitleLabel = findViewById(R.id.activity_catalog_viewer_seekbar_title);
		tapLeftImageView = findViewById(R.id.activity_catalog_viewer_tap_left_imageview);
		tapRightImageView = findViewById(R.id.activity_catalog_viewer_tap_right_imageview);
		
		catalogHistoryManager = new CatalogHistoryManager();
		adMobInterstitialBannerHelper = new AdMobInterstitialBannerHelper(this);
		
		// Notifications
		COInteractiveViewerApplication.getInstance().manageNotificationInOnCreate(this, getIntent());
		notificationMessageReceiver = new ActivitiyNotificationBroadcastMessageReceiver(this, new Handler());

		progressBar = findViewById(R.id.viewer_download_progress);
		txtSize = findViewById(R.id.viewer_download_size);
		downloadContainer = findViewById(R.id.viewer_download_progress_container);
		
		// Controls start hidden; showControlsAnimation later flashes them briefly once the catalog
		// is loaded.
		hideMenu();
		hidePageSlider();
		
		configureProgressDialog();
		
		// libraryLoadInfo must be non-null here; the cached library, if any, only styles the
		// action bar and is then set back to null.
		library  = libraryLoadInfo.getCachedLibrary();
		if (library != null) {
			configureActionBarAppearance();
			library = null;
		}
		
		configureScrollGestureListener();
		
		rootLayout = findViewById(R.id.catalog_viewer_root_layout);
		// Touches landing outside the page views are forwarded to the visible page container so
		// pinch, swipe and tap still reach it; before a page exists they are ignored.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return currentPageContainerView != null? currentPageContainerView.onTouchEvent(event):false;
			}
		});

		ViewTreeObserver vto = rootLayout.getViewTreeObserver(); 
		// One-shot listener: it removes itself after the first layout and posts loadLibrary so the
		// load starts once rootLayout has a measured size.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
			public void onGlobalLayout() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						loadLibrary();
					}
				});
				rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} 
		});
		
		deviceCommandActivityBroadcastReceiverHelper = new DeviceCommandActivityBroadcastReceiverHelper(this, new DeviceCommandActivityBroadcastReceiverHelperListener(this));
		
		// The search view is enabled with empty callbacks; searching and page selection are
		// handled by the menu fragments instead.
		configureSearchView(new ISearchListener() {

			@Override
			public void onSearchViewClosed() {
			}

			@Override
			public void onSearchViewTextChanged(String newText) {
			}

			@Override
			public void onSearchViewSubmit(String query) {
			}
		});
	}
	
	/**
	 * Fallback start configuration when the intent carries no load info. If no cached library
	 * exists but an initial library XML is bundled, it is processed first so the later load finds
	 * it. The catalog id comes from the CATALOG_ID meta-data; a NameNotFoundException is only
	 * printed, leaving libraryCatalogId unset.
	 */
	private void configureStartInfoFromApplication() {
		try {
			libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(this);
			
			if (!libraryLoadInfo.hasCachedLibrary() && libraryLoadInfo.getInitialLibraryXML() != null)
				libraryLoadInfo.processInitialLibraryPackage(this);

			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			libraryCatalogId = appInfo.metaData.getString("CATALOG_ID");		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void configureActionBarAppearance() {
		super.configureActionBarAppearance();
		String launchMode = COInteractiveViewerApplication.getInstance().getLaunchMode();

		if ("CATALOG".equals(launchMode)) {
			setUpButton(false);
		}
		
		refreshActionBarButtons();
	}

	/**
	 * Shows the "more" item only if the viewer menu has entries and the index item only if the
	 * catalog enables it. It returns early until both the catalog and the menu items exist; it is
	 * called from onCreateOptionsMenu and after loading, so whichever happens last applies the
	 * result.
	 */
	private void refreshActionBarButtons() {
		if (interactiveCatalog == null || actionMoreMenuItem == null || indexMenuItem == null) {
			return;
		}

		MenuTextManagerAdapter menuManager = new MenuTextManagerAdapter(this, interactiveCatalog);
		actionMoreMenuItem.setVisible(menuManager.getMenuItemsForMenuType("MENU_TYPE_VIEWER").size() > 0);
		indexMenuItem.setVisible(interactiveCatalog.getLibraryCatalog().isShowIndexButton());
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		configureOrientation();

		ViewTreeObserver vto = rootLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				configureOrientation();
				if (getCurrentCatalogPage() != null) {
					Size metrics = new Size(rootLayout.getMeasuredWidth(),
							rootLayout.getMeasuredHeight());
					currentCatalogScreenRenderer.freeResourcesInPageChange();
					// Passes true for both addToStack and updateSlider, so the re-rendered page is
					// also pushed onto the history and the slider is refreshed.
					doShowCatalogPageWithMetrics(getCurrentCatalogPage(),
							metrics, true, true);
				}
				rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		checkAvailabilityIfNeeded();
		
		if (COInteractiveViewerApplication.getInstance().areEnabledNotifications())
			registerNotificationReceiver();
		
		if (interactiveCatalog != null) {
			COInteractiveViewerApplication.getInstance()
				.getCoiTracker()
				.getTrackerManager()
				.trackScreen("PUBLICATION_XXX".replace("XXX", interactiveCatalog.getTitle()), interactiveCatalog.getTitle());

			if (catalogViewerAutoPlayManager != null && getCurrentCatalogPage() != null && !catalogViewerAutoPlayManager.isStopped())
				catalogViewerAutoPlayManager.startDelaysForPage(getCurrentCatalogPage());
		}
		
		deviceCommandActivityBroadcastReceiverHelper.registerForDeviceCommands();

		if (activityPaused) {
			activityPaused = false;
			ViewTreeObserver vto = rootLayout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							reloadCurrentPage();
						}
					});
					rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		if (serviceConnection != null)
			serviceConnection.unBind();
		super.onDestroy();
	}

	/**
	 * Re-renders the page number in the current page, or reloads the whole library when there is
	 * none. Clearing the current page and animationRunning first is needed, otherwise
	 * showCatalogPage would treat the request as a repeat of the visible page or as blocked by a
	 * running fade.
	 */
	private void reloadCurrentPage() {
		LogUtils.d("Reloading current page");
		animationRunning = false;
		if (getCurrentCatalogPage() != null) {
			int numPage = getCurrentCatalogPage().getPageNumber();
			setCurrentCatalogPage(null);
			
			showCatalogPage(numPage, true, false, true);
		} else {
			reloadLibrary();
		}
	}
	
	/**
	 * Forces a full reload, e.g. after a new catalog version finished downloading. Clearing
	 * library and loadingLibrary lets loadLibrary's guard pass, and pending auto-play delays are
	 * stopped so they cannot turn pages during the reload.
	 */
	private void reloadLibrary() {
		if (catalogViewerAutoPlayManager != null)
			catalogViewerAutoPlayManager.stopPendingDelays();
		setCurrentCatalogPage(null);
		loadingLibrary = false;
		library = null;
		
		loadLibrary();
	}
	
	/**
	 * Starts at most one load: it does nothing while a load runs or after a library is set. The
	 * progress dialog shown here is hidden by LoadLibraryThread on success or failure.
	 */
	private void loadLibrary() {
		if (library == null && !loadingLibrary) {
			loadingLibrary = true;
			showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_CARGANDO), false);
			new LoadLibraryThread().start();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK) && manageBackAction())
			return true;

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Decides what back does. In PREVIOUS_PAGE mode it walks the history (without pushing, so
	 * history is not extended) until the first page. Otherwise, when the catalog shows an exit
	 * button and the menu or slider is visible, back only hides them. Before a catalog is loaded
	 * it always returns false.
	 */
	private boolean manageBackAction() {
		if (interactiveCatalog == null || interactiveCatalog.getLibraryCatalog() == null) return false;
		
		if (AndroidBackButtonMode.PREVIOUS_PAGE.equals(interactiveCatalog.getLibraryCatalog().getAndroidBackButtonMode())
				&& !catalogHistoryManager.isFirstPage()) {
			Integer previousPage = catalogHistoryManager.getPreviousNumPageAndGoBack();
			showCatalogPage(previousPage, true, false, true);
			
			return true;
		} else if (interactiveCatalog.getLibraryCatalog().isShowExitButton()
				&& (menuShown || footerShown)) {
			hideMenu();
			hidePageSlider();
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// onResume registers both receivers again, also after an interstitial.
		if (COInteractiveViewerApplication.getInstance().areEnabledNotifications())
			unregisterNotificationReceiver();
		deviceCommandActivityBroadcastReceiverHelper.unregisterForDeviceCommands();
		// The teardown below is skipped while an interstitial is on screen, because the activity
		// will resume onto the same page with its views intact.
		if (!showingInterstitial) {
			if (currentCatalogScreenRenderer != null) {
				currentCatalogScreenRenderer.freeResourcesInCatalogClose();
			}
			if (catalogViewerAutoPlayManager != null)
				catalogViewerAutoPlayManager.stopPendingDelays();
			if (getCurrentCatalogPage() != null && getCurrentCatalogPage().getPageNumber() != null) {
				LogUtils.d("Pantala en onPause " + getCurrentCatalogPage().getPageNumber());
				// Records the page so that a reload or recreation of the activity opens where the
				// user left off.
				getIntent().putExtra(EXTRA_START_PAGE_NUMBER, getCurrentCatalogPage().getPageNumber());
			}
			if (pageContainerView1 != null) {
				pageContainerView1.resetZoomView();
				pageContainerView1.resetLazyViews();
			}
			if (pageContainerView2 != null) {
				pageContainerView2.resetZoomView();
				pageContainerView2.resetLazyViews();
			}
			
			animationRunning = false;
			// Tells onResume to rebuild the current page, since the renderer's resources were
			// freed above.
			activityPaused = true;
		}
	}
	
	private void registerNotificationReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationMessageReceiver,
			      new IntentFilter(COInteractiveViewerApplication.getInstance().getNewNotificationIntentName()));
	}
	
	private void unregisterNotificationReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationMessageReceiver);
	}
	
	/**
	 * Logs the share with a catalog/page path and captures the screen in SharePageAsyncTask; does
	 * nothing if no page is shown yet.
	 */
	private void shareCurrentPage() {
		if (getCurrentCatalogPage() != null) {
			String catalogPath = String.format("%s/%s",
					interactiveCatalog.getTitle(),
					getCurrentCatalogPage().getTitle());
			COInteractiveViewerApplication.getInstance()
				.getCoiTracker()
				.getTrackerManager()
				.trackEvent("VIEWER", 
						"PAGE_SHARING", 
						catalogPath);
			
			new SharePageAsyncTask().execute();
		}
		
	}
	
	/**
	 * Only the switch to bookmarked is tracked; un-bookmarking just toggles. Requires a current
	 * page, as it dereferences it without a check.
	 */
	private void toogleBookmarkPage() {
		if (!getCurrentCatalogPage().isBookmarked()) {
			String catalogPath = String.format("%s/%s",
					interactiveCatalog.getTitle(),
					getCurrentCatalogPage().getTitle());
			COInteractiveViewerApplication.getInstance()
				.getCoiTracker()
				.getTrackerManager()
				.trackEvent("VIEWER", 
						"PAGE_BOOKMARKED", 
						catalogPath);
		}
		getCurrentCatalogPage().toggleBookmark();
	}

	/**
	 * Converts the current page number to its index position through getIndexPagesHash; pages that
	 * are not in the index leave the slider untouched. With no current page the slider is reset to
	 * the start and its title and thumbnail are cleared.
	 */
	private void refreshSliderWithCurrentPage() {
		if (getCurrentCatalogPage() != null) {
			Integer pageValue = interactiveCatalog.getIndexPagesHash().get(getCurrentCatalogPage().getPageNumber());
			if (pageValue != null)
				refreshSliderProgressWithPageNumber(pageValue);
		} else {
			sliderSeekBar.setProgress(0);
			sliderTitleLabel.setText("");
			sliderThumbImageView.setImageBitmap(null);
		}
	}
	
	/**
	 * Example with 11 index pages: the multiplier is 100/10 = 10, so index page 4 puts the thumb
	 * at progress 40.
	 */
	private void refreshSliderProgressWithPageNumber(int indexNumPage) {
		sliderSeekBar.setProgress(Math.round(indexNumPage * seekBarMultiplier));
	} 

	/**
	 * Shows the title and thumbnail of an index page while dragging. The horizontal thumbnail is
	 * used when the index page is landscape for the current orientation, except in
	 * MAGAZINE_2x1_ADAPTABLE navigation, which always uses the vertical one; a missing image hides
	 * the thumbnail container.
	 */
	private void refreshSliderImageWithPageNumber(int indexNumPage) {
		CatalogIndexPage indexPage = interactiveCatalog.getIndexPage(indexNumPage);
		sliderTitleLabel.setText(indexPage.getTitle());
		if (!interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)
				&& COIUIUtils.isCurrentOrientationForCatalogIndexPageLandscape(this, indexPage)) {
			if (indexPage.getHorizontalIndexImageContainer() != null) {
				indexPage.getHorizontalIndexImageContainer().drawImageScaledForImageView(sliderThumbImageView, true);
				sliderThumbImageViewContainer.setVisibility(View.VISIBLE);
			} else {
				sliderThumbImageView.setImageBitmap(null);
				sliderThumbImageViewContainer.setVisibility(View.GONE);
			}
		} else {
			if (indexPage.getVerticalIndexImageContainer() != null) {
				indexPage.getVerticalIndexImageContainer().drawImageScaledForImageView(sliderThumbImageView, true);
				sliderThumbImageViewContainer.setVisibility(View.VISIBLE);
			} else {
				sliderThumbImageView.setImageBitmap(null);
				sliderThumbImageViewContainer.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Sizes the seek bar to the index. Above 100 index pages each progress step is one page (max =
	 * pages - 1); otherwise the range is fixed at 0..100 and scaled, e.g. 11 pages gives a
	 * multiplier of 10.
	 */
	private void configureSliderWithCatalog() {
		sliderThumbImageViewContainer.setVisibility(View.GONE);
		if (interactiveCatalog.getNumberOfIndexPages() > SEEKBAR_MIN_SIZE) {
			seekBarMultiplier = 1;
			sliderSeekBar.setMax(interactiveCatalog.getNumberOfIndexPages() - 1);
		} else {
			seekBarMultiplier = (float)SEEKBAR_MIN_SIZE / 
					(interactiveCatalog.getNumberOfIndexPages() - 1f);
			sliderSeekBar.setMax(SEEKBAR_MIN_SIZE);
		}
		
		sliderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is converted back to an index position, e.g. progress 37 with
				// multiplier 10 gives round(3.7) = 4; navigation happens only on release, not on
				// every drag step.
				int convertedValue = Math.round(seekBar.getProgress() / seekBarMultiplier);
				lastSeekBarConvertedValue = convertedValue;
				CatalogIndexPage catalogIndexPage = interactiveCatalog.getIndexPage(convertedValue);
				// updateSlider is false because the thumb already sits where the user left it.
				showCatalogPage(catalogIndexPage.getNumPage(), false, true, true);
				sliderThumbImageViewContainer.setVisibility(View.GONE);
				sliderTitleLabel.setVisibility(View.GONE);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				sliderThumbImageViewContainer.setVisibility(View.VISIBLE);
				sliderTitleLabel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int convertedValue = Math.round(seekBar.getProgress() / seekBarMultiplier);
				if (convertedValue != lastSeekBarConvertedValue) {
					lastSeekBarConvertedValue = convertedValue;
					refreshSliderImageWithPageNumber(lastSeekBarConvertedValue);
				}
			}
		});		
	}

	/**
	 * When both the menu and the slider are enabled, footerShown is first copied from menuShown so
	 * both toggle together: with the menu shown and the slider hidden, both end up hidden rather
	 * than swapping.
	 */
	private void toggleMenuAndFooter() {
		if (libraryCatalog.isShowCatalogMenu() && libraryCatalog.isShowPageSlider()) {
			footerShown = menuShown;
		}
		
		if (libraryCatalog.isShowCatalogMenu())
			toggleMenu();
		if (libraryCatalog.isShowPageSlider())
			toggleFooter();
	}
	
	private void toggleMenu() {
		if (menuShown) hideMenu();
		else showMenu();
	}
	

	private void toggleFooter() {
		if (footerShown) hidePageSlider();
		else showPageSlider();
	}

	private void hideMenu() {
		menuShown = false;
		hideActionBar();
	}

	private void showMenu() {
		menuShown = true;
		showActionBar();
	}

	/**
	 * Only the slider is hidden; the thumbnail and title inside it are reset to GONE again when it
	 * is next shown.
	 */
	private void hidePageSlider() {
		footerShown = false;
		sliderContainer.setVisibility(View.GONE);
	}
	
	private void showPageSlider() {
		footerShown = true;
		sliderContainer.setVisibility(View.VISIBLE);
		sliderThumbImageViewContainer.setVisibility(View.GONE);
		sliderTitleLabel.setVisibility(View.GONE);
		refreshSliderWithCurrentPage();
	}

	/**
	 * Applies the catalog's orientation, slider range and menu buttons; called once after loading
	 * and again when a new library version is found.
	 */
	private void customizeUIWithLibraryInfo() {
		configureOrientation();
		configureSliderWithCatalog();
		refreshActionBarButtons();
	}
	
	/**
	 * ONLY_HORIZONTAL and ONLY_VERTICAL lock the orientation; any other navigation type follows
	 * the sensor. Does nothing before the catalog is loaded.
	 */
	private void configureOrientation() {
		if (interactiveCatalog == null || interactiveCatalog.getNavigationType() == null) return;
		
		if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.ONLY_HORIZONTAL)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.ONLY_VERTICAL)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	@Override
	public void onPageChangedFromIndex(CatalogIndexPage catalogIndexPage) {
		String catalogPath = String.format("%s/%s",
				interactiveCatalog.getTitle(),
				getCurrentCatalogPage().getTitle());
		COInteractiveViewerApplication.getInstance()
			.getCoiTracker()
			.getTrackerManager()
			.trackEvent("VIEWER", 
					"PAGE_INDEX_SELECTED", 
					catalogPath);
		hideMenu();
		showCatalogPage(catalogIndexPage.getNumPage(), true, true, true);
	}
	@Override
	public void onPageChangedFromSearch(CatalogIndexPage catalogIndexPage) {
		String catalogPath = String.format("%s/%s",
				interactiveCatalog.getTitle(),
				getCurrentCatalogPage().getTitle());
		COInteractiveViewerApplication.getInstance()
			.getCoiTracker()
			.getTrackerManager()
			.trackEvent("VIEWER", 
					"PAGE_SEARCH_INDEX_SELECTED", 
					catalogPath);
		showCatalogPage(catalogIndexPage.getNumPage(), true, true, true);
	}
	
	/**
	 * Single entry point for page changes. Requests are ignored for the page already shown, while
	 * a page is loading or a fade runs, or within 100 ms of the last accepted request; an
	 * out-of-range number is dropped after the timestamp is updated. The idle container/renderer
	 * pair becomes current and the page is rendered into it, directly if already loaded, otherwise
	 * after loading it on a worker thread. stopAutoPlay lets auto-play-driven moves keep their
	 * timers.
	 */
	protected void showCatalogPage(final int numPage,final  boolean updateSlider, final boolean addToStack, final boolean stopAutoPlay) {
		if((getCurrentCatalogPage() != null && getCurrentCatalogPage().getPageNumber() == numPage)
				|| loadingPage
				|| animationRunning
				|| (System.currentTimeMillis() - lastRequestTime < 100)) return;
		// Controlamos para no lanzar pulsaciones rápidas que produzcan problemas de pantalla
		lastRequestTime = System.currentTimeMillis();
		synchronized(this) {
			try {
				if (numPage >= 0 && numPage < interactiveCatalog.getNumberOfPages()) {
					loadingPage = true;
					if (stopAutoPlay && catalogViewerAutoPlayManager != null)
						catalogViewerAutoPlayManager.stopPendingDelays();
					
					final View lastPageContainerView = currentPageContainerView;
					// The outgoing renderer frees its page resources before the swap, so only one
					// page's views are kept in full.
					if (currentCatalogScreenRenderer != null)
						currentCatalogScreenRenderer.freeResourcesInPageChange();
					// Alternates the two pairs; on the first call (no current container) pair 2 is
					// chosen.
					if (currentPageContainerView == pageContainerView2) {
						currentCatalogScreenRenderer = catalogScreenRenderer1;
						currentPageContainerView = pageContainerView1;
					} else {
						currentCatalogScreenRenderer = catalogScreenRenderer2;
						currentPageContainerView = pageContainerView2;
					}
					if(interactiveCatalog.hasLoadedPage(numPage)) {
						if (lastPageContainerView != null
								&& lastPageContainerView != currentPageContainerView) {
							// The new page is rendered from the fade's onAnimationStart, so it
							// fills the container that is fading in; at the end the next page is
							// requested from the catalog so it is already loaded when the user
							// moves forward.
							showHideAnimation(currentPageContainerView, lastPageContainerView, new AnimatorListenerAdapter() {
								@Override
								public void onAnimationStart(Animator animation) {
									doShowCatalogPage(interactiveCatalog.getPage(numPage), addToStack, updateSlider);
								}			
								
								@Override
								public void onAnimationEnd(Animator animation) {
									interactiveCatalog.getPage(numPage + 1);
								}
								
							});
						} else {
							doShowCatalogPage(interactiveCatalog.getPage(numPage), addToStack, updateSlider);
						}
					} else {
						// Loading a page that is not yet in memory happens off the UI thread; only
						// rendering and the fade are posted back through the handler.
						Thread t = new Thread() {
							@Override
							public void run() {
								final CatalogPage catalogPage = interactiveCatalog.getPage(numPage);
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										if (lastPageContainerView != null
												&& lastPageContainerView != currentPageContainerView) {
											// Visibility is set before the fade so the incoming
											// container is on top and the outgoing one is not
											// drawn during the cross-fade.
											currentPageContainerView.setVisibility(View.VISIBLE);
											lastPageContainerView.setVisibility(View.INVISIBLE);
											showHideAnimation(currentPageContainerView, lastPageContainerView, new AnimatorListenerAdapter() {
												@Override
												public void onAnimationStart(Animator animation) {
													doShowCatalogPage(catalogPage, addToStack, updateSlider);
												}			
												
												@Override
												public void onAnimationEnd(Animator animation) {
													interactiveCatalog.getPage(numPage + 1);
												}
											});
										} else {
											doShowCatalogPage(catalogPage, addToStack, updateSlider);
										}
									}
								});
								
							};
						};
						t.start();
					}
				}
			} catch (Exception e) {
				// On any failure loadingPage is released so later requests are not blocked for
				// good.
				loadingPage = false;
				LogUtils.e(e);
			}
		}
	}
	
	/**
	 * Cross-fades showView in and hideView out over the system medium animation time; the caller's
	 * listener runs on showView's fade. If a fade is already running, the new one is not animated:
	 * the listener's start and end run immediately with null animators and visibility is switched
	 * at once, while cancelledAnimation makes the running fade's end handler keep both views
	 * visible.
	 */
	private void showHideAnimation(final View showView, final View hideView, AnimatorListener startAnimationListener) {
		if (animationRunning) {
			cancelledAnimation = true;
			startAnimationListener.onAnimationStart(null);
			showView.setVisibility(View.VISIBLE);
			hideView.setVisibility(View.GONE);
			startAnimationListener.onAnimationEnd(null);
		} else {
			animationRunning = true;
			cancelledAnimation = false;
			showView.setAlpha(0f);
			showView.setVisibility(View.VISIBLE);
			showView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).setListener(startAnimationListener);
			hideView.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (!cancelledAnimation) {
						hideView.setVisibility(View.GONE);
						showView.setVisibility(View.VISIBLE);
					} else {
						hideView.setVisibility(View.VISIBLE);
						showView.setVisibility(View.VISIBLE);
					}
					// Cleared only when the outgoing view's fade ends, so showCatalogPage refuses
					// new requests for the whole fade.
					animationRunning = false;
				}
			});
		}
	}
	
	
	/**
	 * Renders using the root layout's current measured size; synchronized on the activity like
	 * showCatalogPage.
	 */
	private void doShowCatalogPage(CatalogPage catalogPage, boolean addToStack, boolean updateSlider) {
		synchronized(this) {
			Size screenMetrics = new Size(rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight());
			doShowCatalogPageWithMetrics(catalogPage, screenMetrics, addToStack, updateSlider);
		}
	}
	
	/**
	 * Renders a page into the current renderer once the measured size matches the catalog's
	 * orientation. Rendering only runs when width >= height for a landscape catalog, or width <=
	 * height for a portrait one, so a size measured before a rotation settles is not used. The
	 * current page is set before that check, so the page number is recorded either way. After
	 * rendering, OPEN_PAGE actions run and an interstitial may be shown.
	 */
	private void doShowCatalogPageWithMetrics(CatalogPage catalogPage, Size metrics, boolean addToStack, boolean updateSlider) {
		setCurrentCatalogPage(catalogPage);
		
		if (updateSlider && interactiveCatalog.getLibraryCatalog().isShowPageSlider())
			refreshSliderWithCurrentPage();
		
		if (catalogViewerAutoPlayManager != null && !catalogViewerAutoPlayManager.isStopped())
			catalogViewerAutoPlayManager.startDelaysForPage(catalogPage);
		
		if (COIUIUtils.isCurrentOrientationForInteractiveCatalogLandscape(this, interactiveCatalog) ?
				metrics.getWidth() >= metrics.getHeight() : metrics.getWidth() <= metrics.getHeight()) {
			
			// Voice recognition follows the page: it is started with this page's voice-triggered
			// actions, or stopped when the page has none.
			if (Boolean.TRUE.equals(libraryCatalog.getEnableVoiceRecognition())) {
				ArrayList<BaseCatalogAction> speechRecognizerCurrentActions = catalogPage.getVoiceTriggerActions(this);
				if (speechRecognizerCurrentActions.size() > 0)
					catalogViewerSpeechRecognitionHelper.startSpeechRecognition(speechRecognizerCurrentActions);
				else
					catalogViewerSpeechRecognitionHelper.stopSpeechRecognition();
			}
			// The size adapter is built once, from the first size that passed the orientation
			// check; later pages only adapt themselves with adaptPageToCurrentWindow.
			if (screenMetrics == null) {
				screenMetrics = metrics;
				if (activateAdaptator) {
					interactiveCatalogSizeAdapter = new InteractiveCatalogSizeAdapter(interactiveCatalog);
					interactiveCatalogSizeAdapter.adaptCatalogToCurrentWindow(this,screenMetrics);
				}else {
					interactiveCatalogSizeNonZoomableElementsAdapter = new InteractiveCatalogSizeNonZoomableElementsAdapter(interactiveCatalog);
					interactiveCatalogSizeNonZoomableElementsAdapter.adaptCatalogToCurrentWindow(this,screenMetrics);
				}
				
			}
			// History grows only for navigation requested with addToStack; back/forward history
			// moves pass false so the stack is not rewritten.
			if (addToStack) {
				catalogHistoryManager.pushPage(catalogPage.getPageNumber());
			}
			setActionBarTitle(catalogPage.getTitle());

			// Two-page spread in magazine mode when the page is landscape for the current
			// orientation. With the first page on the left, page 5 gives leftPage 5 - 1 = 4,
			// showing 4 and 5. Otherwise the spreads are offset by one: page 4 gives 5 - 1 - 1 =
			// 3, showing 3 and 4, and page 0 gives -1, so page 0 is shown alone on the right.
			if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)
					&& COIUIUtils.isCurrentOrientationForCatalogPageLandscape(this, getCurrentCatalogPage())) {

				int pageNumber = getCurrentCatalogPage().getPageNumber();
				int leftPage;

				if (interactiveCatalog.isFirstPageLeft()) leftPage = pageNumber - (pageNumber % 2);
				else leftPage = pageNumber +1 - ((pageNumber +1) % 2) -1;

				CatalogPage catalogPageLeft = null;
				CatalogPage catalogPageRight = null;

				if (leftPage == -1) {
					catalogPageRight = catalogPage;
				} else {
					catalogPageLeft = interactiveCatalog.getPage(leftPage);
					// The right page is left null when the left page is the catalog's last one.
					if(interactiveCatalog.getNumberOfPages() > leftPage + 1){
						catalogPageRight = interactiveCatalog.getPage(leftPage + 1);
					}
				}
				
				if (activateAdaptator) {
					if (catalogPageLeft != null)
						interactiveCatalogSizeAdapter.adaptPageToCurrentWindow(catalogPageLeft,this);
					if (catalogPageRight != null)
						interactiveCatalogSizeAdapter.adaptPageToCurrentWindow(catalogPageRight,this);
				}else {
					if (catalogPageLeft != null)
						interactiveCatalogSizeNonZoomableElementsAdapter.adaptPageToCurrentWindow(catalogPageLeft,this);
					if (catalogPageRight != null)
						interactiveCatalogSizeNonZoomableElementsAdapter.adaptPageToCurrentWindow(catalogPageRight,this);
				}

				Size screenMetrics = new Size(rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight());
				currentCatalogScreenRenderer.renderPages(catalogPageLeft, catalogPageRight, screenMetrics, catalogHistoryManager);

				// After rendering into one renderer, the other drops its page views so only the
				// visible pair holds a page.
				if (currentCatalogScreenRenderer == catalogScreenRenderer1) {
					catalogScreenRenderer2.removeLeftAndRightViews();
				} else {
					catalogScreenRenderer1.removeLeftAndRightViews();
				}
			} else {
				if (activateAdaptator) {
					interactiveCatalogSizeAdapter.adaptPageToCurrentWindow(catalogPage,this);
				}else {
					interactiveCatalogSizeNonZoomableElementsAdapter.adaptPageToCurrentWindow(catalogPage,this);
				}
				if (COIUIUtils.isCurrentOrientationForCatalogPageLandscape(this, getCurrentCatalogPage())) {
					Size screenMetrics = new Size(rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight());
					currentCatalogScreenRenderer.renderPage(catalogPage, screenMetrics, catalogHistoryManager);	
				} else {
					Size screenMetrics = new Size(rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight());
					currentCatalogScreenRenderer.renderPage(catalogPage, screenMetrics, catalogHistoryManager);	
				}

				if (currentCatalogScreenRenderer == catalogScreenRenderer1) {
					catalogScreenRenderer2.removeLeftViews();
				} else {
					catalogScreenRenderer1.removeLeftViews();
				}
			}
			// Rendering is complete, so showCatalogPage accepts requests again.
			loadingPage = false;
			
			
			// Page-open actions run after rendering because they look up item views inside the
			// current page container.
			processPageActionsForEventType(ActionEventType.OPEN_PAGE);
			// Interstitials only appear on navigation that adds to history, so reloads and history
			// moves do not show them again.
			if (addToStack && !StringUtils.isEmpty(catalogPage.getAdMobUnitId())) {
				showingInterstitial = true;
				adMobInterstitialBannerHelper.manageInterstitialBannerForPage(catalogPage);
			} else {
				showingInterstitial = false;
			}
		}
	}

	/**
	 * Both containers get their own listener instance, which turns swipes and taps on either one
	 * into navigation.
	 */
	private void configureScrollGestureListener() {
		pageContainerView1.setListener(new PageContainerViewZoomListener());
		pageContainerView2.setListener(new PageContainerViewZoomListener());
	}

	/**
	 * Only button-like views trigger touch actions and a BUTTON_CLICKED event; the tracked path is
	 * catalog/page/item logical name.
	 */
	private void managePageButtonItemClicked(View view, BasePageItem pageItem) {
		if (view instanceof Button || view instanceof ImageButton) {
			processActionsForEventType(ActionEventType.EVENT_TOUCH, view);
			if (getCurrentCatalogPage() != null && interactiveCatalog != null) {
				String catalogPath = String.format("%s/%s/%s",
						interactiveCatalog.getTitle(),
						getCurrentCatalogPage().getTitle(),
						pageItem.getLogicalName());
				COInteractiveViewerApplication.getInstance()
					.getCoiTracker()
					.getTrackerManager()
					.trackEvent("VIEWER", 
							"BUTTON_CLICKED", 
							catalogPath);
				
			}
		}
	}

	/**
	 * The view's tag must hold the BasePageItem it was rendered from; all actions bound to the
	 * event run in order.
	 */
	private void processActionsForEventType(ActionEventType eventType, View view) {
		BasePageItem pageItem = (BasePageItem)view.getTag();
		ArrayList<BaseCatalogAction> actions = pageItem.getActionsForEvent().get(eventType);
		if (actions != null) {
			for (BaseCatalogAction action : actions) {
				processAction(action);
			}
		}
	}

	/**
	 * Runs the current page's actions for an event; requires a current page.
	 */
	private void processPageActionsForEventType(ActionEventType eventType) {
		ArrayList<BaseCatalogAction> actions = getCurrentCatalogPage().getActionsForEvent().get(eventType);
		if (actions != null) {
			for (BaseCatalogAction action : actions) {
				processAction(action);
			}
		}
	}

	/**
	 * Executes one catalog action against the visible page. Every action is first marked executed;
	 * only auto-play-always audio and video reset that mark so they can run again. Items are found
	 * by id in the current container, and most branches do nothing if the view is not there.
	 */
	protected void processAction(BaseCatalogAction action) {
		action.setExecuted(true);
		if (action instanceof GoToPageAction) {
			GoToPageAction gotoPageAction = (GoToPageAction)action;
			// An action with an auto-trigger delay keeps auto-play running; a user-triggered go-to
			// stops pending auto-play delays.
			showCatalogPage(gotoPageAction.getNumPage(), true, true, action.getAutoTriggerDelay() == null);
		} else if (action instanceof GoToPreviousViewAction) {
			showCatalogPage(catalogHistoryManager.getPreviousNumPageAndGoBack(), true, false, true);
		} else if (action instanceof GoToNextViewAction) {
			showCatalogPage(catalogHistoryManager.getNextNumPageAndGoNext(), true, false, true);
		} else if (action instanceof GoToPageAction) {
			GoToPageAction gotoPageAction = (GoToPageAction)action;
			showCatalogPage(gotoPageAction.getNumPage(), true, true, action.getAutoTriggerDelay() == null);
		} else if (action instanceof ShowHideAction) {
			// Show/hide with optional animation; the duration is given in seconds, e.g. 0.5 gives
			// 500 ms, and defaults to 1000 ms when missing.
			final ShowHideAction showHideAction = (ShowHideAction)action;
			final View searchedView = searchViewWithItemId(showHideAction.getItemId());
			if (searchedView != null) {
				if (showHideAction.getAnimationType() != null) {
					int duration;
					if (showHideAction.getAnimationDuration() == null) duration = 1000;
					else duration = (int)(showHideAction.getAnimationDuration() * 1000);
					if (ActionAnimationType.EASE_OUT.equals(showHideAction.getAnimationType())) {
						if (showHideAction.isHide()) {
							// Fade-out runs only on a visible view, and fade-in only on a hidden
							// one, so repeating the same action has no effect.
							if (searchedView.getVisibility() == View.VISIBLE) {
								Animation fadeOut = new AlphaAnimation(1, 0);
								fadeOut.setInterpolator(new DecelerateInterpolator());
								fadeOut.setDuration(duration);
								fadeOut.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										currentAnimatingViews.remove(searchedView);
										// The view is made invisible only when the fade ends,
										// since the alpha animation does not change visibility by
										// itself.
										CatalogViewerUtils.changeVisibilityView(searchedView, View.INVISIBLE);
									}
								});
								if (!currentAnimatingViews.contains(searchedView)) {
									currentAnimatingViews.add(searchedView);
									searchedView.startAnimation(fadeOut);
								}
							}
						} else {
							if (searchedView.getVisibility() != View.VISIBLE) {
								Animation fadeIn = new AlphaAnimation(0, 1);
								fadeIn.setInterpolator(new DecelerateInterpolator()); 
								fadeIn.setDuration(duration);
								fadeIn.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
										// The view must be visible when the fade-in starts,
										// otherwise the fade would not be drawn.
										CatalogViewerUtils.changeVisibilityView(searchedView, View.VISIBLE);
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										currentAnimatingViews.remove(searchedView);
									}
								});
								if (!currentAnimatingViews.contains(searchedView)) {
									currentAnimatingViews.add(searchedView);
									searchedView.startAnimation(fadeIn);
								}
							}
						}
					} else if (ActionAnimationType.FLIP_LEFT.equals(showHideAction.getAnimationType())
							|| ActionAnimationType.FLIP_RIGHT.equals(showHideAction.getAnimationType())){
						// Flip angles: hiding turns from 0 to 180 (left) or -180 (right); showing
						// turns back from that angle to 0.
						float startAngle;
						float endAngle;
						
						if (showHideAction.isHide()) {
							startAngle = 0f;
							
							if (ActionAnimationType.FLIP_LEFT.equals(showHideAction.getAnimationType()))
								endAngle = 180f; 
							else
								endAngle = -180f;
						} else {
							if (ActionAnimationType.FLIP_LEFT.equals(showHideAction.getAnimationType()))
								startAngle = 180f; 
							else
								startAngle = -180f;
							
							endAngle = 0f;
						}
						
						ObjectAnimator visToInvis = ObjectAnimator.ofFloat(searchedView,
								"rotationY", startAngle, endAngle);

						visToInvis.setDuration(duration);
						visToInvis.setInterpolator(new AccelerateInterpolator());
						visToInvis.addListener(new AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
								if (!showHideAction.isHide())
									CatalogViewerUtils.changeVisibilityView(searchedView, View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								currentAnimatingViews.remove(searchedView);
								CatalogViewerUtils.changeVisibilityView(searchedView, showHideAction.isHide() ? View.INVISIBLE : View.VISIBLE);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
						if (!currentAnimatingViews.contains(searchedView)) {
							currentAnimatingViews.add(searchedView);
							visToInvis.start();
						}
					} else {
						// Animation types other than EASE_OUT and the flips switch visibility at
						// once, like actions without animation.
						CatalogViewerUtils.changeVisibilityView(searchedView, showHideAction.isHide() ? View.INVISIBLE : View.VISIBLE);
					}
				} else {
					CatalogViewerUtils.changeVisibilityView(searchedView, showHideAction.isHide() ? View.INVISIBLE : View.VISIBLE);
				}
			}
		} else if (action instanceof PlayVideoAction) {
			PlayVideoAction showVideoAction = (PlayVideoAction)action;
			VideoContainerView videoContainerView = (VideoContainerView) searchViewWithItemId(showVideoAction.getItemId());
			if (videoContainerView != null) {
				// A video starts only once per activity unless its item is auto-play-always; those
				// are never recorded and stay not executed so they can fire again.
				if (!playedVideos.contains(showVideoAction.getItemId())) {
					if (!videoContainerView.getPageVideoItem().isAutoPlayAlways())
						playedVideos.add(showVideoAction.getItemId());
					else
						action.setExecuted(false);
					videoContainerView.playVideo();
				}
			}
		} else if (action instanceof StopVideoAction) {
			VideoContainerView videoContainerView = (VideoContainerView) searchViewWithItemId(((StopVideoAction)action).getItemId());
			if (videoContainerView != null)
				videoContainerView.stopVideo();
		} else if (action instanceof ResumeVideoAction) {
			VideoContainerView videoContainerView = (VideoContainerView) searchViewWithItemId(((ResumeVideoAction)action).getItemId());
			if (videoContainerView != null)
				videoContainerView.resumeVideo();
		} else if (action instanceof PauseVideoAction) {
			VideoContainerView videoContainerView = (VideoContainerView) searchViewWithItemId(((PauseVideoAction)action).getItemId());
			if (videoContainerView != null)
				videoContainerView.pauseVideo();
		} else if (action instanceof PlayAudioAction) {
			PlayAudioAction showAudioAction = (PlayAudioAction)action;
			AudioContainerView audioContainerView = (AudioContainerView) searchViewWithItemId(showAudioAction.getItemId());
			if (audioContainerView != null) {
				if (!playedAudios.contains(showAudioAction.getItemId())) {
					if (!audioContainerView.getPageAudioItem().isAutoPlayAlways())
						playedAudios.add(showAudioAction.getItemId());
					else
						action.setExecuted(false);
					audioContainerView.setVisibility(View.VISIBLE);
					// With playOnlyIfStopped, a sound that is already playing is not restarted
					// from the beginning.
					if (showAudioAction.isPlayOnlyIfStopped()) {
						if (!audioContainerView.isPlaying())
							audioContainerView.playAudio();
					} else {
						audioContainerView.playAudio();
					}
				}
			}
		} else if (action instanceof StopAudioAction) {
			AudioContainerView audioContainerView = (AudioContainerView) searchViewWithItemId(((StopAudioAction)action).getItemId());
			if (audioContainerView != null)
				audioContainerView.stopAudio();
		} else if (action instanceof ResumeAudioAction) {
			AudioContainerView audioContainerView = (AudioContainerView) searchViewWithItemId(((ResumeAudioAction)action).getItemId());
			if (audioContainerView != null)
				audioContainerView.resumeAudio();
		} else if (action instanceof PauseAudioAction) {
			AudioContainerView audioContainerView = (AudioContainerView) searchViewWithItemId(((PauseAudioAction)action).getItemId());
			if (audioContainerView != null)
				audioContainerView.pauseAudio();
		} else if (action instanceof ShowWebAction) {
			ShowWebAction showWebAction = (ShowWebAction)action;
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(showWebAction.getUrl()));
			startActivity(viewIntent);
		} else if (action instanceof CompositionTileChangeModeRotationAction) {
			((CompositionTilesView)searchViewWithItemId(((CompositionTileChangeModeRotationAction)action).getCompositionTilesItemId()))
				.setModeRotation();
		} else if (action instanceof CompositionTileSetCurrentTileAction) {
			CompositionTileSetCurrentTileAction setCurrentTileAction = (CompositionTileSetCurrentTileAction)action;
			CompositionTilesView tilesView = ((CompositionTilesView)searchViewWithItemId(setCurrentTileAction.getCompositionTilesItemId()));
			PageCompositionTilesTileItem tileItem = tilesView.getPageCompositionTilesItem().getTileWithCode(setCurrentTileAction.getTileCode());
			if (tileItem != null) {
				tilesView.setChangeModeTileWithTile(tileItem);
			}
		} else if (action instanceof CompositionTileSetCurrentTilesAction) {
			CompositionTileSetCurrentTilesAction setCurrentTilesAction = (CompositionTileSetCurrentTilesAction)action;
			CompositionTilesView tilesView = ((CompositionTilesView)searchViewWithItemId(setCurrentTilesAction.getCompositionTilesItemId()));
			PageCompositionTilesTileItem tileItem = tilesView.getPageCompositionTilesItem().getTileWithCode(setCurrentTilesAction.getTileCode());
			if (tileItem != null) {
				tilesView.setCurrentTiles(tileItem);
			}
		} else if (action instanceof GoToStateAction) {
			GoToStateAction gotoStateAction = (GoToStateAction)action;
			MultiStateObjectItemView multiStateView = ((MultiStateObjectItemView)searchViewWithItemId(gotoStateAction.getItemId()));
			if (multiStateView != null) {
				multiStateView.setState(gotoStateAction.getStateName());
			}
		} else if (action instanceof GoToNextStateAction) {
			GoToNextStateAction gotoNextStateAction = (GoToNextStateAction)action;
			MultiStateObjectItemView multiStateView = ((MultiStateObjectItemView)searchViewWithItemId(gotoNextStateAction.getItemId()));
			if (multiStateView != null) {
				multiStateView.goToNextState(gotoNextStateAction.isStopInLast());
			}
		} else if (action instanceof GoToPreviousStateAction) {
			GoToPreviousStateAction gotoPreviousStateAction = (GoToPreviousStateAction)action;
			MultiStateObjectItemView multiStateView = ((MultiStateObjectItemView)searchViewWithItemId(gotoPreviousStateAction.getItemId()));
			if (multiStateView != null) {
				multiStateView.goToPreviousState(gotoPreviousStateAction.isStopInFirst());
			}
		} else if (action instanceof ExitCatalogAction) {
			this.finish();
		} else if (action instanceof ToggleMenuAction) {
			toggleMenu();
		} else if (action instanceof AddEventToCalendarAction) {
			AddEventToCalendarAction addEventAction = (AddEventToCalendarAction)action;
			// Opens a calendar insert screen with title, location and description filled in. Times
			// are only set when a start date exists; a missing end date reuses the start, giving a
			// zero-length event.
			Intent calIntent = new Intent(Intent.ACTION_INSERT);
			calIntent.setType("vnd.android.cursor.item/event");
			calIntent.putExtra(Events.TITLE, addEventAction.getTitle());
			calIntent.putExtra(Events.EVENT_LOCATION, addEventAction.getEventAddress());
			calIntent.putExtra(Events.DESCRIPTION, addEventAction.getEventDescription());
			calIntent.putExtra(Events.ALL_DAY, false);
			
			if (addEventAction.getStartDate() != null) {
				GregorianCalendar calendarStart = new GregorianCalendar();
				calendarStart.setTime(addEventAction.getStartDate());
				calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarStart.getTimeInMillis());
				if (addEventAction.getEndDate() != null) {
					GregorianCalendar calendarEnd = new GregorianCalendar();
					calendarEnd.setTime(addEventAction.getEndDate());
					calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarEnd.getTimeInMillis());
				} else {
					calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarStart.getTimeInMillis());
				}
			}
			startActivity(calIntent);
		} else if (action instanceof StopAutoPlayAction) {
			if (catalogViewerAutoPlayManager != null)
				catalogViewerAutoPlayManager.stop();
		} else if (action instanceof StartAutoPlayAction) {
			// Auto-play actions have no effect when auto-play is disabled for the catalog, since
			// the manager is then never created.
			if (catalogViewerAutoPlayManager != null && getCurrentCatalogPage() != null)
				catalogViewerAutoPlayManager.startDelaysForPage(getCurrentCatalogPage());
		} else if (action instanceof ToggleAutoPlayAction) {
			if (catalogViewerAutoPlayManager != null && getCurrentCatalogPage() != null)
				catalogViewerAutoPlayManager.toggleDelays();
		} else if (action instanceof SetValueAction) {
			SetValueAction setValueAction = (SetValueAction)action;
			// Variable changes go through IOManager, scoped to the current page.
			IOManager.getInstance().setVariableValueForCatalogPage(setValueAction.getVariable(), setValueAction.getValue(), getCurrentCatalogPage());
		} else if (action instanceof AddValueAction) {
			AddValueAction addValueAction = (AddValueAction)action;
			IOManager.getInstance().addVariableValueForCatalogPage(addValueAction.getVariable(), addValueAction.getValue(), getCurrentCatalogPage());
		} else if (action instanceof SubstractValueAction) {
			SubstractValueAction substractValueAction = (SubstractValueAction)action;
			IOManager.getInstance().substractVariableValueForCatalogPage(substractValueAction.getVariable(), substractValueAction.getValue(), getCurrentCatalogPage());
		}
	}
	
	/**
	 * Captures the visible content as a JPEG and opens the system share sheet. The file is written
	 * to app-private storage under a timestamped name and exposed through FileProvider with read
	 * permission granted to the receiving app.
	 */
	class SharePageAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private File file;

		@Override
		protected Boolean doInBackground(Void... params) {

			FileOutputStream fos = null;
			try {

				// Capture and compression run in doInBackground; quality is 95 out of 100.
				Bitmap bitmap = COIUIUtils.getBitmapFromView(findViewById(android.R.id.content));
				String fileName = String.format("screenshot-%d.jpg", new Date().getTime());
				fos = openFileOutput(fileName, MODE_PRIVATE);
				// The File is kept so onPostExecute can build the content URI for it; it is set
				// only if opening the file succeeded.
				file = getFileStreamPath(fileName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			handler.post(new Runnable() {

				@Override
				public void run() {
					showProgressDialog(
							I18nUtils.getTranslatedResource(R.string.TR_CAPTURANDO_PANTALLA));
				}
			});
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

			handler.post(new Runnable() {

				@Override
				public void run() {
					hideProgressDialog();

					if (result) {

						final Intent sharingIntent = new Intent(Intent.ACTION_SEND);

						// The FileProvider authority is the package name plus ".screenshots".
						final Uri screenshotUri = FileProvider.getUriForFile(CatalogViewerActivity.this, getPackageName() + ".screenshots", file);

						sharingIntent.setType("image/jpeg");
						sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
						sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						startActivity(sharingIntent);
					} else {
						showErrorMessage(
								I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_CAPTURAR_LA_PANTALLA)); 

					}
				}
			});
		}
	}

	/**
	 * Item ids are resolved only inside the visible page container, so items on the hidden
	 * container are never matched.
	 */
	private View searchViewWithItemId(Long itemId) {
		return COIUIUtils.searchViewWithItemIdFromViewGroup(itemId, currentPageContainerView);
	}
	
	/**
	 * Creates the update manager once and starts a check on every call. A new library version
	 * replaces the library and refreshes the UI. A catalog download first checks whether the app
	 * itself must be updated; otherwise it registers for progress broadcasts, then binds to and
	 * starts the downloader service for the first direct valid catalog.
	 */
	private void checkUpdates() {
		if(appCatalogUpdateManager == null){
			appCatalogUpdateManager = new SingleAppCatalogUpdateManager(
				this.interactiveCatalog, new ISingleAppCatalogUpdateManager() {
	
    		@Override
			public void newLibraryVersionFound(final Library aLibrary) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (libraryCatalog != null) {
							libraryCatalog.setLibrary(aLibrary);
						}
						library = aLibrary;
						customizeUIWithLibraryInfo();
					}
				});
			}
	
			@Override
			public void startCatalogDownload() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						// Assumes the new library has at least one direct valid catalog, as the
						// download and notification code do.
						final LibraryCatalog catalog = library.getDirectValidCatalogs().get(0);
						if (catalog.updateAppNeeded()) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(CatalogViewerActivity.this);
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
							// The receiver is created and registered before the service starts so
							// no progress broadcast is missed; it unregisters itself when the
							// download finishes.
							configureDownloadCatalogBroadcastReceiver();
							registerDownloadBroadcastReceiver();
		
							Intent intent = new Intent(CatalogViewerActivity.this, LibraryCatalogDownloaderService.class);
							intent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
							intent.putExtra("EXTRA_CATALOG_ID", catalog.getCatalogId());
		
							serviceConnection = new CatalogDownloadServiceConnection();
							// Binding gives access to the service to remove or stop its
							// notification; starting it keeps the download running independently
							// of the binding.
							bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
							startService(intent);
						}
					}
				});
			}
		}, this, handler);
		}
		appCatalogUpdateManager.startCheck();
	}
	
	private void registerDownloadBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this)
			.registerReceiver(libraryCatalogDownloaderServiceBroadcastReceiver,
			    new IntentFilter("LibraryCatalogDownloaderService"));
	}
	
	private void unregisterDownloadBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this)
			.unregisterReceiver(libraryCatalogDownloaderServiceBroadcastReceiver);
	}
	
	/**
	 * Checks the application with the CDS service on every resume when enabled; if it is blocked,
	 * an error dialog (the server's message or a default) finishes the activity on confirmation.
	 * Available needs no action.
	 */
	private void checkAvailabilityIfNeeded() {
		if (COInteractiveViewerApplication.getInstance().isCdsCheckURL()) {
			CDSManager cdsManager = new CDSManager(this);
			cdsManager.checkAppAvailability(libraryLoadInfo, new ICDSCheckAvailabilityListener() {
				
				@Override
				public void applicationBlocked(final String errorMessage) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							hideProgressDialog();
							showErrorMessage(errorMessage != null ? 
									errorMessage 
									: I18nUtils.getTranslatedResource(R.string.TR_APPLICATION_BLOCKED), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
					});					
				}
				
				@Override
				public void applicationAvailable() {
				}
			});
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		String coiKey = BaseCatalogAction.convertKeyEventToCOIKey(event);
		if (coiKey != null && getCurrentCatalogPage() != null) {
			boolean actionProcessed = false;
			ArrayList<BaseCatalogAction> actions = getCurrentCatalogPage().getActionsForCOIKey(coiKey, this);
			if (actions != null && actions.size() > 0) {
				for (BaseCatalogAction action : actions) {
					processAction(action);
					actionProcessed = true;
				}
			}
			
			if (!actionProcessed && interactiveCatalog.isAutoPlayEnabled() && catalogViewerAutoPlayManager != null) {
				if (coiKey.equals("PLAY"))
					catalogViewerAutoPlayManager.startDelaysForPage(getCurrentCatalogPage());
				else if (coiKey.equals("STOP"))
					catalogViewerAutoPlayManager.stop();
				else if (coiKey.equals("PAUSE"))
					catalogViewerAutoPlayManager.stop();
				else if (coiKey.equals("PLAY_PAUSE"))
					catalogViewerAutoPlayManager.toggleDelays();
				else if (coiKey.equals("PREVIOUS") 
						|| coiKey.equals("LEFT")) {
					catalogViewerAutoPlayManager.stop();
					gotoPreviousPage();
				}
				else if (coiKey.equals("NEXT")
						|| coiKey.equals("RIGHT")) {
					catalogViewerAutoPlayManager.stop();
					goToNextPage();
				}
				else if (coiKey.equals("HOME")
						|| coiKey.equals("UP")) {
					catalogViewerAutoPlayManager.stop();
					showCatalogPage(0, true, true, true);
				}
				else if (coiKey.equals("END")
						|| coiKey.equals("DOWN")) {
					catalogViewerAutoPlayManager.stop();
					showCatalogPage(interactiveCatalog.getNumberOfPages() - 1, true, true, true);
				}
			}
		} 
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Moves forward, a full spread in magazine mode. Without a current page the start-page extra
	 * is advanced, clamped to the catalog's page count, and the page reloaded; e.g. a stored 4
	 * becomes 5. The move is blocked when the catalog's change page mode is DISABLED, and past the
	 * last page.
	 */
	private void goToNextPage() {
		if (getCurrentCatalogPage() == null) {
			if (libraryCatalog != null) {
				int pageNumber = getIntent().getIntExtra(EXTRA_START_PAGE_NUMBER, -1);
				if (pageNumber != -1) {
					int nextPageNumber = Math.min(libraryCatalog.getNumPages(), pageNumber + 1);
					getIntent().putExtra(EXTRA_START_PAGE_NUMBER, nextPageNumber);
					reloadCurrentPage();
				} else
					reloadCurrentPage();
			} else
				reloadCurrentPage();
		} else if (interactiveCatalog == null || interactiveCatalog.getLibraryCatalog() == null
				|| !ChangePageMode.DISABLED.equals(interactiveCatalog.getLibraryCatalog().getChangePageMode())) {
			int nextPageNumber = getNextPageNumber();
			if (nextPageNumber < interactiveCatalog.getNumberOfPages())
				showCatalogPage(nextPageNumber, true, true, true);
		}
	}
	
	/**
	 * Next page after the current spread. First page on the left: spreads are even/odd, so 4 -> 6
	 * and 5 -> 6. Otherwise spreads are odd/even, so 3 -> 5 and 4 -> 5. In single-page layouts it
	 * is simply +1.
	 */
	private int getNextPageNumber() {
		int pageNumber = getCurrentCatalogPage().getPageNumber();
		int nextPageNumber;
		if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)
				&& COIUIUtils.isCurrentOrientationForCatalogPageLandscape(this, getCurrentCatalogPage())) {
			if (interactiveCatalog.isFirstPageLeft()) {
				if (pageNumber%2==0) nextPageNumber = pageNumber+2;
				else nextPageNumber = pageNumber+1;
			} else {
				if (pageNumber%2==1) nextPageNumber = pageNumber+2;
				else nextPageNumber = pageNumber+1;
			}
		} else nextPageNumber = pageNumber+1;
		
		return nextPageNumber;
	}
	
	/**
	 * Moves back unless change page mode is DISABLED; getPreviousPageNumber may return a negative
	 * value on the first page, which is ignored. Without a current page it reloads.
	 */
	private void gotoPreviousPage() {
		if (getCurrentCatalogPage() == null) {
			reloadCurrentPage();
		} else if (interactiveCatalog == null || interactiveCatalog.getLibraryCatalog() == null
				|| !ChangePageMode.DISABLED.equals(interactiveCatalog.getLibraryCatalog().getChangePageMode())) {
			int previousPageNumber = getPreviousPageNumber();
			if (previousPageNumber >= 0) 
				showCatalogPage(previousPageNumber, true, true, true);
		}
	} 
	
	/**
	 * Previous page, landing on the right page of the previous spread. First page on the left: 4
	 * -> 3 and 5 -> 3. Otherwise: 3 -> 2 and 4 -> 2. Single pages step by 1, so page 0 gives -1.
	 */
	private int getPreviousPageNumber() {
		int pageNumber = getCurrentCatalogPage().getPageNumber();
		int previousPageNumber;
		if (interactiveCatalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)
				&& COIUIUtils.isCurrentOrientationForCatalogPageLandscape(this, getCurrentCatalogPage())) {
			if (interactiveCatalog.isFirstPageLeft()) {
				if (pageNumber%2==0) previousPageNumber = pageNumber-1;
				else previousPageNumber = pageNumber-2;
			} else {
				if (pageNumber%2==1) previousPageNumber = pageNumber-1;
				else previousPageNumber = pageNumber-2;
			}
		} else previousPageNumber = pageNumber-1;
		
		return previousPageNumber;
	}
	
	/**
	 * Sole setter for the current page; on a non-null page it also stores the page number in the
	 * intent and reports the page to the application's viewer status. Null only clears the field,
	 * keeping the stored number for reloads.
	 */
	private void setCurrentCatalogPage(CatalogPage catalogPage) {
		this._currentCatalogPage = catalogPage;
		if (catalogPage != null) {
			getIntent().putExtra(EXTRA_START_PAGE_NUMBER, catalogPage.getPageNumber());
			COInteractiveViewerApplication.getInstance().getCurrentViewerStatus().setOnCatalogViewer(catalogPage);
		}
	}
	
	private CatalogPage getCurrentCatalogPage() {
		return this._currentCatalogPage;
	}

	/**
	 * Translates container gestures into navigation: a right-to-left swipe goes forward,
	 * left-to-right goes back, each with a short vibration.
	 */
	class PageContainerViewZoomListener implements IZoomableAbsoluteLayoutListener {
		@Override
		public void onRightToLeft() {
			vibrateChangePage();
			goToNextPage();
		}

		@Override
		public void onLeftToRight() {
			vibrateChangePage();
			gotoPreviousPage();
		}

		@Override
		public boolean onTapUp(MotionEvent e) {
			try {
				if (interactiveCatalog != null && interactiveCatalog.getLibraryCatalog() != null) {
					int screenWidth = rootLayout.getWidth();
					if (libraryCatalog.isEnableTapNavigation()) {
						if ((e.getX())<0.2*screenWidth) {
							if (getCurrentCatalogPage() != null) {
								int previousPageNumber = getPreviousPageNumber();
								// Vibrates only when there is a page to go to, so a tap at the
								// first or last page does nothing.
								if (previousPageNumber >= 0) {
									vibrateChangePage();
									gotoPreviousPage();
								}
							} else {
								// With no page rendered yet, the stored start page is moved and
								// the page reloaded instead; the back step is clamped at 0.
								int pageNumber = getIntent().getIntExtra(EXTRA_START_PAGE_NUMBER, -1);
								if (pageNumber != -1) {
									int previousPageNumber = Math.max(0, pageNumber - 1);
									getIntent().putExtra(EXTRA_START_PAGE_NUMBER, previousPageNumber);
									reloadCurrentPage();
								} else
									reloadCurrentPage();
							}
						} else if ((e.getX())>0.8*screenWidth) {
							if (getCurrentCatalogPage() != null) {
								int nextPageNumber = getNextPageNumber();
								if (nextPageNumber < interactiveCatalog.getNumberOfPages()) {
									vibrateChangePage();
									goToNextPage();
								}
							} else {
								int pageNumber = getIntent().getIntExtra(EXTRA_START_PAGE_NUMBER, -1);
								if (pageNumber != -1) {
									int nextPageNumber = Math.min(libraryCatalog.getNumPages(), pageNumber + 1);
									getIntent().putExtra(EXTRA_START_PAGE_NUMBER, nextPageNumber);
									reloadCurrentPage();
								} else
									reloadCurrentPage();
							}
						} else {
							if (libraryCatalog.isShowCatalogMenu() || libraryCatalog.isShowPageSlider())
								toggleMenuAndFooter();
						} 
					} else {
						if (libraryCatalog.isShowCatalogMenu() || libraryCatalog.isShowPageSlider())
							toggleMenuAndFooter();
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return false;
		}

		/**
		 * A 25 ms pulse marks a page change.
		 */
		private void vibrateChangePage() {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
		}

	}

	/**
	 * Handles remote device commands; the flags make the default handler finish this viewer before
	 * it deletes or opens another catalog.
	 */
	class DeviceCommandActivityBroadcastReceiverHelperListener extends DefaultDeviceCommandActivityBroadcastReceiverListener {
		
		public DeviceCommandActivityBroadcastReceiverHelperListener(Activity context) {
			super(context);
			
			setFinishCurrentActivityBeforeDeletingCatalog(true);
			setFinishCurrentActivityBeforeOpeningCatalog(true);			
		}
		
		@Override
		public void openCatalog(LibraryCatalog catalog) {
			super.openCatalog(catalog);
		}
		
		@Override
		public void openCatalogPage(LibraryCatalog catalog, int numPage) {
			if (libraryCatalog != null 
					&& libraryCatalog.getCatalogId().equals(catalog.getCatalogId())) {
				showCatalogPage(numPage, true, true, true);
			} else {
				super.openCatalogPage(catalog, numPage);
			}
		}
		
	}
	

	/**
	 * Loads everything the viewer needs off the UI thread: the library (from the cache or the
	 * bundled initial package), the catalog, the InteractiveCatalog and the start page. Whenever
	 * library or catalog cannot be resolved the activity finishes. The UI setup is posted to the
	 * handler, and any exception shows a generic error instead.
	 */
	class LoadLibraryThread extends Thread {
		@Override
		public void run() {
			try {
				library = libraryLoadInfo.getCachedLibrary();
				if (library == null && libraryLoadInfo.getInitialLibraryXML() != null) {
					if (libraryLoadInfo.processInitialLibraryPackage(CatalogViewerActivity.this))
						library = libraryLoadInfo.getCachedLibrary();
				}
				if (library == null) {
					finish();
				} else {
					COInteractiveViewerApplication.getInstance()
							.getCoiTracker()
							.configureAnalyticsTrackerForLibraryAndUsername(
									library,
									COInteractiveViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId(libraryLoadInfo.getLibraryId()));
					libraryCatalog = library.getCatalogWithId(libraryCatalogId);
					// A catalog that is missing or not yet downloaded is accepted only if
					// processInitialCatalog can supply it.
					if ((libraryCatalog == null || !libraryCatalog.isDownloaded())
							&& !libraryLoadInfo.processInitialCatalog(CatalogViewerActivity.this, libraryCatalog)) {
						finish();
					} else {
						final int numCatalogPage = getIntent().getIntExtra(EXTRA_START_PAGE_NUMBER, 0);
						
						interactiveCatalog = InteractiveCatalog.buildInteractiveCatalogWithLibraryCatalog(libraryCatalog);
						// The start page is loaded and its webzips processed here so that work
						// stays off the UI thread.
						CatalogPage catalogPage = interactiveCatalog.getPage(numCatalogPage);
						catalogPage.processWebzips();
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
								
								configureActionBarAppearance();
								// Rebuilds the options menu now that the catalog is known, so
								// refreshActionBarButtons can show the right items.
								invalidateOptionsMenu();
								
								if (!libraryCatalog.isShowCatalogMenu())
									hideActionBar();
								
								if (libraryCatalog.isEnableTapNavigation() || libraryCatalog.isShowCatalogMenu() || libraryCatalog.isShowPageSlider())
									showControlsAnimation();
								
								if (interactiveCatalog.isAutoPlayEnabled())
									catalogViewerAutoPlayManager = new CatalogViewerAutoPlayManager(CatalogViewerActivity.this);
								
								if (Boolean.TRUE.equals(libraryCatalog.getEnableVoiceRecognition()))
									catalogViewerSpeechRecognitionHelper = new CatalogViewerSpeechRecognitionHelper(CatalogViewerActivity.this, libraryCatalog);
								
								// Renderers are created only now, since they need the loaded
								// catalog; both share the listener logic and persistentViews.
								persistentViews = new ArrayList<View>();
								catalogScreenRenderer1 = 
										new CatalogScreenRenderer(CatalogViewerActivity.this,
												pageContainerView1,
												rootLayout,
												interactiveCatalog,
												null,
												new IPageItemActionListener() {
													@Override
													public void imageButtonClicked(View button) {
														managePageButtonItemClicked(button, (BasePageItem)button.getTag());
													}
												}, persistentViews);
								catalogScreenRenderer2 = 
										new CatalogScreenRenderer(CatalogViewerActivity.this,
												pageContainerView2,
												rootLayout,
												interactiveCatalog,
												null,
												new IPageItemActionListener() {
													@Override
													public void imageButtonClicked(View button) {
														managePageButtonItemClicked(button, (BasePageItem)button.getTag());
													}
												}, persistentViews);
								customizeUIWithLibraryInfo();
								// Skips the first page if one was already rendered meanwhile, so
								// the start page does not override it.
								if (getCurrentCatalogPage() == null)
									showCatalogPage(numCatalogPage, true, true, true);
								COInteractiveViewerApplication.getInstance().getScheduler().start(library);
								
							}
						});
						// Cleared on the worker thread right after posting, before the posted
						// setup has run; loadLibrary only checks it together with library being
						// null.
						loadingLibrary = false;
						if (interactiveCatalog.isCheckUpdates()){
							checkUpdates();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				handler.post(new Runnable() {

					@Override
					public void run() {
						hideProgressDialog();
						showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
					}

				});
			}
		}

		/**
		 * Flashes the navigation hints and controls once: they are shown when the fade starts
		 * after a 500 ms offset and hidden again when the 500 ms fade ends. One Animation instance
		 * drives all three views.
		 */
		protected void showControlsAnimation() {
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new DecelerateInterpolator(0.5f));
			fadeOut.setStartOffset(500);
			fadeOut.setDuration(500);
			fadeOut.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (libraryCatalog.isEnableTapNavigation()) {
						tapLeftImageView.setVisibility(View.VISIBLE);
						tapRightImageView.setVisibility(View.VISIBLE);
					}
					if (libraryCatalog.isShowCatalogMenu())
						showMenu();
					if (libraryCatalog.isShowPageSlider())
						showPageSlider();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (libraryCatalog.isEnableTapNavigation()) {
						tapLeftImageView.setVisibility(View.GONE);
						tapRightImageView.setVisibility(View.GONE);
					}
					if (libraryCatalog.isShowCatalogMenu())
						hideMenu();
					if (libraryCatalog.isShowPageSlider())
						hidePageSlider();
				}
			});
			tapLeftImageView.startAnimation(fadeOut);
			tapRightImageView.startAnimation(fadeOut);
			sliderContainer.startAnimation(fadeOut);
		}
	}
	
	/**
	 * Tracks the binding to the downloader service. _mBound decides whether unbinding is needed,
	 * and exceptions from unbindService are ignored.
	 */
	class CatalogDownloadServiceConnection implements ServiceConnection {
		private boolean _mBound;
		private LibraryCatalogDownloaderService _mService;

        @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LibraryCatalogDownloaderService.LocalBinder binder = (LibraryCatalogDownloaderService.LocalBinder) service;
			_mService = binder.getService();
			_mBound = true;
        }
        
        /**
         * Both notification removal and stop act on the library's first direct valid catalog, the
         * same one checkUpdates downloads.
         */
        public void removeNotification() {
        	if (_mService != null)
        		_mService.removeNotificationForCatalog(library.getDirectValidCatalogs().get(0));
        }

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			_mBound = false;
		}
		
		public void unBind() {
			if (_mBound) {
				try {
					unbindService(this);
				} catch (Exception e) {
				}
			}
		}
		
		public void stop() {
			if (_mService != null)
				_mService.stopDownloadForCatalog(library.getDirectValidCatalogs().get(0));
		}
		
	};
	
	/**
	 * Builds the receiver for the downloader's local broadcasts, which name the catalog and event
	 * type in extras. A successful finish removes the notification, marks the catalog downloaded
	 * and offers to reload the library; a failure shows an error. Either way the receiver
	 * unregisters itself. Size-calculating events are ignored.
	 */
	private void configureDownloadCatalogBroadcastReceiver() {
		
		libraryCatalogDownloaderServiceBroadcastReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
				  final LibraryCatalog catalog = library.getCatalogWithId(intent.getStringExtra(
						  "LOCAL_BROADCAST_EXTRA_CATALOG_ID"));
		    	  String localBroadcastType = intent.getStringExtra("LOCAL_BROADCAST_TYPE");
		    	  LogUtils.d(localBroadcastType);
		    	  if (localBroadcastType.equals("LOCAL_BROADCAST_TYPE_FINISH")) {
		    		  boolean finishedOk = intent.getBooleanExtra("LOCAL_BROADCAST_EXTRA_RESULT", false);
		    		  if (finishedOk) {
		    			  if (serviceConnection != null)
		    				  serviceConnection.removeNotification();
		    			  catalog.setIsDownloaded(true);
		    			  handler.post(new Runnable() {
							
								@Override
								public void run() {
									hideProgressDialog();
									hideDownloadProgress();
									AlertDialog.Builder dialog = new AlertDialog.Builder(CatalogViewerActivity.this);
									dialog.setTitle(I18nUtils.getTranslatedResource(R.string.info));
									dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZACION_DESCARGADA_ABRIR));
									dialog.setCancelable(false);
									dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_ABRIR), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Reloading rebuilds the viewer from the library so
											// the freshly downloaded catalog is opened.
											reloadLibrary();
										}
									});
									dialog
									.show();
								}
							});
		    		  } else {
		    			  hideDownloadProgress();
		    			  showErrorMessage(
		    			  I18nUtils.getTranslatedResource(R.string.TR_SE_HA_PRODUCIDO_UN_ERROR_EN_LA_DESCARGA_DEL_CATALOGO_VUELVALO_A_INTENTAR));
		    		  }
		    		  unregisterDownloadBroadcastReceiver();
		    	  } else if (localBroadcastType.equals("LOCAL_BROADCAST_TYPE_PROGESS_STARTED")) {
		    		  handler.post(new Runnable() {
							
							@Override
							public void run() {
								changeScreenProgressDialogProgress(
										I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION),
											0);
								
							}
						});
		    	  } else if (localBroadcastType.equals("LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE")) {
		    		  
						      
		    	  }else if (localBroadcastType.equals("LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED")) {
		    		  final long downloadedSize = intent.getLongExtra("LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE", 0);
		    		  final long totalSize = intent.getLongExtra("LOCAL_BROADCAST_EXTRA_TOTAL_SIZE", 0);
		    		  final String message = String.format(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION_D_DE_D_STRING_SHORT),
				  				 		  				 SizeUtils.sizeToString(downloadedSize),
															 SizeUtils.sizeToString(totalSize));
		    		  handler.post(new Runnable() {
							
							@Override
							public void run() {
								// The fraction drives the bar: e.g. 25 MB of 100 MB gives 0.25,
								// shown as 25 of the bar's max of 100.
								float progress = (float)downloadedSize / totalSize;
								changeScreenProgressDialogProgress(message, progress);
							}
						});
		    	  }
			  }
			};
	}
	
	/**
	 * Styles the download indicator with the theme's toolbar colours. The track uses the tint
	 * colour at 50% alpha; progress and secondary progress share a ClipDrawable anchored left, so
	 * the bar fills left to right. The max of 100 matches the fractions passed to
	 * changeScreenProgressDialogProgress.
	 */
	private void configureProgressDialog() {
		
		LayerDrawable progress =  (LayerDrawable)getResources().getDrawable(R.drawable.download_progress);
		
		GradientDrawable bgProgress = (GradientDrawable)getResources().getDrawable(
				R.drawable.download_progress_background);
		bgProgress.setColor(COIUIUtils.colorWithAlpha(getThemeToolbarTintColor(), 0.5f));
		progress.setDrawableByLayerId(android.R.id.background, bgProgress);
		
		GradientDrawable fgProgress = (GradientDrawable)getResources().getDrawable(
				R.drawable.download_progress_background);
		fgProgress.setColor(getThemeToolbarTintSecondaryColor());
		ClipDrawable fgClipProgress = new ClipDrawable(fgProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
				progress.setDrawableByLayerId(android.R.id.secondaryProgress, fgClipProgress);
		progress.setDrawableByLayerId(android.R.id.progress, fgClipProgress);
		progressBar.setProgressDrawable(progress);
		progressBar.setMax(100);
		
		txtSize.setTextColor(getThemeToolbarTintSecondaryColor());
		
		GradientDrawable bgButton = (GradientDrawable)getResources().getDrawable(R.drawable.bg_round_button);
		bgButton.setColor(getThemeToolbarBackgroundColor());
		// setBackground exists from Jelly Bean on; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			downloadContainer.setBackground(bgButton);
		} else {
			downloadContainer.setBackgroundDrawable(bgButton);
		}
	}
	
	/**
	 * progress is a fraction from 0 to 1; the container is made visible on every update, so the
	 * first progress event also reveals it.
	 */
	private void changeScreenProgressDialogProgress(String message, float progress) {
		downloadContainer.setVisibility(View.VISIBLE);
		txtSize.setText(message);
		progressBar.setProgress((int)(progressBar.getMax() * progress));
	}
	
	private void hideDownloadProgress() {
		downloadContainer.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_two_item, menu);

		actionMoreMenuItem = menu.findItem(R.id.action_right); 
		Bitmap moreIcon = GenericUtils.changeResourceColor(CatalogViewerActivity.this, R.drawable.ic_action_more, getThemeToolbarTintSecondaryColor());
		actionMoreMenuItem.setIcon(new BitmapDrawable(getResources(), moreIcon));
		actionMoreMenuItem.setVisible(false);

		indexMenuItem = menu.findItem(R.id.action_left);
		Bitmap indexIcon = GenericUtils.changeResourceColor(CatalogViewerActivity.this, R.drawable.ic_action_index, getThemeToolbarTintSecondaryColor());
		indexMenuItem.setIcon(new BitmapDrawable(getResources(), indexIcon));
		indexMenuItem.setVisible(false);

		refreshActionBarButtons();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle the menu item
		int itemId = item.getItemId();
		// Both items need a loaded catalog and a current page. The left item either jumps to the
		// catalog's index page (CATALOG_PAGE index type) or opens the index fragment, and in both
		// cases still falls through to super.
		if (interactiveCatalog != null) {
			if (itemId == R.id.action_right) {
				final MenuManagerFragment fragment = MenuManagerFragment.newInstance("MENU_TYPE_VIEWER",
						getCurrentCatalogPage().getPageNumber(), interactiveCatalog);
				fragment.setListener(this);
				fragment.show(getSupportFragmentManager(), "MENU_MANAGER");
				return true;
			} else if (itemId == R.id.action_left) {
				if (interactiveCatalog.getIndexType().equals(InteractiveCatalogIndexType.CATALOG_PAGE)) {
					if (interactiveCatalog.getIndexPageNumber() != null) {
						showCatalogPage(interactiveCatalog.getIndexPageNumber(), true, true, true);
					}
				} else {
					final MenuManagerFragment fragment = MenuManagerFragment.newInstance(getCurrentCatalogPage().getPageNumber(), interactiveCatalog);
					fragment.setPageListener(this);
					fragment.show(getSupportFragmentManager(), "MENU_MANAGER");
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemSelected(String dialogKey, String itemKey) {
		if ("MENU_TYPE_VIEWER".equals(dialogKey)) {
			 if (I18nUtils.getTranslatedResource(R.string.TR_COMPARTIR).equals(itemKey)) {
				 shareCurrentPage();
			 } else if (I18nUtils.getTranslatedResource(R.string.TR_MARCAR_PAGINA).equals(itemKey)
					 || I18nUtils.getTranslatedResource(R.string.TR_DESMARCAR_PAGINA).equals(itemKey)) {
					toogleBookmarkPage();
			 } else if (I18nUtils.getTranslatedResource(R.string.TR_BUSCAR).equals(itemKey)) {
				showSearchView();
			 }
		 }
	}

	@Override
	public Library getCurrentLibrary() {
		return library;
	}
	
}
