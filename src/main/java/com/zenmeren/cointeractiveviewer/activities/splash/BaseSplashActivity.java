/*
 * Splash screen that picks the app's starting point from the LAUNCH_MODE manifest meta-data: the
 * library menu, a single catalog, or the session main activity for any other value. In library and
 * catalog modes with no cached library and an initial package present, the package is processed on
 * a background thread behind a progress dialog the user cannot cancel. Catalog mode may also
 * process an initial catalog there. The result is posted back through the Handler. These routes
 * end in a doLaunch method that waits two seconds, finishes the splash and starts the next
 * activity. Other modes start at once.
 */
package com.zenmeren.cointeractiveviewer.activities.splash;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.zenmeren.cointeractiveviewer.BaseCOIActivity;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.catalog.SingleIssueAppCatalogDownloaderActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.notifications.NotificationHelper;
import com.zenmeren.commons.i18n.I18nUtils;
import com.mopub.mobileads.MoPubConversionTracker;
import com.parse.ParseInstallation;

import java.util.Date;

public class BaseSplashActivity extends BaseCOIActivity {
	/**
	 * Delay in milliseconds that each doLaunch method waits before leaving the splash.
	 */
	private static final long DELAY_START = 2000;
	
	/**
	 * Built on the main thread; the setup threads post their results through it so that UI work
	 * happens there.
	 */
	private Handler handler = new Handler();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Keeps the screen on during the splash and the first-time setup.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        new MoPubConversionTracker().reportAppOpen(this);
        
