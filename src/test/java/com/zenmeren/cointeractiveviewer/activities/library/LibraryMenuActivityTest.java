/*
 * Drives LibraryMenuActivity against the sample library served by the content server: folders,
 * downloads, purchases, menus, notifications, languages and CDS login. setUp starts the server and
 * drops the process-wide LocalBroadcastManager; start builds the activity and waits for the five
 * top-level catalogs. Helpers read the grid through its catalog adapter, find cells by laying the
 * grid out and open entries through the MENU_MANAGER fragment. Tests needing a different library
 * call serveEditedLibrary, which restarts the server on the same port with an edited library.xml,
 * then pause and resume or start the screen.
 */
package com.zenmeren.cointeractiveviewer.activities.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.downloads.DownloadsListActivity;
import com.zenmeren.cointeractiveviewer.activities.help.HelpActivity;
import com.zenmeren.cointeractiveviewer.activities.library.adapter.CategoryListAdapter;
import com.zenmeren.cointeractiveviewer.customviews.HeaderGridView2;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.menu.MenuManagerFragment;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuTextManagerAdapter;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalogStatus;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.notifications.NotificationHelper;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.codroidbilling.util.IabHelper;
import com.zenmeren.codroidbilling.util.SkuDetails;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.genericviewflow.ViewFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.contentserver.ContentServer;

