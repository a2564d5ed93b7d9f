/*
 * Acts as the abstract Application base for the viewer. onCreate reads the manifest meta-data (CDS
 * endpoint, notification keys, launch mode, initial libraries, remote control flag) into fields
 * and seeds the library list from it. It then starts, in order, push notifications (only when both
 * keys are set), analytics, the HTTP sync server, in-memory intelligent-object storage and the
 * image loader. Other code reaches the shared state through getInstance(): the library list, file
 * cache, image helpers, cached per-library payment managers, parser selection and notification
 * handling. Subclasses supply the start activity class and download icon.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.analytics.COITracker;
import com.zenmeren.cointeractiveviewer.io.IOManager;
import com.zenmeren.cointeractiveviewer.io.IOMemoryStorage;
import com.zenmeren.cointeractiveviewer.model.libraries.LibrariesInfo;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.notifications.ActivitiyNotificationBroadcastMessageReceiver;
import com.zenmeren.cointeractiveviewer.notifications.NotificationHelper;
import com.zenmeren.cointeractiveviewer.parser.IInfoLibraryParser;
import com.zenmeren.cointeractiveviewer.parser.IInteractiveCatalogParser;
import com.zenmeren.cointeractiveviewer.parser.dom.InfoLibraryParser;
import com.zenmeren.cointeractiveviewer.parser.dom.InteractiveCatalogParser;
import com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder.IIntelligentFolderParser;
import com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder.IntelligentFolderSAXParser;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.InteractiveCatalogSAXParser;
import com.zenmeren.cointeractiveviewer.parser.sax.library.InfoLibrarySAXParser;
import com.zenmeren.cointeractiveviewer.payment.COIPaymentManager;
import com.zenmeren.cointeractiveviewer.scheduler.COInteractiveViewerScheduler;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.commons.BaseApplication;
import com.zenmeren.commons.cache.GenericFileCache;
import com.zenmeren.commons.utils.GpsLocationUpdater;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.SecurePreferences;
import com.zenmeren.commons.utils.StringUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.Parse;
import com.parse.PushService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * COInteractiveViewerApplication
 *
 * Application principal de visor. Todas las demás extienden de esta.
 *
 */
public abstract class COInteractiveViewerApplication extends BaseApplication {

	/**
	 * Public constants for other classes; this class reads none of them itself.
	 */
	public static final String EXTRA_NEW_NOTIFICATION_MSG = "NOTIFICATION_MESSAGE";
	public static final String EXTRA_NEW_NOTIFICATION_INTENT = "NOTIFICATION_INTENT";
	public static final String EXTRA_INCOMING_NOTIFICATION_MSG = "INCOMING_NOTIFICATION_MESSAGE";
	public static final int ACTIVITIES_DEFAULT_BOTTOM_MARGIN = 60;

	/**
	 * Static so it can be queried without the Application instance; only activityResumed and
	 * activityPaused change it.
	 */
	private static boolean activityVisible;

	private Handler handler = new Handler();

    private ImageLoader imageLoader;

	/**
	 * True when the network operator name is "Android" in any letter case; setEmulator can
	 * override it.
	 */
	private boolean isEmulator;
	
	private String gmapsKey;

	/**
	 * CDS settings are copied from manifest meta-data in onCreate; missing keys leave the strings
	 * null and the booleans false.
	 */
	private String cdsBaseURL;
	private String cdsLibraryId;
	private boolean cdsCheckURL;
	private boolean cdsUsesDefaultUsername;

	/**
	 * Null unless INITIAL_LIBRARIES meta-data is non-empty.
	 */
	private String[] initialLibraries;
	private String facebookAppId;

	/**
	 * See AndroidManifest.xml "LAUNCH_MODE" attribute
	 */
	private String launchMode;

    private String notificationsAppKey;
    private String notificationsClientKey;

	/**
	 * Backed by libraries.xml in the app data dir; onCreate may prefill it from initialLibraries.
	 */
	private LibrariesInfo librariesInfo;