        try {
			ApplicationInfo ai;
			// LAUNCH_MODE and CATALOG_ID come from the application's manifest meta-data.
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	        Bundle bundle = ai.metaData;
	        
	        String launchMode = bundle.getString("LAUNCH_MODE");
	        final String catalogId = bundle.getString("CATALOG_ID");
	        
	        final LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(this);
	        
	        
	        // Calling equals on the literal means a missing LAUNCH_MODE does not throw and falls
	        // to the default branch.
	        if ("LIBRARY".equals(launchMode)) {
	            launchLibrary(libraryLoadInfo);
	        }
	        else if ("CATALOG".equals(launchMode)) {
	        	launchCatalog(libraryLoadInfo, catalogId);
	        }
	        else {
	        	// Other modes (LIBRARY_MENU) start at the session main activity.
	        	Intent i = new Intent(this, COInteractiveViewerApplication.getInstance().getSessionMainActivityClass());
	        	// Notification extras are carried over on this direct route as well.
	        	putNotificationInfoInIntent(getIntent(), i);
	        	startActivity(i);
	        	finish();
	        }
		}
        catch (PackageManager.NameNotFoundException e) {
			// If the package's own application info cannot be read there is nothing to launch, so
			// the splash simply closes.
			e.printStackTrace();
			finish();
		}
        
        
	}
	
	private void launchCatalog(final LibraryLoadInfo libraryLoadInfo, final String catalogId) {
		// First-time setup runs only when nothing is cached and an initial library XML exists;
		// otherwise the cached state decides the route at once.
		if (!libraryLoadInfo.hasCachedLibrary() && libraryLoadInfo.hasInitialLibraryXML()) {
			// Tenemos el XML inicial, lo procesamos y lanzamos el catálogo
        	showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_CONFIGURANDO_APLICACION_PRIMERA_VEZ), false);
            
        	Thread t = new Thread() {
				@Override
				public void run() {
					// Runs on the worker thread, and all UI work is posted back through the
					// handler.
					if (libraryLoadInfo.processInitialLibraryPackage(BaseSplashActivity.this)) {
						Library library = libraryLoadInfo.getCachedLibrary();
						
						// A bundled initial catalog is processed against the first direct valid
						// catalog of the library just processed. Success opens the catalog viewer,
						// and failure falls back to the single-issue downloader screen.
						if (libraryLoadInfo.hasInitialLoadCatalog()) {
							// Tenemos catálogo inicial, lo procesamos
							if (libraryLoadInfo.processInitialCatalog(BaseSplashActivity.this, library.getDirectValidCatalogs().get(0))) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										hideProgressDialog();
										
										doLaunchCatalog(libraryLoadInfo, catalogId);
									}
								});
							}
							else {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										hideProgressDialog();
										
										doLaunchSingleIssueAppScreen(libraryLoadInfo);
									}
								});
							}
						}
						else {
							// With no initial catalog bundled, the downloader screen is shown so
							// the catalog can be fetched.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									hideProgressDialog();
									
									doLaunchSingleIssueAppScreen(libraryLoadInfo);
								}
							});
						}
					}
					else {

						// A failed package still leads to the downloader screen rather than
						// stopping the app.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								hideProgressDialog();
								
								// TODO: Gestionar el caso de que la ejecución no se ha realizado correctamente y presentar un mensaje para que reintente la ejecución
								
								doLaunchSingleIssueAppScreen(libraryLoadInfo);
							}
						});
					}
				}
			};
            
            t.start();
		}
		else {
			Library library = libraryLoadInfo.getCachedLibrary();
			
			// The catalog opens directly only if a cached library is marked completely downloaded
			// and its first direct valid catalog is downloaded. Any other case, including an empty
			// catalog list, goes to the downloader screen; the hasCachedLibrary check comes first,
			// so library is read only when one is cached.
			if (libraryLoadInfo.hasCachedLibrary() && library.isCompletelyDownloaded()) {
				if (library.getDirectValidCatalogs().size() > 0 && library.getDirectValidCatalogs().get(0).isDownloaded()) {
					library.setIsCompletelyDownloaded(true);
					doLaunchCatalog(libraryLoadInfo, catalogId);
				}
				else {
					doLaunchSingleIssueAppScreen(libraryLoadInfo);
				}
			}
			else {
				doLaunchSingleIssueAppScreen(libraryLoadInfo);
			}
		}
	}
	
	private void launchLibrary(final LibraryLoadInfo libraryLoadInfo) {
		// Unlike launchCatalog, this checks the initial XML for null directly.
		if (!libraryLoadInfo.hasCachedLibrary() && libraryLoadInfo.getInitialLibraryXML() != null) {
			// Tenemos el XML inicial, lo procesamos y lanzamos la libreria
        	showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_CONFIGURANDO_APLICACION_PRIMERA_VEZ), false);
            
        	Thread t = new Thread() {
				@Override
				public void run() {
					if (libraryLoadInfo.processInitialLibraryPackage(BaseSplashActivity.this)) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								hideProgressDialog();
								
								doLaunchLibrary(libraryLoadInfo);
							}
						});
					}
					else {
						// The library menu opens whether package processing succeeded or failed.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								hideProgressDialog();
								
								// TODO: Gestionar el caso de que la ejecución no se ha realizado correctamente y presentar un mensaje para que reintente la ejecución
								
								doLaunchLibrary(libraryLoadInfo);
							}
						});
					}
				}
			};
            
            t.start();
		}
		else {
			doLaunchLibrary(libraryLoadInfo);
		}
	}
	
	private void doLaunchCatalog(final LibraryLoadInfo libraryLoadInfo, final String catalogId) {
		// Inside the delayed runnable the splash finishes before the next activity starts, and
		// CLEAR_TOP removes any activities above an existing instance of the target in the task.
		handler.postDelayed(new Runnable() {
            public void run() {
                Intent i =  new Intent(BaseSplashActivity.this, CatalogViewerActivity.class);
                
                i.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryLoadInfo);
                i.putExtra("EXTRA_LIBRARY_CATALOG_ID", catalogId);
                // The catalog viewer opens at page 0.
                i.putExtra("EXTRA_START_PAGE_NUMBER", 0);
                
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                BaseSplashActivity.this.finish();
                
                putNotificationInfoInIntent(getIntent(), i);
                
                BaseSplashActivity.this.startActivity(i);
            }
        }, DELAY_START);
	}
	
	private void doLaunchSingleIssueAppScreen(final LibraryLoadInfo libraryLoadInfo) {
		handler.postDelayed(new Runnable() {
            public void run() {
                Intent i =  new Intent(BaseSplashActivity.this, SingleIssueAppCatalogDownloaderActivity.class);
                
                i.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryLoadInfo);
                
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                BaseSplashActivity.this.finish();
                
                putNotificationInfoInIntent(getIntent(), i);
                
                BaseSplashActivity.this.startActivity(i);
            }
        }, DELAY_START);
	}
	
	private void doLaunchLibrary(final LibraryLoadInfo libraryLoadInfo) {
		// Iniciamos la libreria principal con un retraso de 2 segundos
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent i =  new Intent(BaseSplashActivity.this, LibraryMenuActivity.class);
                
                i.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryLoadInfo);
                
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                BaseSplashActivity.this.finish();
                
                BaseSplashActivity.this.putNotificationInfoInIntent(getIntent(), i);
                
                BaseSplashActivity.this.startActivity(i);
            }
        }, DELAY_START);
	}
	
	/**
	 * Does nothing when notifications are disabled. Otherwise it stamps the current time on the
	 * Parse installation, saves it in the background, and copies notification extras from the
	 * launching intent into the new one.
	 */
	private void putNotificationInfoInIntent(Intent currentIntent, Intent newIntent) {
		if (COInteractiveViewerApplication.getInstance().areEnabledNotifications()) {
            ParseInstallation currentInstall = ParseInstallation.getCurrentInstallation();
            if (currentInstall != null) {
            	currentInstall.put("TIMESTAMP_APERTURA_APLICACION", new Date());
            	currentInstall.saveInBackground();
            }
            
            NotificationHelper.copyNotificationExtras(currentIntent, newIntent);
        }
	}
}