/**
 * The library screen against the content server's sample library: magazine, pack, guide, folder
 * archive (archive-up, clip, notes) and intelligent folder news.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryMenuActivityTest {

	/**
	 * The top-level catalog ids in grid order, joined the way titles() joins them; tests compare
	 * against it to confirm the grid is back at the top level.
	 */
	private static final String TOP = "magazine pack guide archive news";

	private ActivityController<LibraryMenuActivity> controller;
	private LibraryMenuActivity activity;
	private HeaderGridView2 grid;
	/**
	 * The base URL returned when the server started; serveEditedLibrary reads the port from the
	 * text after its last colon.
	 */
	private String baseUrl;
	/**
	 * serveEditedLibrary asks this folder for a new folder named content, which JUnit refuses if
	 * it already exists, so each test can serve an edited library only once.
	 */
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		baseUrl = TestContent.startServer();
		// A new process: the screens of earlier tests, never paused, hear no broadcast.
		java.lang.reflect.Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcastManager.setAccessible(true);
		broadcastManager.set(null, null);
	}

	@After
	public void tearDown() {
		ContentServer.stop();
	}

	private void start() throws Exception {
		// setup takes the activity through create, start and resume. The library then loads
		// asynchronously, so the wait polls until the catalog adapter exists and holds five
		// entries.
		controller = Robolectric.buildActivity(LibraryMenuActivity.class).setup();
		activity = controller.get();
		grid = activity.findViewById(R.id.category_list_gridview);
		waitFor(() -> adapter() != null && adapter().getCount() == 5);
	}

	/**
	 * Polls the condition up to 600 times, idling the main looper and sleeping 50 ms between
	 * tries, about 30 seconds in all, so posted callbacks and background work can progress. The
	 * final assert evaluates the condition once more and fails with timed out if it is still
	 * false.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	private CategoryListAdapter adapter() {
		// The grid wraps the catalog adapter to add header cells; the original adapter holds only
		// the catalogs.
		return (CategoryListAdapter) grid.getOriginalAdapter();
	}

	/** The catalog ids the grid shows, in order. */
	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter().getCount(); i++) {
			titles.append(((LibraryCatalog) adapter().getItem(i)).getCatalogId()).append(' ');
		}
		// Trimming drops the trailing space; an empty grid gives an empty string.
		return titles.toString().trim();
	}

	/** A tap on the grid cell of catalog index i, as the grid reports it (after the header row). */
	private void tapCell(int i) {
		// Header cells come first in the wrapped adapter, so the offset is the wrapped count minus
		// the catalog count. With 8 wrapped positions over 5 catalogs, catalog index 3 is position
		// 6. Idling afterwards lets the click's posted work run.
		int position = grid.getAdapter().getCount() - adapter().getCount() + i;
		grid.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	private View cellOf(String catalogId) {
		// Lays the grid out at a fixed 1080 by 4000 size so it creates child views for the visible
		// positions. Children map to adapter positions from the first visible one. Cells without a
		// title view, or whose item is not a LibraryCatalog, are skipped. A catalog not laid out
		// in that area fails the test.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 4000);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			View title = child.findViewById(R.id.category_item_title);
			int position = grid.getFirstVisiblePosition() + i;
			Object item = grid.getAdapter().getItem(position);
			if (title != null && item instanceof LibraryCatalog && catalogId.equals(((LibraryCatalog) item).getCatalogId())) {
				return child;
			}
		}
		throw new AssertionError("no cell for " + catalogId);
	}

	private void chooseMenuEntry(String label) {
		// The menu must already be open, with the action_single item clicked and the looper idled,
		// or this lookup finds no fragment.
		MenuManagerFragment menu = (MenuManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("MENU_MANAGER");
		assertNotNull(menu);
		ListView list = menu.getDialog().findViewById(R.id.menu_manager_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Entries are matched by equality with the label, so it must be the exact translated
			// text; only the first match is clicked.
			if (label.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	@Test
	public void showsTheCatalogsInTheThemeUnderTheBannerCarousel() throws Exception {
		start();
		assertEquals(TOP, titles());
		// The screen background and a catalog title must carry the colors the sample library's
		// theme gives them.
		assertEquals(0xFFFFF3E0, ((ColorDrawable) activity.findViewById(R.id.category_list_root).getBackground()).getColor());
		assertEquals(0xFFBF360C, ((TextView) cellOf("magazine").findViewById(R.id.category_item_title)).getCurrentTextColor());
		ViewFlow banners = activity.findViewById(R.id.coi_common_viewflow);
		assertEquals(2, banners.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.coi_common_viewflow_indicator).getVisibility());
		// Idling the main looper two seconds ahead lets the carousel's timed advance run, so the
		// selected banner must change.
		int first = banners.getSelectedItemPosition();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNotEquals(first, banners.getSelectedItemPosition());
	}

	@Test
	public void aFolderOpensAndBackReturnsOneLevel() throws Exception {
		start();
		// Index 3 is the archive folder, and inside it index 0 is the archive-up entry that goes
		// back to the top. Back is then tried with the key and with the home item; each must go up
		// exactly one level without finishing the activity.
		tapCell(3);
		assertEquals("archive-up clip notes", titles());
		tapCell(0);
		assertEquals(TOP, titles());
		tapCell(3);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(TOP, titles());
		tapCell(3);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(TOP, titles());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void anIntelligentFolderShowsTheServersEntriesWithoutTheBanners() throws Exception {
		start();
		// Index 4 is the intelligent folder; its entries come from the server asynchronously,
		// hence the wait. The banner area collapses to zero height inside it and gets its height
		// back on returning.
		tapCell(4);
		waitFor(() -> "news1 news2".equals(titles()));
		View banners = activity.findViewById(R.id.fragment_list_catalogs_library_menu_banner_viewflow);
		assertEquals(0, banners.getLayoutParams().height);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(TOP, titles());
		assertTrue(banners.getLayoutParams().height > 0);
	}

	/** The download service the screen binds to (Robolectric does not start services by itself). */
	private ServiceController<LibraryCatalogDownloaderService> bindableService() {
		// Creates the service and registers its binder for the component, so the activity's
		// bindService receives it. No command runs until a test passes a started intent to
		// startCommand.
		ServiceController<LibraryCatalogDownloaderService> service = Robolectric.buildService(LibraryCatalogDownloaderService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, LibraryCatalogDownloaderService.class), service.get().onBind(null));
		return service;
	}

	private void download(String catalogId) throws Exception {
		ServiceController<LibraryCatalogDownloaderService> service = bindableService();
		Button download = cellOf(catalogId).findViewById(R.id.category_item_main_button);
		// The cell must start in the download state; the click only records a started service
		// intent carrying the catalog id.
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_DESCARGAR), download.getText().toString());
		download.performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(catalogId, started.getStringExtra("EXTRA_CATALOG_ID"));
		// Runs the recorded command on the bound service, which performs the download. The label
		// switch to open is polled because the download is asynchronous.
		service.withIntent(started).startCommand(0, 1);
		String open = I18nUtils.getTranslatedResource(R.string.TR_ABRIR);
		waitFor(() -> open.equals(((Button) cellOf(catalogId).findViewById(R.id.category_item_main_button)).getText().toString()));
	}

	@Test
	public void aCatalogDownloadsThenItsCellOpensIt() throws Exception {
		start();
		// pack is catalog index 1. Once it is downloaded, a tap starts CatalogViewerActivity for
		// it, and the menu's downloads entry starts DownloadsListActivity.
		download("pack");
		assertTrue(((LibraryCatalog) adapter().getItem(1)).isDownloaded());
		tapCell(1);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(CatalogViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("pack", viewer.getStringExtra("EXTRA_LIBRARY_CATALOG_ID"));
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_DESCARGAS));
		assertEquals(DownloadsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDownloadedPdfOpensInAnOutsideAppAndDeleteArchivesIt() throws Exception {
		start();
		download("guide");
		// guide, at index 2, is a PDF, so a tap starts a view intent with the PDF type on the
		// downloaded file. The secondary button then asks for confirmation; confirming removes the
		// file and returns the cell to its download label.
		tapCell(2);
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertTrue(new File(pdf.getData().getPath()).isFile());
		cellOf("guide").findViewById(R.id.category_item_secondary_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(((LibraryCatalog) adapter().getItem(2)).isDownloaded());
		assertFalse(new File(pdf.getData().getPath()).exists());
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_DESCARGAR), ((Button) cellOf("guide").findViewById(R.id.category_item_main_button)).getText().toString());
	}

	@Test
	public void aDeviceCommandStartsADownload() throws Exception {
		// Remote control is enabled by inserting its element right after the library title. The
		// device command arrives as a local broadcast, and the screen must start the download
		// service for guide and offer a cancel button.
		serveEditedLibrary(xml -> xml.replace("<title>Sample library</title>", "<title>Sample library</title><enableRemoteControl>true</enableRemoteControl>"));
		start();
		bindableService();
		Intent command = new Intent(COInteractiveSyncServer.ACTION_DEVICE_COMMAND);
		command.putExtra(COInteractiveSyncServer.EXTRA_COMMAND, COInteractiveSyncServer.COMMAND_DOWNLOAD_CATALOG);
		command.putExtra(COInteractiveSyncServer.EXTRA_CATALOG_ID, "guide");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(command);
		ShadowLooper.idleMainLooper();
		assertEquals("guide", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("EXTRA_CATALOG_ID"));
		Button cancel = cellOf("guide").findViewById(R.id.category_item_secondary_button);
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), cancel.getText().toString());
		cancel.performClick(); // the download state is process-wide: leave none behind
	}

	@Test
	public void theKioskMenuOffersHelpAndWebOnlyWhenTheLibraryHasThem() throws Exception {
		// With no info images and no app URL, the kiosk menu holds only search and languages.
		// After the first screen is destroyed, version 3 adds an app URL and info images. A new
		// screen must then offer web, which opens that URL, and help, whose activity shows the two
		// images.
		start();
		assertEquals("[" + I18nUtils.getTranslatedResource(R.string.TR_BUSCAR) + ", " + I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS) + "]",
				new MenuTextManagerAdapter(activity, activity.getCurrentLibrary()).getMenuItemsForMenuType("MENU_TYPE_QUIOSCO").toString());
		// Without a catalog the viewer menu has nothing to search or mark
		assertEquals("[" + I18nUtils.getTranslatedResource(R.string.TR_COMPARTIR) + "]",
				new MenuTextManagerAdapter(activity, activity.getCurrentLibrary()).getMenuItemsForMenuType("MENU_TYPE_VIEWER").toString());
		// Recreated with the menu open, the screen comes back and the menu, which lost its library, closes
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		controller.recreate();
		ShadowLooper.idleMainLooper();
		assertEquals(null, controller.get().getSupportFragmentManager().findFragmentByTag("MENU_MANAGER"));
		controller.pause().stop().destroy();
		serveEditedLibrary(xml -> xml.replace("<version>2</version>", "<version>3</version><appUrl>http://127.0.0.1/app</appUrl>")
				.replace("<visualTemplate>", "<visualTemplate><verticalLibraryInfoImage>logo.png</verticalLibraryInfoImage><verticalLibraryInfoImage>guide.png</verticalLibraryInfoImage>"
						+ "<horizontalLibraryInfoImage>logo.png</horizontalLibraryInfoImage><horizontalLibraryInfoImage>guide.png</horizontalLibraryInfoImage>"));
		start();
		// start's wait is met by any five-catalog library, so this also waits until version 3
		// itself is loaded.
		waitFor(() -> "3".equals(activity.getCurrentLibrary().getVersion()));
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_WEB));
		assertEquals("http://127.0.0.1/app", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
		Intent help = shadowOf(activity).getNextStartedActivity();
		// Starting help only records the intent, so the test builds the HelpActivity from it.
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals(2, ((ViewFlow) helpActivity.findViewById(R.id.help_viewflow)).getAdapter().getCount());
		assertEquals(View.VISIBLE, helpActivity.findViewById(R.id.help_viewflow_indicator).getVisibility());
	}

	@Test
	public void notificationsShowWhileTheScreenIsResumedOnly() throws Exception {
		// Notifications are turned on through the application's private field before the screen
		// starts.
		setField(COInteractiveViewerApplication.getInstance(), "notificationsEnabled", true);
		start();
		// The action name comes from the application, and the message extra is the text the dialog
		// must show.
		Intent notification = new Intent(COInteractiveViewerApplication.getInstance().getNewNotificationIntentName());
		notification.putExtra(NotificationHelper.EXTRA_NOTIFICATION_MESSAGE, "Hello");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(notification);
		ShadowLooper.idleMainLooper();
		assertNotNull(shownDialog("Hello"));
		// After pause, a second message must produce no dialog; notifications show only while the
		// screen is resumed.
		controller.pause();
		notification.putExtra(NotificationHelper.EXTRA_NOTIFICATION_MESSAGE, "Later");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(notification);
		ShadowLooper.idleMainLooper();
		assertEquals(null, shownDialog("Later"));
	}

	@Test
	public void aDownloadedCatalogWithANewerVersionOffersAnUpdateThatDownloadsIt() throws Exception {
		start();
		download("pack");
		// The served library becomes version 3 and the pack catalog version 2. The replaced text
		// includes the newline between title and version, so it must match library.xml exactly, or
		// the edit changes nothing.
		serveEditedLibrary(xml -> xml.replace("<version>2</version>", "<version>3</version>")
				.replace("<catalogType>INTERACTIVE_PACKAGE</catalogType><title>Sample package</title>\n<version>1</version>", "<catalogType>INTERACTIVE_PACKAGE</catalogType><title>Sample package</title>\n<version>2</version>"));
		// Pausing and resuming triggers the library check that finds version 3 and offers the
		// update on the downloaded pack.
		controller.pause().resume();
		String update = I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_ACTUALIZAR);
		waitFor(() -> update.equals(((Button) cellOf("pack").findViewById(R.id.category_item_main_button)).getText().toString()));
		ServiceController<LibraryCatalogDownloaderService> service = bindableService();
		cellOf("pack").findViewById(R.id.category_item_main_button).performClick();
		// The update click starts the service again; running that command downloads version 2, and
		// the cell returns to open with status DOWNLOADED.
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
		String open = I18nUtils.getTranslatedResource(R.string.TR_ABRIR);
		waitFor(() -> open.equals(((Button) cellOf("pack").findViewById(R.id.category_item_main_button)).getText().toString()));
		assertEquals(LibraryCatalogStatus.DOWNLOADED, ((LibraryCatalog) adapter().getItem(1)).getStatus());
	}

	@Test
	public void aCancelledDownloadReturnsTheCellToDownloadWithoutAnError() throws Exception {
		start();
		// No command is ever run, so the download stays pending. Cancelling it must restore the
		// download label and hide the secondary button.
		bindableService();
		cellOf("guide").findViewById(R.id.category_item_main_button).performClick();
		ShadowLooper.idleMainLooper();
		Button cancel = cellOf("guide").findViewById(R.id.category_item_secondary_button);
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), cancel.getText().toString());
		cancel.performClick();
		ShadowLooper.idleMainLooper();
		Button download = cellOf("guide").findViewById(R.id.category_item_main_button);
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_DESCARGAR), download.getText().toString());
		assertEquals(View.GONE, cellOf("guide").findViewById(R.id.category_item_secondary_button).getVisibility());
	}

	@Test
	public void aNewerLibraryOnResumeReplacesTheGridTakesItsOrientationAndAsksForAnAppUpdate() throws Exception {
		start();
		// The sample library leaves orientation to the sensor. Version 3 sets a horizontal-only
		// index, which must switch the screen to landscape, and a minimum app version of 999,
		// which must show the app-update dialog. The renamed magazine proves the grid was rebuilt
		// from the new library.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		serveEditedLibrary(xml -> xml.replace("<version>2</version>", "<version>3</version><minimumAppVersion>999</minimumAppVersion><horizontalIndex>true</horizontalIndex><verticalIndex>false</verticalIndex>")
				.replace("Sample magazine", "Sample magazine 3"));
		controller.pause().resume();
		waitFor(() -> "3".equals(activity.getCurrentLibrary().getVersion()));
		assertEquals("Sample magazine 3", ((LibraryCatalog) adapter().getItem(0)).getTitle());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertNotNull(shownDialog(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_LIBRARY)));
	}

	@Test
	public void purchasesOfACatalogAndASubscriptionEndUnpaidWithTheStandInStore() throws Exception {
		serveEditedLibrary(xml -> xml.replace("<title>Sample package</title>", "<title>Sample package</title><androidProductId>sample.pack</androidProductId>")
				.replace("</library>", "<appleSubscription><subscriptionId>monthly</subscriptionId><name>Monthly</name><androidProductId>sample.monthly</androidProductId><catalogId>pack</catalogId></appleSubscription></library>"));
		// Registering the billing component and its bind intent filter in the package manager lets
		// the billing helper bind. The test SKU details supply the prices that the cells and
		// dialogs show.
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(billing);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		IabHelper.addTestSkuDetails(new SkuDetails("inapp", "{\"productId\":\"sample.pack\",\"price\":\"1.99 EUR\"}"));
		IabHelper.addTestSkuDetails(new SkuDetails("subs", "{\"productId\":\"sample.monthly\",\"price\":\"4.99 EUR\"}"));
		start();
		// A catalog with a product id shows its price on the main button instead of a download
		// label.
		waitFor(() -> "1.99 EUR".equals(((Button) cellOf("pack").findViewById(R.id.category_item_main_button)).getText().toString()));
		cellOf("pack").findViewById(R.id.category_item_main_button).performClick();
		ShadowLooper.idleMainLooper();
		LibraryCatalog pack = (LibraryCatalog) adapter().getItem(1);
		assertEquals(LibraryCatalogStatus.NOT_BOUGHT, pack.getStatus());
		// Clicking the price starts a purchase, not a download, so no service is started and pack
		// stays NOT_BOUGHT.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ViewFlow banners = activity.findViewById(R.id.coi_common_viewflow);
		// The first banner opens the subscriptions menu; its first item is the monthly
		// subscription tied to pack.
		banners.getAdapter().getView(0, null, banners).performClick();
		ShadowLooper.idleMainLooper();
		MenuManagerFragment menu = (MenuManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("MENU_MANAGER");
		ListView list = menu.getDialog().findViewById(R.id.menu_manager_listview);
		LibrarySubscription monthly = (LibrarySubscription) list.getAdapter().getItem(0);
		list.getAdapter().getView(0, null, list).performClick();
		ShadowLooper.idleMainLooper();
		// The resource uses %@ placeholders, which are turned into %s for String.format.
		String starting = I18nUtils.getTranslatedResource(R.string.TR_INICIANDO_PAGO_DE).replace("%@", "%s");
		assertNotNull(shownDialog(String.format(starting, "Sample package")));
		assertNotNull(shownDialog(String.format(starting, "Monthly")));
		// No purchase completes, so the subscription is not valid now and pack is still not
		// bought.
		assertFalse(monthly.isValidNow());
		assertEquals(LibraryCatalogStatus.NOT_BOUGHT, pack.getStatus());
	}

	private void serveEditedLibrary(java.util.function.UnaryOperator<String> edit) throws Exception {
		// Copies stubs/content, relative to the working directory, into the temporary folder,
		// rewrites library.xml there with the caller's edit, and starts the server again on its
		// original port over the copy. A base URL ending in :8080 gives port 8080. A replace whose
		// text is absent leaves the XML unchanged without failing.
		File content = temporaryFolder.newFolder("content");
		copy(new File("stubs/content").toPath(), content.toPath());
		Path xml = content.toPath().resolve("library/library.xml");
		Files.write(xml, edit.apply(new String(Files.readAllBytes(xml), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		ContentServer.start(Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1)), content);
	}

	private static void copy(Path from, Path to) throws Exception {
		// Files.walk lists a directory before its contents, so each target directory exists before
		// its files are copied. Files.copy fails if a target file already exists.
		// Try-with-resources closes the stream.
		try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
	}

	@Test
	public void searchFromTheKioskMenuNarrowsTheGridAndClosingRestoresIt() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_BUSCAR));
		// Choosing search shows the action bar's search view. The query narrows the grid to the
		// matching entries, here guide and news1, and back closes the search and restores the top
		// level.
		assertTrue(activity.isSearchViewShowed());
		SearchView search = (SearchView) activity.getSupportActionBar().getCustomView();
		search.setQuery("guide", false);
		assertEquals("guide news1", titles());
		activity.onBackPressed();
		assertEquals(TOP, titles());
	}
	@Test
	public void aChosenLanguageRebuildsTheLibraryInIt() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS));
		Library before = activity.getCurrentLibrary();
		// Choosing a language must replace the library object with one in that language, with the
		// same catalogs and the same folder navigation.
		chooseMenuEntry("Español");
		waitFor(() -> activity.getCurrentLibrary() != null && activity.getCurrentLibrary() != before);
		assertEquals("es", activity.getCurrentLibrary().getCurrentLanguage());
		assertEquals(TOP, titles());
		tapCell(3);
		assertEquals("archive-up clip notes", titles());
		// the chosen language is kept process-wide: choose English again
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS));
		chooseMenuEntry("English");
		waitFor(() -> activity.getCurrentLibrary() != null && "en".equals(activity.getCurrentLibrary().getCurrentLanguage()));
	}

	@Test
	public void bannerLinksShowTheSubscriptionsOrStartAPurchase() throws Exception {
		start();
		ViewFlow banners = activity.findViewById(R.id.coi_common_viewflow);
		// Banner 0 opens the subscriptions menu. Banner 1 tries to buy a catalog; with no billing
		// service registered, the unavailable-product message appears and pack stays not
		// downloaded.
		banners.getAdapter().getView(0, null, banners).performClick();
		ShadowLooper.idleMainLooper();
		MenuManagerFragment menu = (MenuManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("MENU_MANAGER");
		assertEquals("MENU_TYPE_SUBSCRIPTIONS", menu.getArguments().getString("MENU_TYPE_ID"));
		menu.dismiss();
		banners.getAdapter().getView(1, null, banners).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_PRODUCTO_NO_DISPONIBLE_EN_ESTOS_MOMENTOS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(((LibraryCatalog) adapter().getItem(1)).isDownloaded());
	}

	@Test
	public void aBlockedCdsAnswerClosesTheScreenAfterItsMessage() throws Exception {
		COInteractiveViewerApplication application = COInteractiveViewerApplication.getInstance();
		// Turns on the CDS check with the server's cds path as its base and loads a remote library
		// with id retired. The server's answer must show the blocking message. The screen finishes
		// only when that message's positive button is pressed.
		setField(application, "cdsCheckURL", true);
		setField(application, "cdsBaseURL", baseUrl + "/cds");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryMenuActivity.class);
		intent.putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "retired", baseUrl + "/library/library.xml"));
		activity = Robolectric.buildActivity(LibraryMenuActivity.class, intent).setup().get();
		String message = "This application is no longer available.";
		waitFor(() -> shownDialog(message) != null);
		AlertDialog blocked = shownDialog(message);
		assertFalse(activity.isFinishing());
		blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCdsLibraryShowsTheUsersCatalogsWithLoginAndLogout() throws Exception {
		// Writes CDS settings into the application's manifest metadata before the screen is built.
		Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		metaData.putString("CDS_LIBRARY_ID", "sample");
		metaData.putBoolean("CDS_USES_DEFAULT_USERNAME", true);
		controller = Robolectric.buildActivity(LibraryMenuActivity.class).setup();
		activity = controller.get();
		grid = activity.findViewById(R.id.category_list_gridview);
		// The bundled library (version 1) shows first; the login waits for the served one (2),
		// or its answer would be applied to the bundled library the update has since replaced.
		waitFor(() -> adapter() != null && activity.getCurrentLibrary() != null && "2".equals(activity.getCurrentLibrary().getVersion()) && "magazine guide".equals(titles()));
		// A language change waits for the CDS without a library; the banner carousel waits too
		activity.changeLanguage("es");
		// Advances the main looper three seconds so delayed work, such as the waiting carousel,
		// can run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		waitFor(() -> activity.getCurrentLibrary() != null && "es".equals(activity.getCurrentLibrary().getCurrentLanguage()) && "magazine guide".equals(titles()));
		activity.changeLanguage("en");
		waitFor(() -> activity.getCurrentLibrary() != null && "en".equals(activity.getCurrentLibrary().getCurrentLanguage()));
		// A cancelled login keeps the user's catalogs, and the next resume still updates the library
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_LOGIN));
		// The negative button cancels the login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		serveEditedLibrary(xml -> xml.replace("<version>2</version>", "<version>3</version>"));
		controller.pause().resume();
		waitFor(() -> "3".equals(activity.getCurrentLibrary().getVersion()) && "magazine guide".equals(titles()));
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_LOGIN));
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.login_dialog_user_edittext)).setText("demo");
		((EditText) login.findViewById(R.id.login_dialog_password_edittext)).setText("demo");
		// The demo credentials log in, and the grid then shows all five catalogs; logout returns
		// it to the two.
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> TOP.equals(titles()));
		shadowOf(activity).clickMenuItem(R.id.action_single);
		ShadowLooper.idleMainLooper();
		chooseMenuEntry(I18nUtils.getTranslatedResource(R.string.TR_LOGOUT));
		waitFor(() -> "magazine guide".equals(titles()));
	}

	private static AlertDialog shownDialog(String message) {
		// Searches every dialog the shadows recorded as shown. String.valueOf turns a null message
		// into the text null, so the comparison never throws. Returns the first AlertDialog with
		// that exact message, or null.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		// The field is always looked up on COInteractiveViewerApplication itself, so target must
		// be that application and name must be declared in that class, not inherited.
		java.lang.reflect.Field field = COInteractiveViewerApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