	private GpsLocationUpdater locationUpdater;

	/**
	 * Keyed by library id, filled lazily by getPaymentManagerForLibrary.
	 */
	private HashMap<String, COIPaymentManager> paymentManagerLibraryHash = new HashMap<String, COIPaymentManager>();

	private boolean enableConsumePurchases = false;

	/* TRACKER */
	private COITracker coiTracker;

    /**
     * Resolved lazily by getAppDataDir; read it only through that method.
     */
    private File appDataDir;

	private File tmpFilesDir;

	private COInteractiveSyncServer syncServer;

	private GenericFileCache genericFileCache;

	/**
	 * True only when both notification keys are non-empty.
	 */
	private boolean notificationsEnabled;

	/**
	 * When set, initSyncServer starts the server on every launch.
	 */
	private boolean hasApplicationRemoteControl;

	private COInteractiveViewerStatus currentViewerStatus;

	private COInteractiveViewerScheduler scheduler;
    private SecurePreferences securePreferences;

	/**
	 * Cache for getSessionMainActivityClass; null until its first call.
	 */
	private Class sessionMainActivityClass;

	@Override
	public void onCreate() {
		super.onCreate();
        // An operator name of "android" sets isEmulator to true; any other name, including an
        // empty one, sets it to false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperatorName();
        this.isEmulator = "Android".equalsIgnoreCase(networkOperator);
		LogUtils.LOG_ENABLED = false;
		LogUtils.LOG_TAG = "COInteractiveViewer";
		this.currentViewerStatus = new COInteractiveViewerStatus();
		this.scheduler = new COInteractiveViewerScheduler();
		// getAppDataDir runs here first, so the .nomedia marker is created before any cache file
		// is written.
		File librariesInfoFile = new File(this.getAppDataDir(), "libraries.xml");
		this.librariesInfo = new LibrariesInfo(librariesInfoFile);
		File genericFileCacheDir = new File(this.getAppDataDir(), "fileCache");
		this.genericFileCache = new GenericFileCache(genericFileCacheDir);
		try {
            // The manifest must declare meta-data, because the bundle is used without a null
            // check.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
            this.notificationsAppKey = bundle.getString("NOTIFICATIONS_APP_KEY");
            this.notificationsClientKey = bundle.getString("NOTIFICATIONS_CLIENT_KEY");
            // Example: app key "abc" with an empty client key gives false, so no push setup is
            // done.
            this.notificationsEnabled = !StringUtils.isEmpty(this.notificationsAppKey) && !StringUtils.isEmpty(this.notificationsClientKey);
			this.cdsBaseURL = bundle.getString("CDS_BASE_URL");
			// Bundle.getBoolean returns false for an absent key, so a missing flag means disabled.
			this.cdsCheckURL = bundle.getBoolean("CDS_CHECK_APP");
			this.cdsLibraryId = bundle.getString("CDS_LIBRARY_ID");
			this.cdsUsesDefaultUsername = bundle.getBoolean("CDS_USES_DEFAULT_USERNAME");
            this.facebookAppId = bundle.getString("FACEBOOK_APP_ID");
			this.launchMode = bundle.getString("LAUNCH_MODE");
			String initialLibrariesString = bundle.getString("INITIAL_LIBRARIES");
			if (!StringUtils.isEmpty(initialLibrariesString)) {
				// The split does not trim: "a,b" gives ["a","b"], but "a, b" gives "a" and " b".
				this.initialLibraries = initialLibrariesString.split(",");
			}
			this.hasApplicationRemoteControl = bundle.getBoolean("ENABLE_REMOTE_CONTROL");
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup of the app's own package is not expected to fail, so the failure is
			// rethrown unchecked and startup stops.
			throw new RuntimeException(e);
		}
		// Without a libraries file, the list holds the initial libraries: ids at the app's CDS.
		if (!librariesInfoFile.exists() && this.initialLibraries != null) {
			for (String libraryId : this.initialLibraries) {
				LibraryLoadInfo libraryLoadInfo = new LibraryLoadInfo(LibraryLoadInfoType.CDS, libraryId, null);
				// This must stay after the meta-data block, because each entry copies the CDS URL
				// and default-username flag read there.
				libraryLoadInfo.setCdsBaseUrl(this.cdsBaseURL);
				libraryLoadInfo.setCdsUsesDefaultUsername(this.cdsUsesDefaultUsername);
				this.librariesInfo.getLibrariesLoadInfo().add(libraryLoadInfo);
			}
		}

		this.locationUpdater = new GpsLocationUpdater(this);

        if (this.notificationsEnabled) {
            // Runs before the later init steps; it resolves getSessionMainActivityClass, which
            // reads meta-data on its own.
            this.initPushNotifications(this.notificationsAppKey, this.notificationsClientKey);
        }

		// Analytics failure aborts startup (see initAnalytics). The sync server is created next,
		// so getSyncServer is non-null after onCreate.
		this.initAnalytics();
		this.initSyncServer();
		this.initIntelligentObjects();
		this.initImageLoader();
	}

