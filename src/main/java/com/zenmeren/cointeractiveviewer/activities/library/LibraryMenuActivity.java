/*
 * Shows a library's catalogs in a grid with a banner carousel on top, and handles navigating
 * folders, buying, downloading and archiving catalogs. A LibraryLoadInfo from the intent, or from
 * the application's own extras, supplies a cached or bundled library and a BaseLibraryDownloader
 * that fetches newer versions. Each loaded library passes through setCurrentLibraryAndManageCDS,
 * which may first filter it by the publication ids a CDS server returns. After that,
 * doSetCurrentLibrary makes it current and rebuilds the UI. Catalog downloads run in
 * LibraryCatalogDownloaderService: the activity both starts and binds it per catalog, and follows
 * progress through local broadcasts that are registered only between onResume and onPause.
 */
package com.zenmeren.cointeractiveviewer.activities.library;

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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.zenmeren.codroidbilling.util.IabHelper;
import com.zenmeren.codroidbilling.util.IabResult;
import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.cointeractiveviewer.COInteractiveConstants;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DefaultDeviceCommandActivityBroadcastReceiverListener;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.activities.ISearchListener;
import com.zenmeren.cointeractiveviewer.activities.downloads.DownloadsListActivity;
import com.zenmeren.cointeractiveviewer.activities.help.HelpActivity;
import com.zenmeren.cointeractiveviewer.activities.library.adapter.CategoryListAdapter;
import com.zenmeren.cointeractiveviewer.activities.library.adapter.LibraryBannersAdapter;
import com.zenmeren.cointeractiveviewer.activities.subscriptions.ISubscriptionsFragmentListener;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability.ICDSCheckAvailabilityListener;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.ICDSValidApplicationPublicationsListener;
import com.zenmeren.cointeractiveviewer.customviews.HeaderGridView2;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.downloader.folder.IIntelligentFolderManagerListener;
import com.zenmeren.cointeractiveviewer.downloader.folder.IntelligentFolderManager;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.menu.MenuManagerFragment;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuTextManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.listeners.IOnListItemSelected;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.notifications.ActivitiyNotificationBroadcastMessageReceiver;
import com.zenmeren.cointeractiveviewer.payment.COIPaymentManager;
import com.zenmeren.cointeractiveviewer.payment.ILibraryCatalogPurchaseListener;
import com.zenmeren.cointeractiveviewer.payment.ILibrarySubscriptionPurchaseListener;
import com.zenmeren.cointeractiveviewer.payment.IUpdateLibraryProductPaymentListener;
import com.zenmeren.cointeractiveviewer.utils.COAppI18n;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.cointeractiveviewer.utils.COInteractiveSizeUtils;
import com.zenmeren.cointeractiveviewer.utils.GenericUtils;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.SizeUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.genericviewflow.CircleFlowIndicator;
import com.zenmeren.genericviewflow.ViewFlow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class LibraryMenuActivity extends ActionBarBaseActivity implements IOnListItemSelected {
    /**
     * Current library. It stays null until the first library is accepted, and again for a moment
     * during changeLanguage. Most UI methods below, such as refreshLibraryUI, performSearch and
     * goUpFolder, dereference it without a check, so they must run only after it is set.
     */
    private Library library;
    public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";
    private String searchFilter;
    /**
     * Created during instance construction on the main thread, so it is tied to the main looper.
     * Every handler.post below therefore moves a background callback onto the UI thread before it
     * touches views or dialogs.
     */
    private Handler handler = new Handler();
    private LibraryDetailActivityLibraryDownloaderListener libraryDetailActivityLibraryDownloaderListener;
    private BaseLibraryDownloader libraryDownloader;
    /**
     * Holds one bound service connection per catalog id for downloads started from this screen.
     * Entries stay here after onStop unbinds them and are removed only by
     * removeCatalogFromCurrentDownloads.
     */
    private HashMap<String, CatalogDownloadServiceConnection> catalogDownloaderServices = new HashMap<String, CatalogDownloadServiceConnection>();
    /**
     * List of catalogs currently being downloaded. The catalog list listener hands this same list
     * out through getCatalogsDownloading, and the download broadcast receiver checks membership to
     * decide whether a failed download still deserves an error dialog.
     */
    private ArrayList<LibraryCatalog> catalogsDownloading = new ArrayList<LibraryCatalog>();
    private HeaderGridView2 gridView;
    private LibraryCatalogListListener libraryCatalogListListener;
    private SubscriptionsListListener subscriptionsListListener;
    private BroadcastReceiver libraryCatalogDownloaderServiceBroadcastReceiver;
    private LibraryLoadInfo libraryLoadInfo;
    private ActivitiyNotificationBroadcastMessageReceiver notificationMessageReceiver;
    private BroadcastReceiver syncManagerBroadcastReceiver;
    /**
     * True while a CDS publication-id request is in flight. onResume reads it to skip its own
     * updateLibrary call, since each CDS callback path that accepts a library calls updateLibrary
     * itself.
     */
    private boolean retrievingCDSInfo;
    /**
     * Becomes true after the first successful CDS answer. While false, CDS requests show a
     * blocking progress dialog, and a cancelled login closes the activity.
     */
    private boolean validPublicationApplicationIdsRetrieved = false;
    /**
     * Assigned only by loadStoreProducts, so it stays null for libraries without SKUs. In that
     * case buyCatalog and buySubscription fall through to the "product not available" message.
     */
    private COIPaymentManager paymentManager;
    private DeviceCommandActivityBroadcastReceiverHelper deviceCommandActivityBroadcastReceiverHelper;
    /**
     * Prevents overlapping store-product loads. It is cleared from the background thread's
     * callbacks or its catch block.
     */
    private boolean loadingStoreProducts = false;
    private MenuItem settingsMenuItem;
    private View bannerViewFlowContainer;
    private ViewFlow bannerViewFlow;
    private CircleFlowIndicator bannerViewFlowIndicator;
    /**
     * Banners for the current orientation, rebuilt by refreshLibraryHeader. The carousel runnable
     * takes its modulo from this list's size.
     */
    private ArrayList<LibraryBanner> currentBanners;
    private LibraryBannersAdapter libraryBannersAdapter;
    private IntelligentFolderManager intelligentFolderManager;

    /**
     * Carousel step that advances one banner and wraps at the end. For example, with 3 banners and
     * position 2 selected, (2 + 1) % 3 = 0 returns to the first banner. It then re-posts itself
     * after getBannerInterval() seconds (a value of 5 gives a 5000 ms delay). The chain keeps
     * running until removeCallbacks is called in onDestroy, changeLanguage or
     * refreshLibraryHeader.
     */
    private Runnable updateBanner = new Runnable() {
        @Override
        public void run() {
            int imagePosition = (bannerViewFlow.getSelectedItemPosition() + 1) % currentBanners.size();
            bannerViewFlow.setSelection(imagePosition);
            handler.postDelayed(updateBanner, library.getBannerInterval() * 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //No title and keep the screen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before any content is set, so the window flags come before
        // super.onCreate and setContentView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category_list);

        //Load data from extra
        this.libraryLoadInfo = this.getIntent().getParcelableExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO);
        // Without the extra, the activity was launched directly as the app's entry point, so the
        // load info is built from the application's own package data.
        if (this.libraryLoadInfo == null) {
            this.cofigureStartFromApplication();
        }
        //LibraryDownloader listener
        this.libraryDetailActivityLibraryDownloaderListener = new LibraryDetailActivityLibraryDownloaderListener();
        // The downloader comes from the load info, which must be non-null by this point. Its
        // listener is attached before loadLibraryFromLibraryLoadInfo so that no download callback
        // can arrive without a receiver.
        this.libraryDownloader = this.libraryLoadInfo.getLibraryDownloader();
        this.libraryDownloader.setDownloaderListener(this.libraryDetailActivityLibraryDownloaderListener);


        //manage possible launching from a notification
        COInteractiveViewerApplication.getInstance().manageNotificationInOnCreate(this, getIntent());
        this.notificationMessageReceiver = new ActivitiyNotificationBroadcastMessageReceiver(this, new Handler());

        // Routes device-level commands (download, delete, downloaded) into this activity's catalog
        // methods. Registration is toggled in onResume and onPause.
        this.deviceCommandActivityBroadcastReceiverHelper = new DeviceCommandActivityBroadcastReceiverHelper(this, new DeviceCommandActivityBroadcastReceiverHelperListener(this));

        //configure gridview
        this.gridView = findViewById(R.id.category_list_gridview);
        // Grid positions are resolved against the original adapter rather than the one the grid
        // wraps, so header rows never shift the catalog index. A null adapter (no library yet) or
        // a null item makes the click do nothing.
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int actionPosition,
                                    long id) {
                ListAdapter adapter = gridView.getOriginalAdapter();
                if (adapter != null) {
                    LibraryCatalog libraryCatalog = (LibraryCatalog) adapter.getItem(actionPosition);
                    if (libraryCatalog != null) {
                        showCatalog(libraryCatalog);
                    }
                }
            }
        });
        // Closing the search view restores the full index. Each keystroke and each submit
        // refilters the catalogs right away through performSearch.
        this.configureSearchView(new ISearchListener() {
            @Override
            public void onSearchViewClosed() {
                cancelSearch();
            }

            @Override
            public void onSearchViewSubmit(String filter) {
                performSearch(filter);
            }

            @Override
            public void onSearchViewTextChanged(String filter) {
                performSearch(filter);
            }
        });

        // Must run after gridView is found, because it adds the header there, and before loading
        // the library, because refreshLibraryHeader needs the banner views it creates.
        this.configureBannerView();

        //intentamos raccionar a la info cargada en el libraryLoadInfo
        this.loadLibraryFromLibraryLoadInfo();


    }

    /**
     * Builds the load info from the application's package extras. If no cached library exists but
     * a bundled library XML is present, the XML is processed now so that a library is ready on the
     * first load. A NameNotFoundException is only printed, which leaves libraryLoadInfo null.
     */
    private void cofigureStartFromApplication() {
        try {
            this.libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(this);
            if (!this.libraryLoadInfo.hasCachedLibrary()) {
                if (this.libraryLoadInfo.getInitialLibraryXML() != null) {
                    this.libraryLoadInfo.processInitialLibraryPackage(this);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void configureActionBarAppearance() {
        super.configureActionBarAppearance();

        String launchMode = COInteractiveViewerApplication.getInstance().getLaunchMode();
        // In LIBRARY launch mode this screen is the root, so the toolbar shows no up button.
        if ("LIBRARY".equals(launchMode)) {
            this.setUpButton(false);
        }
    }

    /**
     * Inflates the banner header into the grid and keeps references to the carousel container, the
     * ViewFlow and its indicator. The indicator starts GONE and is shown later only when there is
     * more than one banner.
     */
    private void configureBannerView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup rootView = findViewById(R.id.category_list_root);
        View headerView = inflater.inflate(R.layout.fragment_list_catalogs_library_grid_header, rootView, false);
        this.gridView.addHeaderView(headerView);
        this.bannerViewFlowContainer = headerView.findViewById(R.id.fragment_list_catalogs_library_menu_banner_viewflow);
        this.bannerViewFlow = headerView.findViewById(R.id.coi_common_viewflow);
        this.bannerViewFlowIndicator = headerView.findViewById(R.id.coi_common_viewflow_indicator);
        this.bannerViewFlowIndicator.setVisibility(View.GONE);
    }

    /**
     * Prefers the cached library. Otherwise it processes the bundled initial XML and uses the
     * result if processing succeeds and leaves a cached library behind. If neither source gives a
     * library, nothing is shown until the downloader delivers one. Both paths pass useDefaultUser
     * = true to the CDS step.
     */
    private void loadLibraryFromLibraryLoadInfo() {
        Library aLibrary = this.libraryLoadInfo.getCachedLibrary();
        if (aLibrary != null) {
            this.setCurrentLibraryAndManageCDS(aLibrary, true);
        } else {
            if (this.libraryLoadInfo.getInitialLibraryXML() != null) {
                if (this.libraryLoadInfo.processInitialLibraryPackage(this)) {
                    aLibrary = this.libraryLoadInfo.getCachedLibrary();
                    if (aLibrary != null) {
                        this.setCurrentLibraryAndManageCDS(aLibrary, true);
                    }
                }
            }
        }
    }

    /**
     * Unbinds every catalog download connection while the services keep running, since they were
     * also started with startService. The map entries are kept, so pauseCatalog can still find a
     * connection after the activity restarts.
     */
    @Override
    public void onStop() {
        super.onStop();
        // unbind the catalog downloader services
        Collection<CatalogDownloadServiceConnection> serviceConnections = this.catalogDownloaderServices.values();
        Iterator<CatalogDownloadServiceConnection> iterator = serviceConnections.iterator();
        while (iterator.hasNext()) {
            CatalogDownloadServiceConnection serviceConnection = iterator.next();
            serviceConnection.unBind();
        }
    }

    /**
     * Listens for the sync server's "library updated" broadcast. It reacts only when the
     * broadcast's LIBRARY_ID equals the current library's id, then tells the user and starts a
     * download of the new library version on the UI thread.
     */
    private void configureSyncManagerListener() {
        this.syncManagerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String libraryId = intent.getStringExtra("LIBRARY_ID");
                if (libraryId != null && library != null && libraryId.equals(library.getLibraryId())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showInfoMessage(I18nUtils.getTranslatedResource(R.string.TR_CURRENT_LIBRARY_UPDATED));
                            updateLibrary();
                        }
                    });
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(this.syncManagerBroadcastReceiver, new IntentFilter("NOTIFICATION_SYNC_SERVER_LIBRARY_UPDATED_LIBRARY_ID"));
    }

    private void unconfigureSyncManagerListener() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncManagerBroadcastReceiver);
    }

    /**
     * Clears the cached username and password for this library id and forgets the valid
     * publication ids. Resetting the retrieved flag means the CDS request shows its progress
     * dialog again and can close the activity if the login is cancelled. The library is then
     * re-filtered through CDS with the default user.
     */
    protected void doLogout() {
        COInteractiveViewerApplicationCache.getInstance().setCurrentUsernameForLibraryId(null, this.libraryLoadInfo.getLibraryId());
        COInteractiveViewerApplicationCache.getInstance().setCurrentPasswordForLibraryId(null, this.libraryLoadInfo.getLibraryId());
        this.library.setValidApplicationPublicationIds(null);
        this.validPublicationApplicationIdsRetrieved = false;

        this.setCurrentLibraryAndManageCDS(this.library, true);
    }

    /**
     * Receivers are registered here and removed in onPause, so download progress, notifications,
     * device commands and sync events reach the screen only while it is in the foreground. The
     * refresh calls below redraw from the library model to catch up on anything missed while
     * paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        //tracker
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen("PUBLICATION_INDEX");

        this.registerDownloadBroadcastReceiver();

        if (COInteractiveViewerApplication.getInstance().areEnabledNotifications()) {
            this.registerNotificationReceiver();
        }

        this.deviceCommandActivityBroadcastReceiverHelper.registerForDeviceCommands();

        // The sync receiver is registered only when the sync server is running. onPause
        // unregisters it whenever the field has ever been set.
        if (COInteractiveViewerApplication.getInstance().getSyncServer().isAlive()) {
            this.configureSyncManagerListener();
        }

        // On the first onResume the library may still be null, for example while a CDS request is
        // pending. Customisation and refresh then happen later inside doSetCurrentLibrary.
        if (this.library != null) {
            this.customizeUIWithLibraryInfo();
            this.refreshLibraryUI(false);

            //current library status manager
            COInteractiveViewerApplication.getInstance().getCurrentViewerStatus().setOnLibraryMenu(this.library);
        }


        // Availability is checked on every resume, so a blocked application closes as soon as it
        // returns to the foreground.
        this.checkAvailabilityIfNeeded();
        // When a CDS request is running, its callbacks call updateLibrary. Skipping the call here
        // avoids starting a second download check in parallel.
        if (!this.retrievingCDSInfo) {
            this.updateLibrary();
        }

        this.refreshData(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_one_item, menu);
        // The menu can be created before or after the library is set. Keeping the item lets
        // refreshSettingsMenuItem update its visibility from either side.
        this.settingsMenuItem = menu.findItem(R.id.action_single);

        // The stock overflow icon is recoloured to the theme's secondary toolbar tint before it is
        // assigned.
        Bitmap iconBitmap = GenericUtils.changeResourceColor(this, R.drawable.ic_action_more, this.getThemeToolbarTintSecondaryColor());
        this.settingsMenuItem.setIcon(new BitmapDrawable(getResources(), iconBitmap));

        this.refreshSettingsMenuItem();
        return true;
    }

    /**
     * Shows the settings item only when a library is loaded and its MENU_TYPE_QUIOSCO menu has at
     * least one entry. The item is null until onCreateOptionsMenu runs, so early calls do nothing.
     */
    private void refreshSettingsMenuItem() {
        if (this.settingsMenuItem != null) {
            if (this.library == null) {
                this.settingsMenuItem.setVisible(false);
            } else {
                MenuTextManagerAdapter adapter = new MenuTextManagerAdapter(this, this.library);
                this.settingsMenuItem.setVisible(adapter.getMenuItemsForMenuType("MENU_TYPE_QUIOSCO").size() > 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //hide the search view if it is shown
        if (this.isSearchViewShowed()) {
            this.hideSearchView();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        // Banner sizes depend on orientation, so the header is rebuilt for the new orientation.
        if (this.library != null) {
            this.refreshLibraryHeader();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        int id = item.getItemId();
        if (id == R.id.action_single) {
            // The settings item opens the kiosk menu dialog. This activity is its listener, so
            // selections come back through onListItemSelected.
            MenuManagerFragment menuManagerFragment = MenuManagerFragment.newInstance("MENU_TYPE_QUIOSCO", this.library);
            menuManagerFragment.setListener(this);
            menuManagerFragment.show(getSupportFragmentManager(), "MENU_MANAGER");
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * With forceCreation false, the existing adapter gets the current index catalogs, which keeps
     * the grid state. With forceCreation true, or when no adapter exists yet, the banner header is
     * rebuilt and a new adapter is attached with the shared catalog list listener. In both cases
     * the adapter is repopulated and notified. Nothing happens while the library is null.
     */
    private void refreshData(boolean forceCreation) {
        if (this.library != null) {
            if (forceCreation) {
                this.refreshLibraryHeader();
            }
            CategoryListAdapter catalogsAdapter = (CategoryListAdapter) this.gridView.getOriginalAdapter();
            if (catalogsAdapter != null && !forceCreation) {
                catalogsAdapter.setCatalogs(this.library.getIndexCatalogs());
            } else {
                catalogsAdapter = new CategoryListAdapter(this, this.library, this.library.getIndexCatalogs());
                this.gridView.setAdapter(catalogsAdapter);
                catalogsAdapter.setListener(this.getLibraryCatalogListListener());
            }

            catalogsAdapter.populateAdapter();
            catalogsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back is consumed only when manageBackAction actually moved up a folder.
        // Otherwise it falls through to the default behaviour, which leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && manageBackAction()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The base class's back handling goes through the same rule, so toolbar back and hardware back
     * stay consistent.
     */
    @Override
    protected void handleBackButton() {
        if (!this.manageBackAction()) {
            super.handleBackButton();
        }
    }

    /**
     * Goes up one folder when the library's catalog stack is not empty and the library is not in
     * root-catalog mode, and returns true in that case. In root-catalog mode the root folder's
     * stack entry must stay, so back leaves the screen instead.
     */
    private boolean manageBackAction() {
        boolean result = false;
        //go back one level deep
        if (this.library != null
                && !this.library.isStackVoid()
                && !this.library.isInUseAsRootCatalog()) {
            this.goUpFolder();
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Stops the carousel chain so that the runnable cannot touch views or the library after
        // the activity is destroyed.
        this.handler.removeCallbacks(updateBanner);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each unregister call mirrors a register call in onResume. The download receiver is the
        // same lazily created instance, so unregister removes exactly the object that was
        // registered.
        this.unregisterDownloadBroadcastReceiver();

        if (COInteractiveViewerApplication.getInstance().areEnabledNotifications()) {
            this.unregisterNotificationReceiver();
        }

        this.deviceCommandActivityBroadcastReceiverHelper.unregisterForDeviceCommands();

        // The field is null only if the sync server was never alive on any resume, and in that
        // case there is nothing to unregister.
        if (this.syncManagerBroadcastReceiver != null) {
            this.unconfigureSyncManagerListener();
        }
    }

    /**
     * The download service broadcasts under the action name "LibraryCatalogDownloaderService". The
     * receiver tells progress, finish and start messages apart by the LOCAL_BROADCAST_TYPE extra.
     */
    private void registerDownloadBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(this.getLibraryCatalogDownloaderServiceBroadcastReceiver(), new IntentFilter("LibraryCatalogDownloaderService"));
    }

    private void unregisterDownloadBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.getLibraryCatalogDownloaderServiceBroadcastReceiver());
    }

    private void registerNotificationReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(this.notificationMessageReceiver, new IntentFilter(COInteractiveViewerApplication.getInstance().getNewNotificationIntentName()));
    }

    private void unregisterNotificationReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationMessageReceiver);

    }

    /**
     * Created lazily and then reused, so the grid adapter, the banner taps and the download
     * receiver all share one listener and through it the same catalogsDownloading list.
     */
    public LibraryCatalogListListener getLibraryCatalogListListener() {
        if (this.libraryCatalogListListener == null) {
            libraryCatalogListListener = new LibraryCatalogListListener();
        }
        return this.libraryCatalogListListener;
    }

    public ISubscriptionsFragmentListener getSubscriptionsListListener() {
        if (this.subscriptionsListListener == null) {
            subscriptionsListListener = new SubscriptionsListListener();
        }
        return this.subscriptionsListListener;
    }

    /**
     * Starts a check for a newer library only when the downloader is idle, so repeated calls from
     * onResume, CDS callbacks and sync events never overlap. Results come back through
     * LibraryDetailActivityLibraryDownloaderListener.
     */
    private void updateLibrary() {
        if (!this.libraryDownloader.isDownloading()) {
            this.libraryDownloader.startDownload(handler);
        }
    }

    /**
     * Locks orientation from the library's index flags: vertical-only gives portrait and
     * horizontal-only gives landscape. Both flags, or neither, fall back to the sensor. It then
     * applies the theme background and reapplies the action bar appearance.
     */
    private void customizeUIWithLibraryInfo() {
        //orientation
        if (!this.library.isHorizontalIndex() && this.library.isVerticalIndex()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (this.library.isHorizontalIndex() && !this.library.isVerticalIndex()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        //UIView
        ViewGroup catalogListView = findViewById(R.id.category_list_root);
        catalogListView.setBackgroundColor(this.getThemeListCatalogsBackgroundColor());

        this.configureActionBarAppearance();
    }

    private void doProcessLibraryOpenUrl(String openUrl) {
        if (!StringUtils.isEmpty(openUrl)) {
            if (openUrl.startsWith("cointeractive://")) {
                String url = openUrl.substring("cointeractive://".length());
                String[] urlSections = url.split("/");

                if (urlSections.length > 0) {
                    String action = urlSections[0];
                    if (action.equals(COInteractiveConstants.BUY_CATALOG_ACTION)) {
                        if (urlSections.length == 2) {
                            String catalogId = urlSections[1];
                            // Unknown catalog or subscription ids are ignored silently.
                            LibraryCatalog libraryCatalog = library.getCatalogWithId(catalogId);
                            if (libraryCatalog != null) {
                                this.buyCatalog(libraryCatalog);
                            }
                        }
                    } else if (action.equals(COInteractiveConstants.BUY_SUBSCRIPTION_ACTION)) {
                        if (urlSections.length == 2) {
                            String subscriptionId = urlSections[1];
                            LibrarySubscription librarySubscription = library.getAndroidSubscriptionWithId(subscriptionId);
                            if (librarySubscription != null) {
                                this.buySubscription(librarySubscription);
                            }
                        }
                    } else if (action.equals(COInteractiveConstants.SHOW_SUBSCRIPTIONS_ACTION)) {
                        this.showSubscriptions();
                    }
                }
            } else {
                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                startActivity(openUrlIntent);
            }
        }
    }

    /**
     * Opens the subscriptions menu. The subscriptions listener sends a chosen subscription to
     * buySubscription.
     */
    private void showSubscriptions() {
        MenuManagerFragment menuManagerFragment = MenuManagerFragment.newInstance("MENU_TYPE_SUBSCRIPTIONS", this.library);
        menuManagerFragment.setListener(this);
        menuManagerFragment.setSubscriptionListener(this.getSubscriptionsListListener());
        menuManagerFragment.show(getSupportFragmentManager(), "MENU_MANAGER");
    }

    /**
     * The load info travels to the downloads and help screens so that they can work on the same
     * library.
     */
    private void showDownloads() {
        Intent intent = new Intent(this, DownloadsListActivity.class);
        intent.putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, this.libraryLoadInfo);
        startActivity(intent);
    }

    protected void showHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, this.libraryLoadInfo);
        startActivity(intent);
    }

    private void showChangeLanguageDialog() {
        MenuManagerFragment menuManagerFragment = MenuManagerFragment.newInstance("MENU_TYPE_IDIOMAS", this.library);
        menuManagerFragment.setListener(this);
        menuManagerFragment.show(getSupportFragmentManager(), "MENU_MANAGER");
    }

    /**
     * A purchase needs a payment manager, which exists only after loadStoreProducts has run for a
     * library with SKUs. It also needs the manager to report canBuy and the catalog to have SKU
     * details. If any of these is missing, only the "not available" message is shown.
     */
    private void buyCatalog(final LibraryCatalog catalog) {
        if (this.paymentManager != null && this.paymentManager.canBuy() && catalog.hasSkuDetails()) {
            //tracker
            COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "START_BUYING", catalog.getTitle());

            // The translated texts use "%@" as their placeholder. Replacing it with "%s" turns it
            // into a String.format specifier for the title.
            String messageFormat = I18nUtils.getTranslatedResource(R.string.TR_INICIANDO_PAGO_DE).replace("%@", "%s");
            this.showProgressDialog(String.format(messageFormat, catalog.getTitle()));

            this.paymentManager.buyLibraryCatalog(this, catalog, new ILibraryCatalogPurchaseListener() {

                @Override
                public void successPurchase(LibraryCatalog aCatalog) {
                    // A successful purchase goes straight on to downloading the catalog, on the UI
                    // thread.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            //tracker
                            COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "BOUGHT", catalog.getTitle());
                            //end tracker

                            hideProgressDialog();
                            downloadCatalog(catalog);
                        }
                    });
                }

                @Override
                public void errorPurchase(LibraryCatalog aCatalog, final String errorMessage) {
                    //tracking
                    COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "ERROR_BUYING", catalog.getTitle());
                    //end tracking

                    hideProgressDialog();
                    String messageFormat = I18nUtils.getTranslatedResource(R.string.TR_NO_SE_PUDO_REALIZAR_EL_PAGO_DE).replace("%@", "%s");
                    showErrorMessage(String.format(messageFormat, catalog.getTitle()));
                }

                @Override
                public void canceledPurchase(LibraryCatalog aCatalog) {
                    hideProgressDialog();
                }
            });


        } else {
            this.showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_PRODUCTO_NO_DISPONIBLE_EN_ESTOS_MOMENTOS));
        }
    }

    private void buySubscription(final LibrarySubscription subscription) {
        // Same preconditions as buyCatalog. After success the UI is only refreshed, since a
        // subscription has no single catalog to download.
        if (this.paymentManager != null && this.paymentManager.canBuy() && subscription.hasSkuDetails()) {
            //tracker
            COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("SUBSCRIPTION", "START_BUYING", subscription.getName());

            String messageFormat = I18nUtils.getTranslatedResource(R.string.TR_INICIANDO_PAGO_DE).replace("%@", "%s");
            this.showProgressDialog(String.format(messageFormat, subscription.getName()));

            this.paymentManager.buyLibrarySubscription(this, subscription, new ILibrarySubscriptionPurchaseListener() {

                @Override
                public void successPurchase(LibrarySubscription aLibrarySubscription) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            //tracker
                            COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("SUBSCRIPTION", "BOUGHT", subscription.getName());
                            //end tracker
                            hideProgressDialog();
                            refreshLibraryUI(false);
                        }
                    });
                }

                @Override
                public void errorPurchase(LibrarySubscription aLibrarySubscription, final String errorMessage) {
                    //tracking
                    COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("SUBSCRIPTION", "ERROR_BUYING", subscription.getName());
                    //end tracking
                    hideProgressDialog();
                    String messageFormat = I18nUtils.getTranslatedResource(R.string.TR_NO_SE_PUDO_REALIZAR_EL_PAGO_DE).replace("%@", "%s");
                    showErrorMessage(String.format(messageFormat, subscription.getName()));
                }

                @Override
                public void canceledPurchase(LibrarySubscription aLibrarySubscription) {
                    hideProgressDialog();
                }
            });

        } else {
            this.showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_PRODUCTO_NO_DISPONIBLE_EN_ESTOS_MOMENTOS));
        }
    }

    /**
     * Entry point for every library that arrives from the cache, the bundled XML, the downloader
     * or a login or logout. With non-strict CDS, the library is first filtered asynchronously to
     * the publication ids valid for the user, and useDefaultUser chooses between the stored user
     * and a fresh login. Without that CDS mode the library is applied right away, but only when
     * its version differs from the current one or when nothing is current yet.
     */
    private void setCurrentLibraryAndManageCDS(final Library aLibrary, boolean useDefaultUser) {
        if (this.libraryLoadInfo.useCDS() && !this.libraryLoadInfo.isCdsStrict()) {
            if (!this.validPublicationApplicationIdsRetrieved) {
                this.showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));
            }
            this.retrievingCDSInfo = true;
            CDSManager cdsManager = new CDSManager(this);
            cdsManager.retrieveValidApplicationPublicationIds(this.libraryLoadInfo, useDefaultUser, new ICDSValidApplicationPublicationsListener() {
                @Override
                public void validApplicationPublicationsRetrieved(final ArrayList<String> validPublicationApplicationIds) {
                    retrievingCDSInfo = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            validPublicationApplicationIdsRetrieved = true;

                            // The ids are stored on the library before filtering, so that a later
                            // CDS error can still filter by this last known good set.
                            aLibrary.setValidApplicationPublicationIds(validPublicationApplicationIds);
                            aLibrary.keepPublicationsWithIds(validPublicationApplicationIds);
                            doSetCurrentLibrary(aLibrary);
                            updateLibrary();
                        }
                    });
                }

                @Override
                public void validApplicationPublicationsErrorRetrieving(final String errorMessage) {
                    retrievingCDSInfo = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            if (aLibrary.getValidApplicationPublicationIds() != null) {
                                //keep the publications that were valid the last time
                                aLibrary.keepPublicationsWithIds(aLibrary.getValidApplicationPublicationIds());
                                //actualizamos únicamente si hemos conseguido una versión de la library diferente, sino no tiene sentido ejecutarlo
                                if (library == null || !library.getVersion().equals(aLibrary.getVersion())) {
                                    doSetCurrentLibrary(aLibrary);
                                    updateLibrary();
                                }
                            } else {
                                showErrorMessage(errorMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setCurrentLibraryAndManageCDS(aLibrary, false);
                                        updateLibrary();
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void validApplicationPublicationsCancelledLogin() {
                    retrievingCDSInfo = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            if (!validPublicationApplicationIdsRetrieved) {
                                LibraryMenuActivity.this.finish();
                            }
                        }
                    });
                }

            });
        } else {
            //only update if the library version is a different one
            if (library == null || !library.getVersion().equals(aLibrary.getVersion())) {
                doSetCurrentLibrary(aLibrary);
            }
        }
    }

    /**
     * Makes a library current and rebuilds everything around it, in this order. It registers the
     * library with the viewer status and scheduler, resets the catalog stack and opens the root
     * folder when in root-catalog mode. Then it configures tracking for the stored username and
     * the library's language, starts the store-product load, and rebuilds the adapter and
     * orientation. It opens the first downloaded auto-start catalog, if any, and finally opens or
     * pre-downloads intelligent folders.
     */
    private void doSetCurrentLibrary(Library aLibrary) {
        this.library = aLibrary;

        //current library status manager
        COInteractiveViewerApplication.getInstance().getCurrentViewerStatus().setOnLibraryMenu(aLibrary);

        COInteractiveViewerApplication.getInstance().getScheduler().start(aLibrary);

        //format library
        this.library.resetStack();

        //si la librería ha de abrir en el primer nivel entonces empujamos el catálogo inicial
        if (this.library.isInUseAsRootCatalog()) {
            // In root-catalog mode the stack's first entry is the root. Only FOLDER and
            // INTELLIGENT_FOLDER roots are opened through showCatalog.
            LibraryCatalog libraryCatalog = this.library.getCatalogsStack().get(0);
            if (libraryCatalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER) || libraryCatalog.getCatalogType().equals(CatalogType.FOLDER)) {
                this.showCatalog(this.library.getCatalogsStack().get(0));
            }
        }

        //tracking
        COInteractiveViewerApplication.getInstance().getCoiTracker().configureAnalyticsTrackerForLibraryAndUsername(library, COInteractiveViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId(this.libraryLoadInfo.getLibraryId()));

        //configure i18n
        COAppI18n.configureLanguageForLibrary(library);

        //load store products
        this.loadStoreProducts(library);

        //set up ui
        this.refreshLibraryUI(true);
        // Must follow refreshLibraryUI. The UI is built first, and then orientation and styling
        // are applied from the new library's flags.
        this.customizeUIWithLibraryInfo();

        //auto abrimos el primer catalogo descargado con auto start si es que lo hay
        if (this.library.isAutoStart()) {
            ArrayList<LibraryCatalog> catalogs = this.library.getAllDescendantCatalogs();
            // Only the first catalog in descendant order that is both auto-start and downloaded is
            // opened. Auto-start catalogs that are not yet downloaded are skipped.
            for (LibraryCatalog libraryCatalog : catalogs) {
                if (libraryCatalog.isAutoStart()) {
                    if (libraryCatalog.isDownloaded()) {
                        this.showCatalog(libraryCatalog);
                        break;
                    }
                }
            }
        }

        //en caso de que seamos una library que esta en uso en la raiz, recuperamos el root catalog si lo hay y comprobamos si es un intelligent folder
        if (this.library.isInUseAsRootCatalog() && this.library.getCatalogStackSize() == 1) {
            LibraryCatalog libraryCatalog = this.library.getLibraryCatalogStackRoot();
            if (libraryCatalog != null && libraryCatalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {
                this.openIntelligentFolder(libraryCatalog);
            } else {
                //download the intelligent folders
                if (this.library.isShowSearchButton()) {
                    this.library.downloadIntelligentFolders();
                }
            }
        } else {
            //download the intelligent folders
            if (this.library.isShowSearchButton()) {
                this.library.downloadIntelligentFolders();
            }
        }
    }

    /**
     * Precondition: the library is non-null. The title shows the active search filter, otherwise
     * the title of the catalog at the stack root, otherwise the translated kiosk label.
     * recreateAdapter is passed through to refreshData, where true rebuilds the header and the
     * adapter.
     */
    private void refreshLibraryUI(boolean recreateAdapter) {
        if (!StringUtils.isEmpty(this.searchFilter)) {
            this.setActionBarTitle(this.searchFilter);
        } else {
            //set title to root catalog or index
            LibraryCatalog libraryCatalog = this.library.getLibraryCatalogStackRoot();
            if (libraryCatalog != null) {
                this.setActionBarTitle(libraryCatalog.getTitle());
            } else {
                this.setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_KIOSKO));
            }
        }

        //refresh list
        this.refreshSettingsMenuItem();
        this.refreshData(recreateAdapter);
    }

    /**
     * Loads store prices and purchase state for the library's SKUs on a background thread behind a
     * progress dialog. It does nothing when the library has no SKUs or when a load is already
     * running. The "restore purchases" menu entry runs it again. On success the UI is refreshed so
     * that prices and owned state appear.
     */
    private void loadStoreProducts(final Library library) {
        if (library.getAllSkus().size() != 0 && !this.loadingStoreProducts) {
            this.paymentManager = COInteractiveViewerApplication.getInstance().getPaymentManagerForLibrary(library);
            this.loadingStoreProducts = true;
            this.showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_OBTENIENDO_INFORMACION_DE_LOS_PRODUCTOS));
            Thread t = new Thread() {
                public void run() {
                    super.run();
                    try {
                        paymentManager.updateLibraryProductPaymentInfo(library, new IUpdateLibraryProductPaymentListener() {

                            @Override
                            public void successUpdatingLibraryPaymentInfo(Library retrievedLibrary) {
                                loadingStoreProducts = false;
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        refreshLibraryUI(false);
                                    }
                                });

                            }

                            @Override
                            public void errorUpdatingLibraryPaymentInfo(Library library) {
                                loadingStoreProducts = false;
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                    }
                                });
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        loadingStoreProducts = false;
                    }
                }

            };
            t.start();
        }
    }

    //catalog actions
    private void askArchiveCatalog(final LibraryCatalog libraryCatalog) {
        //tracking
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "ARCHIVE", libraryCatalog.getTitle());
        //end tracking
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_DESEA_BORRAR));
        dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
        dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_BORRAR), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                doArchiveCatalog(libraryCatalog);
            }
        });
        dialog.show();
    }

    /**
     * Also reached without a dialog when a device command reports a catalog as deleted.
     */
    private void doArchiveCatalog(LibraryCatalog libraryCatalog) {
        libraryCatalog.archive();
        this.refreshLibraryUI(false);
    }

    /**
     * Used by the list actions and after a successful purchase. Device commands call
     * doDownloadCatalog directly.
     */
    private void downloadCatalog(LibraryCatalog libraryCatalog) {
        //tracker
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "DOWNLOAD", libraryCatalog.getTitle());
        LibraryMenuActivity.this.doDownloadCatalog(libraryCatalog);
    }

    private void doDownloadCatalog(final LibraryCatalog catalog) {
        //tracker
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "DOWNLOAD", catalog.getTitle());

        // A catalog that needs a newer app is not downloaded. Instead, the dialog offers the
        // library's install URL, opened with ACTION_VIEW.
        if (catalog.updateAppNeeded()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
            dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_ISSUE_DOWNLOAD));
            dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
            dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            catalog.getLibrary().getInstallUrlAppVersion()));
                    startActivity(intent);
                }
            });
            dialog.show();
        } else {
            // The catalog is marked as downloading before the service starts, so the grid can show
            // its state right away.
            this.addCatalogToCurrentDownloads(catalog);
            this.startDownloadingCatalogResources(catalog);
        }
    }

    /**
     * Starts and binds LibraryCatalogDownloaderService for one catalog, identified by the
     * library's load info and the catalog id. startService keeps the download running after this
     * screen unbinds. The binding gives the direct service reference that pause and notification
     * removal need. put replaces any earlier connection stored for the same catalog id.
     */
    private void startDownloadingCatalogResources(LibraryCatalog catalog) {
        //tracking info
        DownloadCatalogStatusManager.getInstance().addDownload(catalog);

        //download through the local downloader service
        Intent intentService = new Intent(LibraryMenuActivity.this, LibraryCatalogDownloaderService.class);
        intentService.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
        intentService.putExtra("EXTRA_CATALOG_ID", catalog.getCatalogId());

        CatalogDownloadServiceConnection serviceConnection = new CatalogDownloadServiceConnection(catalog);
        this.catalogDownloaderServices.put(catalog.getCatalogId(), serviceConnection);

        try {
            //start service
            startService(intentService);
            //bind
            bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-downloads an already downloaded catalog through the normal download path, including its
     * app-update check.
     */
    private void updateCatalog(final LibraryCatalog catalog) {
        //tracker
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "UPDATE", catalog.getTitle());
        this.doDownloadCatalog(catalog);
    }

    /**
     * Pausing stops the service's download for this catalog and records it as finished with an
     * error. It then removes the catalog from the current downloads. Without a stored connection,
     * for example for a download started elsewhere, nothing happens.
     */
    private void pauseCatalog(LibraryCatalog libraryCatalog) {
        //tracking
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "PAUSE", libraryCatalog.getTitle());

        CatalogDownloadServiceConnection serviceConnection = this.catalogDownloaderServices.get(libraryCatalog.getCatalogId());
        if (serviceConnection != null) {
            serviceConnection.stop();
            DownloadCatalogStatusManager.getInstance().catalogDownloadFinishedWithError(libraryCatalog);
            this.removeCatalogFromCurrentDownloads(libraryCatalog);

            this.refreshLibraryUI(false);
        }
    }

    /**
     * Marks the catalog as read whatever its type. Folder types navigate inside this screen. Any
     * other type opens only when it is downloaded, and taps on catalogs that are not downloaded do
     * nothing here.
     */
    private void showCatalog(final LibraryCatalog libraryCatalog) {
        //set catalog as read
        libraryCatalog.setIsRead(true);

        if (libraryCatalog.getCatalogType().equals(CatalogType.FOLDER)) {
            this.openFolder(libraryCatalog);
        } else if (libraryCatalog.getCatalogType().equals(CatalogType.GO_UP_FOLDER)) {
            this.goUpFolder();
        } else if (libraryCatalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {
            this.openIntelligentFolder(libraryCatalog);
        } else if (libraryCatalog.isDownloaded()) {
            LibraryOpenUtils.openCatalog(this, libraryCatalog);
        }
    }

    /**
     * Creates a fresh manager for each opening, so callbacks from an earlier folder go to their
     * own listener. If cached folder contents exist, they are shown at once and a silent refresh
     * follows. Otherwise a progress dialog covers the first download. In both cases the folder is
     * pushed onto the stack only if it is not already there, so reopening a root folder does not
     * stack it twice.
     */
    private void openIntelligentFolder(final LibraryCatalog libraryCatalog) {
        this.intelligentFolderManager = new IntelligentFolderManager();
        this.intelligentFolderManager.setListener(new IIntelligentFolderManagerListener() {
            @Override
            public void intelligentFolderNoNewInfoFound(LibraryCatalog intelligentFolder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
            }

            @Override
            public void intelligentFolderErrorRetrievingNewInfo(final LibraryCatalog intelligentFolder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        // Errors are reported only when the folder has no items, so a failed
                        // refresh of cached contents goes unnoticed.
                        if (intelligentFolder.getIndexCatalogs().size() == 0) {
                            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_LA_NUEVA_INFORMACION_DEL_CATALOGO));
                        }
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadStopped(LibraryCatalog intelligentFolder) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadProgressStarted(LibraryCatalog intelligentFolder, long totalSize) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog("", I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION), 0f);
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadProgressChanged(LibraryCatalog intelligentFolder, final long downloadedSize, final long totalSize) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is the downloaded fraction, for example 512 of 2048 bytes gives
                        // 0.25.
                        changeProgressDialogProgress("", I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION), ((float) downloadedSize / (float) totalSize));
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadFinished(final LibraryCatalog intelligentFolder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // New folder contents replace the index. Resetting the index catalogs and
                        // recreating the adapter makes the grid show them.
                        hideProgressDialog();
                        library.resetIndexCatalog();
                        refreshLibraryUI(true);
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadError(final LibraryCatalog intelligentFolder, String errorMessage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        if (intelligentFolder.getIndexCatalogs().size() == 0) {
                            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_LA_NUEVA_INFORMACION_DEL_CATALOGO));
                        }
                    }
                });

            }
        });
        //tracker
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen(libraryCatalog.getTitle(), libraryCatalog.getTitle());
        //end tracker

        //primero hay que conseguir los datos de los intelligent folders desde el recurso Cache
        if (this.intelligentFolderManager.fillLibraryWithCacheIntelligentFolder(libraryCatalog)) {
            //add current selected intelligent folders
            if (!this.library.isCatalogInStack(libraryCatalog)) {
                this.library.pushCatalogInStack(libraryCatalog);
            }

            //hay que refrescar y acto seguido lanzar una descarga en background (no progress dialog)
            this.refreshLibraryUI(true);

            //recuperamos los mini catalogos del intelligent folder de manera silenciosa
            this.intelligentFolderManager.startDownload(libraryCatalog);
        } else {
            //add current selected intelligent folders
            if (!this.library.isCatalogInStack(libraryCatalog)) {
                this.library.pushCatalogInStack(libraryCatalog);
            }
            this.showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION));
            //recuperamos los mini catalogos del intelligent folder
            this.intelligentFolderManager.startDownload(libraryCatalog);
        }
    }

    /**
     * Pushes the folder, reapplies orientation and styling, and rebuilds the grid for the new
     * level. The second screen hit uses the catalog title as its name, since the replace swaps the
     * whole placeholder for the title.
     */
    private void openFolder(LibraryCatalog aCatalog) {
        //tracker
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen(aCatalog.getTitle(), aCatalog.getTitle());
        this.library.pushCatalogInStack(aCatalog);
        //HORIZONTAL OR VERTICAL == ALL => AUTO; HORIZONTAL => LANDSCAPE; VERTICAL => PORTRAIT;
        this.customizeUIWithLibraryInfo();
        this.refreshLibraryUI(true);
        if (aCatalog != null) {
            COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen("CATEGORY_XXX".replace("CATEGORY_XXX", aCatalog.getTitle()));
        }
    }

    /**
     * Pops one stack level and rebuilds the grid and orientation, in the same way as openFolder.
     */
    private void goUpFolder() {
        this.library.popStack();
        //HORIZONTAL OR VERTICAL == ALL => AUTO; HORIZONTAL => LANDSCAPE; VERTICAL => PORTRAIT;
        this.customizeUIWithLibraryInfo();
        this.refreshLibraryUI(true);
    }

    /**
     * Final clean-up for a download that ended, failed or was paused. If a connection exists, its
     * notification is removed while the service reference is still held, and then the connection
     * is unbound. The map entry and the list entry are always dropped. ArrayList.remove drops only
     * the first occurrence of the catalog.
     */
    public void removeCatalogFromCurrentDownloads(LibraryCatalog libraryCatalog) {
        //remove notification
        CatalogDownloadServiceConnection serviceConnection = this.catalogDownloaderServices.get(libraryCatalog.getCatalogId());
        if (serviceConnection != null) {
            serviceConnection.removeNotification();
            serviceConnection.unBind();
        }
        //en cualquier caso lo eliminamos
        this.catalogDownloaderServices.remove(libraryCatalog.getCatalogId());
        this.catalogsDownloading.remove(libraryCatalog);
        this.refreshLibraryUI(false);
    }

    /**
     * Refreshes at once so that the adapter, which reads the same list, draws the catalog as
     * downloading.
     */
    private void addCatalogToCurrentDownloads(LibraryCatalog libraryCatalog) {
        this.catalogsDownloading.add(libraryCatalog);
        this.refreshLibraryUI(false);
    }

    //------------------------------------------------------------------------------------------------------------------------
    class LibraryCatalogListListener implements ILibraryCatalogListListener {
        /**
         * Folder types go to showCatalog. Downloaded catalogs are passed to showCatalog as well. A
         * regular catalog that is not downloaded is not opened.
         */
        @Override
        public void openLibraryCatalog(LibraryCatalog libraryCatalog) {
            if (libraryCatalog.getCatalogType().equals(CatalogType.FOLDER) ||
                    libraryCatalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER) ||
                    libraryCatalog.getCatalogType().equals(CatalogType.GO_UP_FOLDER)) {
                showCatalog(libraryCatalog);
            }

            if (libraryCatalog.isDownloaded()) {
                showCatalog(libraryCatalog);
            }
        }

        @Override
        public void downloadLibraryCatalog(LibraryCatalog libraryCatalog) {
            downloadCatalog(libraryCatalog);
        }

        @Override
        public void archiveLibraryCatalog(LibraryCatalog libraryCatalog) {
            // Archiving is offered only for downloaded catalogs, and updating only for downloaded
            // ones too.
            if (libraryCatalog.isDownloaded()) {
                askArchiveCatalog(libraryCatalog);
            }
        }

        @Override
        public void updateLibraryCatalog(LibraryCatalog libraryCatalog) {
            if (libraryCatalog.isDownloaded()) {
                updateCatalog(libraryCatalog);
            }
        }

        @Override
        public void buyLibraryCatalog(LibraryCatalog libraryCatalog) {
            // Purchase starts only when the catalog itself reports that it can be bought.
            if (libraryCatalog.canBeBought()) {
                buyCatalog(libraryCatalog);
            }
        }

        @Override
        public void cancelDownloadLibraryCatalog(LibraryCatalog libraryCatalog) {
            pauseCatalog(libraryCatalog);
        }

        @Override
        public void catalogFinishedDownload(final LibraryCatalog libraryCatalog) {
            DownloadCatalogStatusManager.getInstance().catalogFinishedDownload(libraryCatalog);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeCatalogFromCurrentDownloads(libraryCatalog);
                    refreshSettingsMenuItem();
                }
            });
        }

        @Override
        public void catalogErrorDownload(final LibraryCatalog libraryCatalog) {
            DownloadCatalogStatusManager.getInstance().catalogDownloadFinishedWithError(libraryCatalog);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeCatalogFromCurrentDownloads(libraryCatalog);
                }
            });
        }

        @Override
        public void catalogStoppedDownload(final LibraryCatalog libraryCatalog) {
            DownloadCatalogStatusManager.getInstance().catalogDownloadFinishedWithError(libraryCatalog);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeCatalogFromCurrentDownloads(libraryCatalog);
                }
            });
        }

        /**
         * Returns the activity's live list. The adapter reads download state from it.
         */
        @Override
        public ArrayList<LibraryCatalog> getCatalogsDownloading() {
            return catalogsDownloading;
        }

        @Override
        public void processLibraryOpenUrl(String openUrl) {
            doProcessLibraryOpenUrl(openUrl);
        }

        @Override
        public void showAdditionalOptions(LibraryCatalog libraryCatalog) {
            // Extra options exist only for catalogs with a recorded purchase, and they consist of
            // consuming that purchase.
            if (libraryCatalog.getPurchase() != null) {
                askToConsumeCatalog(libraryCatalog);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    class LibraryDetailActivityLibraryDownloaderListener implements ILibraryDownloaderListener {
        private boolean retryLoadItems;
        private int numItemsToDownloadInLibrary;

        /**
         * A newer library version exists. The resource download starts behind a progress dialog,
         * and any exception from showing the dialog is swallowed so that the download still
         * starts.
         */
        public void libraryNewInfoFound(final Library library) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));
                    } catch (Exception ex) {

                    }
                    libraryDownloader.startDownloadLibraryResources(library);
                }
            });
        }

        /**
         * The update dialog appears only once per library. The updateAsked check and the mark stop
         * later downloader runs from asking again.
         */
        public void libraryAppUpdateNeeded(final Library library) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!library.updateAsked()) {
                        library.markUpdateAskedIfCachedInfo();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(LibraryMenuActivity.this);
                        dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
                        dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_LIBRARY));
                        dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
                        dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        library.getInstallUrlAppVersion()));
                                startActivity(intent);
                            }
                        });
                        dialog.show();
                    }
                }
            });

        }

        public void libraryNoNewInfoFound() {
            if (retryLoadItems) {
                retryLoadItems = false;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                }
            });
        }

        /**
         * An error is shown only when no completely downloaded library is current and no bundled
         * XML exists to fall back on. Otherwise the screen keeps showing what it has.
         */
        public void libraryErrorRetrievingNewInfo() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    if (library == null || !library.isCompletelyDownloaded()) {
                        if (libraryLoadInfo.getInitialLibraryXML() == null) {
                            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_EL_CATALOGO_POR_FAVOR_SALGA_DE_LA_APLICACION));
                        }
                    }
                }
            });
        }

        @Override
        public void libraryDownloadStarted(int numItemsToDownload) {
            // Item counts are recorded only for FILE_SHARING and LOCAL_CDS loads.
            if (libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING) || libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)) {
                this.numItemsToDownloadInLibrary = numItemsToDownload;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        @Override
        public void libraryDownloadProcessChanged(final int numItemsDownloaded) {
            if (libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING) || libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        @Override
        public void libraryDownloadProgressStarted(final long totalSize) {
            // The byte-progress dialog is shown for every load type except FILE_SHARING.
            if (!libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING) || libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION);
                        String submessage = "";
                        // Clearing the number format hides the dialog's numeric counter. Setting
                        // cancelable to false keeps the user from dismissing it while the library
                        // downloads.
                        getCurrentDialog().setProgressNumberFormat("");
                        showProgressDialog(message, submessage, 0f);
                        getCurrentDialog().setProgressNumberFormat("");
                        getCurrentDialog().setCancelable(false);
                    }
                });
            }
        }

        @Override
        public void libraryDownloadProgressChanged(final long downloadedSize, final long totalSize) {
            if (!libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING) || libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION);
                        String submessage = String.format(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION_D_DE_D_STRING), SizeUtils.sizeToString(downloadedSize), SizeUtils.sizeToString(totalSize));
                        getCurrentDialog().setProgressNumberFormat("");
                        // The fraction comes from the byte counts, for example 3 MB of 12 MB gives
                        // 0.25. The submessage shows both sizes as text.
                        changeProgressDialogProgress(message, submessage, ((float) downloadedSize / (float) totalSize));
                        getCurrentDialog().setProgressNumberFormat("");
                        getCurrentDialog().setCancelable(false);
                    }
                });
            }
        }

        /**
         * The new library goes through the CDS step with the default user and is then marked as
         * completely downloaded. Later errors use this mark to decide whether to stay silent.
         */
        public void libraryDownloadFinished(final Library library) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    setCurrentLibraryAndManageCDS(library, true);
                    library.setIsCompletelyDownloaded(true);
                }
            });
        }

        public void libraryDownloadError(String errorMessage) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    if (library == null || !library.isCompletelyDownloaded()) {
                        if (libraryLoadInfo.getInitialLibraryXML() == null) {
                            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_EL_CATALOGO_POR_FAVOR_SALGA_DE_LA_APLICACION));
                        }
                    }
                }
            });
        }

        @Override
        public void libraryDownloadStopped() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    // Refreshing after a stop redraws any catalog state that changed while the
                    // download was running.
                    refreshLibraryUI(false);
                }
            });
        }
    }

    class SubscriptionsListListener implements ISubscriptionsFragmentListener {
        @Override
        public void librarySubscriptionSelected(LibrarySubscription subscription) {
            buySubscription(subscription);
        }
    }

    /**
     * One bound connection per catalog. After binding, _mService is the service instance returned
     * by the local binder, and _mBound records whether unbindService may be called.
     */
    class CatalogDownloadServiceConnection implements ServiceConnection {
        private LibraryCatalogDownloaderService _mService;
        private boolean _mBound;
        private LibraryCatalog catalog;

        public CatalogDownloadServiceConnection(LibraryCatalog aCatalog) {
            this.catalog = aCatalog;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LibraryCatalogDownloaderService, cast the IBinder and get the service instance
            LibraryCatalogDownloaderService.LocalBinder binder = (LibraryCatalogDownloaderService.LocalBinder) service;
            this._mService = binder.getService();
            this._mBound = true;
        }

        /**
         * Asks the service to drop this catalog's notification. It does nothing if the service
         * never connected.
         */
        public void removeNotification() {
            if (_mService != null) {
                this._mService.removeNotificationForCatalog(this.catalog);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            this._mBound = false;
        }

        /**
         * Unbinds through the activity that bound it. The flag check skips connections that are
         * not bound, and any exception from unbindService is ignored.
         */
        public void unBind() {
            if (_mBound) {
                try {
                    // the connection was bound through the activity, so unbind through it
                    LibraryMenuActivity.this.unbindService(this);
                    this._mBound = false;
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Asks the service to stop this catalog's download. It does nothing before the service has
         * connected.
         */
        public void stop() {
            if (_mService != null) {
                this._mService.stopDownloadForCatalog(this.catalog);
            }
        }
    }

    /**
     * Results of the billing flow return to this activity and are forwarded to the payment
     * manager, which exists only after loadStoreProducts has run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.paymentManager != null) {
            this.paymentManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs only when the application is configured with a CDS check URL. If the app is blocked,
     * the message shown is the server's text, or the translated default when it is null, and its
     * button closes the activity.
     */
    private void checkAvailabilityIfNeeded() {
        if (COInteractiveViewerApplication.getInstance().isCdsCheckURL()) {
            CDSManager cdsManager = new CDSManager(this);
            cdsManager.checkAppAvailability(this.libraryLoadInfo, new ICDSCheckAvailabilityListener() {

                @Override
                public void applicationAvailable() {
                    //nothing to do

                }

                @Override
                public void applicationBlocked(final String errorMessage) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            hideProgressDialog();
                            showErrorMessage(errorMessage != null ? errorMessage : I18nUtils.getTranslatedResource(R.string.TR_APPLICATION_BLOCKED), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Filters the library's index catalogs by the text. The filter is kept so that
     * refreshLibraryUI shows it as the title.
     */
    private void performSearch(String filter) {
        this.searchFilter = filter;
        this.library.filterIndexCatalogs(this.searchFilter);

        //tracker
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackEvent("PUBLICATION", "SEARCH", this.searchFilter);

        this.refreshLibraryUI(false);
    }

    /**
     * Clearing searchFilter brings back the folder title, and resetIndexCatalog brings back the
     * unfiltered catalogs.
     */
    private void cancelSearch() {
        this.searchFilter = null;
        this.library.resetIndexCatalog();
        this.refreshLibraryUI(false);
    }

    /**
     * Sets the language on the current library and clears the load info's cache. It then reloads
     * the library from the load info. Setting the library to null first makes the version check in
     * setCurrentLibraryAndManageCDS accept the reloaded library even when its version is the same.
     * With CDS the library stays null until the callback, and the refreshData call below does
     * nothing in that case.
     */
    protected void changeLanguage(String languageCode) {
        this.library.setCurrentLanguage(languageCode);
        this.libraryLoadInfo.clearCacheInfo();
        // The carousel reads the library; the new library starts it again
        this.handler.removeCallbacks(updateBanner);
        this.library = null;
        this.loadLibraryFromLibraryLoadInfo();
        this.refreshData(false);
    }


    /**
     * Offers to consume the catalog's purchase through the payment manager. The dialog can only be
     * closed with its buttons. The consume result arrives on a billing callback and is posted to
     * the UI thread. On success the purchase is cleared from the catalog and the grid redrawn. On
     * failure only a toast appears.
     */
    private void askToConsumeCatalog(final LibraryCatalog catalog) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Consumir compra");
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(LibraryMenuActivity.this, "Eliminando compra", Toast.LENGTH_SHORT).show();
                        COIPaymentManager payMan = COInteractiveViewerApplication.getInstance().getPaymentManagerForLibrary(library);
                        payMan.removePurchase(catalog, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, final IabResult result) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result.isSuccess()) {
                                            Toast.makeText(LibraryMenuActivity.this, "Compra eliminada", Toast.LENGTH_SHORT).show();
                                            catalog.setPurchase(null);
                                            refreshLibraryUI(false);
                                        } else {
                                            Toast.makeText(LibraryMenuActivity.this, "Error al consumir la compra", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }
                        });
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Banners appear only at the index level, meaning an empty stack or root-catalog mode. Inside
     * folders the header collapses to height 0.
     */
    private void refreshLibraryHeader() {
        if (this.library != null) {
            if (this.library.isStackVoid() || this.library.isInUseAsRootCatalog()) {

                this.currentBanners = new ArrayList<LibraryBanner>();
                // The banner set follows the library's current orientation. The container takes
                // the first banner's image size scaled to fill the width, so all banners share
                // that one size. With no banners, the height is 0.
                if (COIUIUtils.isCurrentOrientationForLibraryLandscape(this, this.library)) {
                    if (this.library.getHorizontalBanners().size() > 0) {
                        currentBanners.addAll(this.library.getHorizontalBanners());
                        LibraryBanner libraryBanner = this.currentBanners.get(0);
                        Size size = COInteractiveSizeUtils.getSizeProportionallyToiPadThatFillWidth(this, libraryBanner.getImageContainer().getSize());
                        this.bannerViewFlowContainer.getLayoutParams().height = size.getHeight();
                        this.bannerViewFlowContainer.getLayoutParams().width = size.getWidth();
                    } else {
                        this.bannerViewFlowContainer.getLayoutParams().height = 0;
                    }
                } else {
                    if (this.library.getVerticalBanners().size() > 0) {
                        currentBanners.addAll(this.library.getVerticalBanners());
                        LibraryBanner libraryBanner = this.currentBanners.get(0);
                        Size size = COInteractiveSizeUtils.getSizeProportionallyToiPadThatFillWidth(this, libraryBanner.getImageContainer().getSize());
                        this.bannerViewFlowContainer.getLayoutParams().height = size.getHeight();
                        this.bannerViewFlowContainer.getLayoutParams().width = size.getWidth();
                    } else {
                        this.bannerViewFlowContainer.getLayoutParams().height = 0;
                    }
                }
                //update header height for grid view
                this.gridView.setHeaderViewHeight(this.bannerViewFlowContainer.getLayoutParams().height);

                // The adapter is created once and attached to the ViewFlow. Later calls only
                // replace its banners and size and invalidate it, so the ViewFlow keeps the same
                // adapter.
                if (this.libraryBannersAdapter == null) {
                    libraryBannersAdapter = new LibraryBannersAdapter(this);
                    this.libraryBannersAdapter.setBanners(this.currentBanners);
                    this.libraryBannersAdapter.setSize(new Size(this.bannerViewFlowContainer.getLayoutParams().width, this.bannerViewFlowContainer.getLayoutParams().height));
                    this.bannerViewFlow.setAdapter(this.libraryBannersAdapter);
                } else {
                    this.libraryBannersAdapter.setBanners(currentBanners);
                    this.libraryBannersAdapter.setSize(new Size(this.bannerViewFlowContainer.getLayoutParams().width, this.bannerViewFlowContainer.getLayoutParams().height));
                    this.libraryBannersAdapter.notifyDataSetInvalidated();
                }
                // A banner tap is handled like any library link, so its URL can buy, open
                // subscriptions or open a web page.
                this.libraryBannersAdapter.setListener(new LibraryBannersAdapter.ILibraryBannersAdapterListener() {
                    @Override
                    public void libraryBannerSelected(LibraryBanner banner) {
                        getLibraryCatalogListListener().processLibraryOpenUrl(banner.getUrl());
                    }
                });
                // The carousel runs only with two or more banners. Removing callbacks before
                // posting keeps a single timer chain however often the header is rebuilt. With one
                // banner or none, the timer stops and the indicator becomes invisible.
                if (this.currentBanners.size() > 1) {
                    //schedule to move carousel from one item to another
                    this.handler.removeCallbacks(updateBanner);
                    this.handler.postDelayed(updateBanner, this.library.getBannerInterval() * 1000);

                    //configure view flow indicator
                    this.bannerViewFlow.setFlowIndicator(this.bannerViewFlowIndicator);
                    this.bannerViewFlowIndicator.setVisibility(View.VISIBLE);
                } else {

                    this.handler.removeCallbacks(updateBanner);

                    this.bannerViewFlow.setFlowIndicator(null);
                    this.bannerViewFlowIndicator.setVisibility(View.INVISIBLE);

                }
            } else {
                this.bannerViewFlowContainer.getLayoutParams().height = 0;
                this.gridView.setHeaderViewHeight(0);
            }
        }
    }

    /**
     * Menu items are identified by their translated text, so each comparison uses the current
     * language's string. The TR_IDIOMAS match ignores case, while the other entries must match
     * exactly. Login runs CDS with useDefaultUser false.
     */
    @Override
    public void onListItemSelected(String menuTypeId, String itemId) {
        //now we can process what the user has selected depending on the menu type in menuTypeId
        if ("MENU_TYPE_QUIOSCO".equals(menuTypeId)) {
            if (I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS).equalsIgnoreCase(itemId)) {
                this.showChangeLanguageDialog();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_SUSCRIPCIONES).equals(itemId)) {
                this.showSubscriptions();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_DESCARGAS).equals(itemId)) {
                this.showDownloads();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_BUSCAR).equals(itemId)) {
                this.showSearchView();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_RESTORE_PURCHASES).equals(itemId)) {
                this.loadStoreProducts(this.library);
            } else if (I18nUtils.getTranslatedResource(R.string.TR_AYUDA).equals(itemId)) {
                this.showHelp();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_WEB).equals(itemId)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(this.library.getAppUrl()));
                startActivity(i);
            } else if (I18nUtils.getTranslatedResource(R.string.TR_LOGIN).equals(itemId)) {
                this.setCurrentLibraryAndManageCDS(this.library, false);
            } else if (I18nUtils.getTranslatedResource(R.string.TR_LOGOUT).equals(itemId)) {
                this.doLogout();
            }
        } else if ("MENU_TYPE_IDIOMAS".equalsIgnoreCase(menuTypeId)) {
            // Each language code is matched by its name in that language. For example, code "es"
            // displays as "español" and must equal the chosen item, ignoring case. Every code that
            // matches triggers changeLanguage.
            for (String code : this.library.getLanguageCodes()) {
                Locale locale = new Locale(code);
                if (locale.getDisplayName(locale).equalsIgnoreCase(itemId)) {
                    this.changeLanguage(code);
                }
            }
        }
    }

    /**
     * Created lazily so that register and unregister always use the same instance. Broadcasts are
     * ignored while no library is set or when the catalog id is not in the current library.
     */
    private BroadcastReceiver getLibraryCatalogDownloaderServiceBroadcastReceiver() {
        if (this.libraryCatalogDownloaderServiceBroadcastReceiver == null) {
            this.libraryCatalogDownloaderServiceBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (library != null) {
                        //catalog extra param
                        String catalogIdParam = intent.getStringExtra("LOCAL_BROADCAST_EXTRA_CATALOG_ID");
                        LibraryCatalog catalogToDownload = library.getCatalogWithId(catalogIdParam);
                        if (catalogToDownload != null) {
                            CategoryListAdapter adapter = (CategoryListAdapter) gridView.getOriginalAdapter();
                            //type param
                            String type = intent.getStringExtra("LOCAL_BROADCAST_TYPE");
                            // Progress updates both the grid and the status manager with byte
                            // counts. A missing size extra counts as 0.
                            if (type.equals("LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED")) {
                                //size param
                                long downloadedSize = intent.getLongExtra("LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE", 0);
                                long totalSize = intent.getLongExtra("LOCAL_BROADCAST_EXTRA_TOTAL_SIZE", 0);
                                adapter.setCatalogAccurateProgress(catalogToDownload, downloadedSize, totalSize);
                                //tracking info
                                DownloadCatalogStatusManager.getInstance().catalogChangeProgress(catalogToDownload, downloadedSize, totalSize);
                            } else if (type.equals("LOCAL_BROADCAST_TYPE_FINISH")) {
                                //result param
                                boolean result = intent.getBooleanExtra("LOCAL_BROADCAST_EXTRA_RESULT", false);
                                // A missing result extra counts as failure. Success marks the
                                // catalog downloaded before the listener removes it from current
                                // downloads. Failure ends the progress bar and reports the error
                                // to the listener.
                                if (result) {
                                    adapter.endCatalogProgress(catalogToDownload);
                                    catalogToDownload.setIsDownloaded(true);
                                    getLibraryCatalogListListener().catalogFinishedDownload(catalogToDownload);
                                } else {
                                    adapter.endCatalogProgress(catalogToDownload);
                                    getLibraryCatalogListListener().catalogErrorDownload(catalogToDownload);
                                    //show error message in dialog (a download cancelled by the user has already left catalogsDownloading)
                                    if (catalogsDownloading.contains(catalogToDownload)) showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_SE_HA_PRODUCIDO_UN_ERROR_EN_LA_DESCARGA_DEL_CATALOGO_VUELVALO_A_INTENTAR));
                                }
                            } else if (type.equals("LOCAL_BROADCAST_TYPE_PROGESS_STARTED")) {
                                adapter.setCatalogObtainingInfoLabel(catalogToDownload);
                            } else if (type.equals("LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE")) {
                                adapter.setCalculatingSizeLabel(catalogToDownload);
                            }
                        }
                    }
                }
            };
        }
        return this.libraryCatalogDownloaderServiceBroadcastReceiver;
    }

    @Override
    public Library getCurrentLibrary() {
        return this.library;
    }

    /**
     * Maps device commands onto the same paths as the UI. A remote download still goes through the
     * app-update check. A remote delete archives without the confirmation dialog. A catalog
     * reported as downloaded only refreshes the grid.
     */
    class DeviceCommandActivityBroadcastReceiverHelperListener extends DefaultDeviceCommandActivityBroadcastReceiverListener {

        public DeviceCommandActivityBroadcastReceiverHelperListener(Activity context) {
            super(context);
        }

        @Override
        public void downloadCatalog(LibraryCatalog libraryCatalog) {
            doDownloadCatalog(libraryCatalog);
        }

        @Override
        public void catalogDeleted(LibraryCatalog libraryCatalog) {
            doArchiveCatalog(libraryCatalog);
        }

        @Override
        public void catalogDownloaded(LibraryCatalog libraryCatalog) {
            refreshLibraryUI(false);
        }

    }
}