    public File getAppDataDir() {
        if (this.appDataDir == null) {
            // Lives in external cache storage; the .nomedia file tells the media scanner not to
            // index the cached images.
            this.appDataDir = getExternalCacheDir();
            File noMediaFile = new File(this.appDataDir, ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    // A failure to create the marker is only printed, and the directory is still
                    // returned.
                    e.printStackTrace();
                }
            }
        }
        return this.appDataDir;
    }

    private void initIntelligentObjects() {
		// Intelligent objects are kept in memory only, so they do not survive a process restart.
		IOManager.getInstance().setStorage(new IOMemoryStorage());
	}

	private void initImageLoader() {
        // Image files go to coi_files under the app data dir, and COIImageLoaderFileNameGenerator
        // names them.
        File cacheDir = new File(this.getAppDataDir(), "coi_files");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        UnlimitedDiscCache discCache = new UnlimitedDiscCache(cacheDir, new COIImageLoaderFileNameGenerator());
        this.imageLoader = ImageLoader.getInstance();

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	    .cacheOnDisc()
	    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	    .build();
		
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        .discCache(discCache)
        .threadPoolSize(6)
        .defaultDisplayImageOptions(defaultOptions)
        .build();
        // ImageLoader is a process-wide singleton, so any display call must come after this init
        // during onCreate.
        this.imageLoader.init(config);
	}

	private void initSyncServer() {
		this.syncServer = new COInteractiveSyncServer(this);
		// Starts the server when auto-start is on or remote control is enabled. Otherwise it
		// starts only on the very first launch: the flag is cleared before start, so later
		// launches skip it even if start threw.
		if (!COInteractiveViewerApplicationCache.getInstance().autoStartSyncServer() && !this.hasApplicationRemoteControl) {
			//Iniciamos el servicio automaticamente una vez en la primera ejecucion
			if (COInteractiveViewerApplicationCache.getInstance().isFirstStart()) {
				COInteractiveViewerApplicationCache.getInstance().setIsFirstStart(false);
				try {
					this.syncServer.start();
				} catch (IOException e) { e.printStackTrace(); }
			}
		} else {
			try {
				this.syncServer.start();
			} catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Activities report visibility through activityResumed and activityPaused; nothing else
	 * changes the flag.
	 */
	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	public GpsLocationUpdater getLocationUpdater() {
		return this.locationUpdater;
	}

	public void setLocationUpdater(GpsLocationUpdater locationUpdater) {
		this.locationUpdater = locationUpdater;
	}

	protected void initAnalytics() {
		try {
			// COITracker construction may throw IOException, which is rethrown so startup fails
			// instead of running without a tracker.
			this.coiTracker = new COITracker(this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    protected void initPushNotifications(String applicationId, String clientKey) {
        Parse.initialize(this, applicationId, clientKey);
        // A tapped push opens the session main activity chosen from LAUNCH_MODE.
        PushService.setDefaultPushCallback(this, this.getSessionMainActivityClass());
        PushService.startServiceIfRequired(this);
    }

	public static COInteractiveViewerApplication getInstance() {
		// Casts the INSTANCE inherited from BaseApplication; this is only valid if that instance
		// is a subclass of this class.
		return (COInteractiveViewerApplication) INSTANCE;
	}

	@Override
	public void init() {
		super.init();
		// Called only to create the cache singleton before translations load.
		COInteractiveViewerApplicationCache.getInstance();
		initTranslations();
	}

	@Override
	protected int getXMLResourceId() {
		// Tells BaseApplication which XML resource holds the translations.
		return R.xml.translations;
	}
	
	/**
	 * Subclasses supply the activity that getIntentStartApp opens and getSessionMainActivityClass
	 * falls back to.
	 */
	public abstract Class getStartActivityClass();

	public abstract int getSingleIssueAppDownloadIcon();

    public boolean isEmulator() {

        return isEmulator;
    }

    public void setEmulator(boolean isEmulator) {
        this.isEmulator = isEmulator;
    }
	
	public String getGmapsKey() {
		return this.gmapsKey;
	}

	public Intent getIntentStartApp() {
		// Explicit intent for the subclass's start activity.
		return new Intent(this, getStartActivityClass());
	}

    public ImageLoader getImageLoader() {
        return this.imageLoader;
    }

	@Override
	public String getApplicationVersion() {
		final PackageManager manager = getPackageManager();
		String s = null;
		try {
			final PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			// Returns null when the package lookup fails.
			s = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return s;
	}

	public void launchExternalBrowser(Context context, String url) {
		// No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in should be an Activity.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(browserIntent);
	}

	public LibrariesInfo getLibrariesInfo() {
		return this.librariesInfo;
	}

	public void setLibrariesInfo(LibrariesInfo librariesInfo) {
		this.librariesInfo = librariesInfo;
	}

	public COInteractiveSyncServer getSyncServer() {
		return this.syncServer;
	}

	public ArrayList<Library> getLibraries() {
		ArrayList<Library> libraries = new ArrayList<Library>();
		// Builds a new list in the same order as the load infos, with one cached library per
		// entry.
		for(LibraryLoadInfo libraryLoadInfo : getLibrariesInfo().getLibrariesLoadInfo()) {
			libraries.add(libraryLoadInfo.getCachedLibrary());
		}
		return libraries;
	}

	public String getCDSBaseUrl() {
		return this.cdsBaseURL;
	}
	public boolean isCdsCheckURL() {
		return this.cdsCheckURL;
	}

	public GenericFileCache getGenericFileCache() {
		return this.genericFileCache;
	}

	public Bitmap getImageForUrl(String imageUrl) {
		// Maps the URL to its file in genericFileCache and decodes the whole file.
		return getImageWithContentsOfFile(getLocalFileForUrl(imageUrl));
	}

	public Bitmap getImagePartForUrl(String imageUrl, int x, int y, int width, int height) {
		return getImagePartWithContentsOfFile(getLocalFileForUrl(imageUrl), x, y, width, height);
	}

	public Bitmap getImageWithContentsOfFile(File file) {
		// BitmapFactory returns null when the file is missing or not a decodable image.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public Bitmap getImagePartWithContentsOfFile(File file, int x, int y, int width, int height) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			fis = new FileInputStream(file);
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fis, false);
			// Width and height are converted to a right and bottom edge: x=10, y=20, w=100, h=50
			// gives Rect(10,20,110,70).
			bitmap = decoder.decodeRegion(new Rect(x, y, x + width, y + height), null);
		} catch (Exception e) {
			// Any failure, such as an unsupported format or a rect outside the image, yields a
			// null bitmap.
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					// Closed in finally, so the stream is released on both success and failure.
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	public File getLocalFileForUrl(String url) {
		return this.genericFileCache.getFileForUrl(url);
	}

	protected void copyAssetsFolderToDir(String assetsDir, File filesDir) throws IOException {
		// Copies only the top-level entries: asset "img/a.png" becomes filesDir/a.png. filesDir
		// must already exist.
		String[] paths = getAssets().list(assetsDir);
		for (String relativePath : paths) {
			String path = String.format("%s/%s", assetsDir, relativePath);
			InputStream is = getAssets().open(path);
			File resultFile = new File(filesDir, relativePath);
			IOUtils.copyStream(is, new FileOutputStream(resultFile));
		}
	}

	public File getTmpFilesDir() {
		if (this.tmpFilesDir == null) {
			// Unlike appDataDir, this uses the internal cache dir, in a screenshots subfolder
			// created on first use.
			this.tmpFilesDir = new File(getCacheDir(), "screenshots");
			if (!this.tmpFilesDir.exists()) {
				this.tmpFilesDir.mkdirs();
			}
		}
		return this.tmpFilesDir;
	}

	public COIPaymentManager getPaymentManagerForLibrary(Library library) {
		// One manager per library id, so two Library objects with the same id share a single
		// manager.
		if (!this.paymentManagerLibraryHash.containsKey(library.getLibraryId())) {
			COIPaymentManager coiPaymentManager = new COIPaymentManager(this, library);
			this.paymentManagerLibraryHash.put(library.getLibraryId(), coiPaymentManager);
		}
		return this.paymentManagerLibraryHash.get(library.getLibraryId());
	}

	public COITracker getCoiTracker() {
		return this.coiTracker;
	}

	public boolean useCDSForLibraryLoad() {
		// Both values must be present; empty strings still count as set.
		return this.cdsBaseURL != null && this.cdsLibraryId != null;
	}

	public boolean usesCDSDefaultUsername() {
		return this.cdsUsesDefaultUsername;
	}

	public IInfoLibraryParser getInfoLibraryParser() {
		// Checked on each call and a new parser is returned every time, so a change to the cache
		// setting applies to the next parse.
		if (COInteractiveViewerApplicationCache.getInstance().enableSAXOptimizations()) {
			return new InfoLibrarySAXParser();
		} else {
			return new InfoLibraryParser();	
		}
	}

	public IInteractiveCatalogParser getInteractiveCatalogParser() {
		if (COInteractiveViewerApplicationCache.getInstance().enableSAXOptimizations()) {
			return new InteractiveCatalogSAXParser();
		} else {
			return new InteractiveCatalogParser();	
		}
	}

    public IIntelligentFolderParser getIntelligentFolderParser(){
        // Only the SAX implementation exists for intelligent folders.
        return new IntelligentFolderSAXParser();
    }

	public boolean isEnableConsumePurchases() {
		return this.enableConsumePurchases;
	}

	public void setEnableConsumePurchases(boolean enableConsumePurchases) {
		this.enableConsumePurchases = enableConsumePurchases;
	}


	/**
	 * Function to handle the notification intent in start activity onCreate(). Only is necessary to call this function if the
	 * start activity handles the intent in its onCreate().
	 */
	public void manageNotificationInOnCreate(Activity startActivity, Intent startActivityIntent){
		LogUtils.d("In manageNotificationInOnCreate "+startActivity);
		// Only the session main activity handles these extras; other activities ignore them.
		if(startActivity.getClass().equals(COInteractiveViewerApplication.getInstance().getSessionMainActivityClass())){
			LogUtils.d("In manageNotificationInOnCreate "+startActivity+" Is main");
			//Only handle intents carrying notification extras
			if (startActivityIntent.hasExtra("EXTRA_NOTIFICATION_TYPE")) {
				LogUtils.d("Has extras");
				new ActivitiyNotificationBroadcastMessageReceiver(startActivity,new Handler());
				String notificationType = startActivityIntent.getStringExtra("EXTRA_NOTIFICATION_TYPE");
				String notificationUrl = startActivityIntent.getStringExtra("EXTRA_NOTIFICATION_URL");
				String notificationIssueId = startActivityIntent.getStringExtra("EXTRA_NOTIFICATION_ISSUE_ID");
				String notificationMsg = startActivityIntent.getStringExtra("EXTRA_NOTIFICATION_MESSAGE");
				// Only the title is made null-safe; the other extras may be null.
				String notificationTitle = StringUtils.getStringNullSafe(startActivityIntent.getStringExtra("EXTRA_NOTIFICATION_TITLE"));
				NotificationHelper.showNotificationDialog(startActivity,notificationType,notificationMsg,notificationIssueId,notificationTitle,notificationUrl);
				NotificationHelper.clearNotificationIntentExtras(startActivityIntent);
			}
		}
	}


	@Override
	public Class getSessionMainActivityClass(){

		// Resolved once and cached. LAUNCH_MODE "LIBRARY" maps to LibraryMenuActivity, "CATALOG"
		// to CatalogViewerActivity, and any other value or none to LibrariesMenuActivity. If the package
		// lookup fails, the start activity class is used instead.
		if (this.sessionMainActivityClass == null){

			try {
				// Reads LAUNCH_MODE from meta-data directly rather than from the launchMode field.
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String launchMode = ai.metaData.getString("LAUNCH_MODE");
				if ("LIBRARY".equals(launchMode)) {
					this.sessionMainActivityClass = LibraryMenuActivity.class;
				} else if ("CATALOG".equals(launchMode)) {
					this.sessionMainActivityClass = CatalogViewerActivity.class;
				} else {
					this.sessionMainActivityClass =  LibrariesMenuActivity.class;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				this.sessionMainActivityClass = this.getStartActivityClass();
			}

		}

		return this.sessionMainActivityClass;

	}


	public String getNewNotificationIntentName(){
		// For package "com.example", this gives "com.example.UPDATE_STATUS".
		return String.format("%s.UPDATE_STATUS", this.getPackageName());
	}

	public boolean areEnabledNotifications() {
		return this.notificationsEnabled;
	}

	public String[] getInitialLibraries() {
		return this.initialLibraries;
	}

	public String getFacebookAppId() {
		return this.facebookAppId;
	}

	public void setFacebookAppId(String facebookAppId) {
		this.facebookAppId = facebookAppId;
	}

	public void restartSyncServerIfNeeded() {
		// Checks "LIBRARY_MENU" against the stored launchMode together with auto-start, and
		// restarts only when the server thread is not alive.
		if ("LIBRARY_MENU".equals(this.launchMode) && COInteractiveViewerApplicationCache.getInstance().autoStartSyncServer()) {
			if (!this.syncServer.isAlive()) {
				try {
					LogUtils.d("Reiniciando servicio http desde application");
					this.syncServer.start();
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
	}

	public COInteractiveViewerStatus getCurrentViewerStatus() {
		return currentViewerStatus;
	}

	public void setCurrentViewerStatus(COInteractiveViewerStatus currentViewerStatus) {
		this.currentViewerStatus = currentViewerStatus;
	}

	public COInteractiveViewerScheduler getScheduler() {
		return scheduler;
	}

	public void setScheduler(COInteractiveViewerScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public String getLaunchMode() {
		return launchMode;
	}

    public String getAndroidId() {
        // The result is per device (and per signing key on newer Android versions), not per
        // install of this app.
        return Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
    }


	/**
	 * Returns true if the current application is a demo app. In order to be considered as a demo app launchMode must be 'LIBRARY_MENU'
	 */
	public boolean isDemoApplication() {
		// Throws if LAUNCH_MODE meta-data was absent, because launchMode is then null.
		return this.launchMode.equals("LIBRARY_MENU");
	}
}
