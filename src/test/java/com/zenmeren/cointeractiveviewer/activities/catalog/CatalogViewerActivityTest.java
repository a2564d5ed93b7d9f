/*
 * Robolectric tests of CatalogViewerActivity against the sample catalog served by the stub content
 * server. Before each test, installMagazine writes the library XML to the app's cache and unpacks
 * the magazine archive as if it had been downloaded. Tests may then rewrite the catalog XML or
 * change catalog settings before open() starts the activity. The helpers touchScreen, key, tap and
 * doubleTap dispatch events and then call settle. Assertions read the current page from the
 * start-page extra of the activity's intent, and find items by id in whichever page container is
 * fully shown.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.audio.AudioContainerView;
import com.zenmeren.cointeractiveviewer.activities.splash.BaseSplashActivity;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.notifications.NotificationHelper;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import stubs.contentserver.ContentServer;

/**
 * The sample catalog magazine (ONLY_HORIZONTAL, so a landscape screen), installed from the content
 * server as a bundled catalog is, opened through the intent the library builds for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CatalogViewerActivityTest {

	/**
	 * The cached library's catalog with id magazine; tests change its settings before calling
	 * open().
	 */
	private LibraryCatalog magazine;
	private CatalogViewerActivity activity;
	/**
	 * Kept so tests can drive lifecycle steps such as pause, resume and destroy after opening.
	 */
	private ActivityController<CatalogViewerActivity> controller;

	@Before
	public void installMagazine() throws Exception {
		// The server starts and the manifest settings point at it before the load info is created.
		String base = TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(RuntimeEnvironment.getApplication());
		info.getLibraryXMLFile().getParentFile().mkdirs();
		// Writes the served library XML to the file from which the cached library is read.
		IOUtils.copyStream(new URL(base + "/library/library.xml").openStream(), new FileOutputStream(info.getLibraryXMLFile()));
		magazine = info.getCachedLibrary().getCatalogWithId("magazine");
		magazine.getLocalBaseDir().mkdirs();
		// The archive is fed straight to the downloader's initial-load step; setup fails if that
		// step reports false.
		assertTrue(info.getCatalogDownloaderForCatalog(magazine).processInteractiveFileInitialLoad(new URL(base + "/library/magazine.zip").openStream()));
		magazine.setIsDownloaded(true);
	}

	@After
	public void stopServer() {
		// Stopping the server after each test frees it for the next test's startServer.
		ContentServer.stop();
	}

	private void open(int page) {
		Intent intent = LibraryOpenUtils.getOpenCatalogIntent(RuntimeEnvironment.getApplication(), magazine);
		// The page extra is added to the intent the library builds, so the viewer opens at that
		// page.
		intent.putExtra(CatalogViewerActivity.EXTRA_START_PAGE_NUMBER, page);
		open(intent);
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(CatalogViewerActivity.class, intent).setup();
		activity = controller.get();
		ViewGroup first = activity.findViewById(R.id.activity_catalog_viewer_page_container_view_1);
		ViewGroup second = activity.findViewById(R.id.activity_catalog_viewer_page_container_view_2);
		// Waits up to 120 settle rounds until either page container has a child or the activity
		// finishes, as it does for an unknown catalog.
		for (int i = 0; i < 120 && !activity.isFinishing() && first.getChildCount() + second.getChildCount() == 0; i++)
			settle();
		// One more settle lets the first page's cross-fade and posted work finish.
		settle();
	}

	/** Rewrites the installed catalog's XML before the viewer reads it. */
	private void editCatalog(String from, String to) throws Exception {
		// Plain replacement of every occurrence, so callers pass fragments that match only what
		// they mean to change.
		File xml = magazine.getInteractiveCatalogXMLFile();
		String catalog = new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8");
		java.nio.file.Files.write(xml.toPath(), catalog.replace(from, to).getBytes("UTF-8"));
	}

	private void touchScreen(float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair becomes ACTION_DOWN, the last ACTION_UP and the ones between
			// ACTION_MOVE, so two pairs make a tap and five a drag; event times grow by 10 ms per
			// array index, so the third pair (i = 4) lands at t + 40. A single pair sends only a
			// down event.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
		}
		settle();
	}

	private void key(int keyCode) {
		// Sends both halves of the press, so the press is complete whichever event the activity
		// acts on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	/** Lets worker threads, posted runnables, the page cross-fade and the tap timeout finish. */
	private static void settle() {
		// Eight rounds give 4 s of looper time for delayed posts and 400 ms of real time for
		// worker threads.
		for (int i = 0; i < 8; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			try {
				// An interrupt only cuts this sleep short.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	private int shownPage() {
		// -1 means the intent carries no page extra.
		return activity.getIntent().getIntExtra(CatalogViewerActivity.EXTRA_START_PAGE_NUMBER, -1);
	}

	private View item(long itemId) {
		View view = null;
		for (int id : new int[] {R.id.activity_catalog_viewer_page_container_view_1, R.id.activity_catalog_viewer_page_container_view_2}) {
			ViewGroup container = activity.findViewById(id);
			// Only a visible, fully opaque container is searched, so a page fading out during a
			// cross-fade is skipped; the first match wins.
			if (container.getVisibility() == View.VISIBLE && container.getAlpha() == 1f)
				view = view != null ? view : COIUIUtils.searchViewWithItemIdFromViewGroup(itemId, container);
		}
		return view;
	}

	private void tap(long itemId) {
		View button = item(itemId);
		long now = SystemClock.uptimeMillis();
		// Down and up at the item's centre, 50 ms apart, are sent to the item view itself rather
		// than through the activity.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, button.getWidth() / 2f, button.getHeight() / 2f, 0));
		settle();
	}

	@Test
	public void opensAtTheStartPageAndASwipeShowsTheNext() {
		open(0);
		assertEquals(0, shownPage());
		assertEquals("Images", activity.getSupportActionBar().getTitle().toString());
		// The catalog is ONLY_HORIZONTAL, so the viewer requests landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		View corner = item(13);
		// Expected right edge: 996 × 480 / 768 = 622.5, which rounds to 623, with 1 pixel of
		// slack; 480 is the screen height from the qualifiers.
		assertEquals(Math.round(996 * 480 / 768f), corner.getRight(), 1);
		assertTrue(corner.getRight() <= ((View) corner.getParent()).getWidth());
		// A leftward drag from x 550 to x 100 at y 450 turns to the next page.
		touchScreen(550, 450, 450, 450, 300, 450, 150, 450, 100, 450);
		assertEquals(1, shownPage());
		assertEquals("Media", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void aMagazineInLandscapeShowsSpreadsOfTwoPages() throws Exception {
		editCatalog("ONLY_HORIZONTAL", "MAGAZINE_2x1_ADAPTABLE");
		editCatalog("horizontalLayer", "universalLayer");
		open(0);
		// Page 0 still shows alone: item 13 from page 0 is found, but item 28 from page 1 is not.
		assertTrue(item(13) != null && item(28) == null);
		touchScreen(550, 450, 450, 450, 300, 450, 150, 450, 100, 450);
		assertEquals(1, shownPage());
		View left = item(28);
		View right = item(44);
		// After the swipe, item 28 from page 1 and item 44 from page 2 show together.
		assertTrue(left != null && right != null);
		// The right page's container starts at or after the left one's right edge, so the pages
		// sit side by side.
		assertTrue(((View) right.getParent()).getLeft() >= ((View) left.getParent()).getRight());
	}

	@Test
	public void aGoToPageButtonShowsThatPageAndBackInPreviousPageModeReturns() {
		magazine.setAndroidBackButtonMode(AndroidBackButtonMode.PREVIOUS_PAGE);
		open(2);
		// Item 44 on page 2 jumps to page 0.
		tap(44);
		assertEquals(0, shownPage());
		// Only the down event is sent, and it already returns to page 2.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals(2, shownPage());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void inStandardModeBackHidesTheShownBarsThenClosesTheViewer() {
		magazine.setAndroidBackButtonMode(AndroidBackButtonMode.STANDARD);
		magazine.setShowExitButton(true);
		magazine.setShowCatalogMenu(true);
		open(0);
		// Middle taps toggle the bars, so this repeats until they show, whatever state opening
		// left them in.
		while (!activity.getSupportActionBar().isShowing())
			touchScreen(370, 300, 370, 300);
		// The first back press only hides the bars; the second finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapZonesTurnPagesAndTheMiddleTogglesTheBars() {
		magazine.setEnableTapNavigation(true);
		magazine.setShowCatalogMenu(true);
		magazine.setShowPageSlider(true);
		open(0);
		// With tap navigation on, a tap at x 790 of 800 turns forward and one at x 10 turns back.
		touchScreen(790, 450, 790, 450);
		assertEquals(1, shownPage());
		touchScreen(10, 450, 10, 450);
		assertEquals(0, shownPage());
		View footer = activity.findViewById(R.id.activity_catalog_viewer_footer_container);
		boolean shown = activity.getSupportActionBar().isShowing();
		// Two middle taps must toggle the action bar and the footer together, starting from
		// whatever state the page turns left.
		for (int i = 0; i < 2; i++) {
			touchScreen(370, 300, 370, 300);
			shown = !shown;
			assertEquals(shown, activity.getSupportActionBar().isShowing());
			assertEquals(shown ? View.VISIBLE : View.GONE, footer.getVisibility());
		}
	}

	@Test
	public void theIndexListOpensTheChosenPage() {
		open(0);
		// action_left opens the index as a dialog fragment tagged MENU_MANAGER.
		shadowOf(activity).clickMenuItem(R.id.action_left);
		settle();
		DialogFragment index = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MENU_MANAGER");
		ListView list = index.getDialog().findViewById(R.id.menu_manager_listview);
		assertEquals(2, list.getAdapter().getCount());
		// The index has two entries; choosing row 1 opens page 1.
		list.performItemClick(null, 1, 1);
		settle();
		assertEquals(1, shownPage());
	}

	@Test
	public void doubleTapZoomsInAndPauseResetsTheZoom() {
		open(0);
		doubleTap();
		// getCurrentZoom is called statically and reports the zoom after the double tap.
		assertTrue(ZoomableAbsoluteLayout.getCurrentZoom() > 1f);
		// While zoomed, the drag that turns the page in the first test stays on page 0.
		touchScreen(550, 450, 450, 450, 300, 450, 150, 450, 100, 450);
		assertEquals(0, shownPage());
		// Pausing alone brings the zoom back to 1.
		controller.pause();
		assertEquals(1f, ZoomableAbsoluteLayout.getCurrentZoom(), 0.001f);
	}

	@Test
	public void draggingThePageSliderPreviewsAndOpensAnIndexEntry() {
		magazine.setShowPageSlider(true);
		open(0);
		View footer = activity.findViewById(R.id.activity_catalog_viewer_footer_container);
		// The slider is inside the footer, so middle taps repeat until the footer shows.
		while (footer.getVisibility() != View.VISIBLE)
			touchScreen(370, 300, 370, 300);
		View slider = activity.findViewById(R.id.activity_catalog_viewer_seekbar);
		long t = SystemClock.uptimeMillis();
		float y = slider.getHeight() / 2f;
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth() - 5, y, 0));
		// The title is checked before the finger lifts, so the preview shows the last index entry
		// while dragging.
		assertEquals("Media", ((TextView) activity.findViewById(R.id.activity_catalog_viewer_seekbar_title)).getText().toString());
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth() - 5, y, 0));
		settle();
		// Releasing there opens page 1.
		assertEquals(1, shownPage());
	}

	private void doubleTap() {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(i < 2 ? t : t + 100, t + i * 50, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 370, 300, 0));
		settle();
	}

	@Test
	public void withZoomModeNoneADoubleTapDoesNotZoom() throws Exception {
		// With zoomMode NONE, the same double tap must leave the zoom at 1.
		editCatalog("<zoomMode>ZOOM</zoomMode>", "<zoomMode>NONE</zoomMode>");
		open(0);
		doubleTap();
		assertEquals(1f, ZoomableAbsoluteLayout.getCurrentZoom(), 0.001f);
	}

	@Test
	public void keysRunTheirActionsOrElseTurnPages() {
		open(1);
		// Right and left arrows turn one page each way; KEYCODE_MOVE_END from page 1 ends on page
		// 2.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, shownPage());
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, shownPage());
		key(KeyEvent.KEYCODE_MOVE_END);
		assertEquals(2, shownPage());
	}

	@Test
	public void autoPlayRunsThePageDelaysUntilStoppedAndToggledOn() {
		open(2);
		// Item 47 on page 2 stops the page delay, so a further 61 s of looper time keeps page 2.
		tap(47);
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertEquals(2, shownPage());
		// Item 48 turns auto play back on, and the next delay moves to page 0.
		tap(48);
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		settle();
		assertEquals(0, shownPage());
	}

	@Test
	public void pauseStopsThePageDelaysAndResumeShowsThePageAgain() {
		open(2);
		// While paused the delay does not run; after resume, page 2 (titled The end) shows again
		// and its delay then turns to page 0.
		controller.pause();
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertEquals(2, shownPage());
		controller.resume();
		settle();
		assertEquals("The end", activity.getSupportActionBar().getTitle().toString());
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		settle();
		assertEquals(0, shownPage());
	}

	@Test
	public void leftOnAPageWithAnAdUnitTheViewerGetsANotificationOnceWhenBack() throws Exception {
		// Gives the page whose pageId is media an ad unit id before the viewer reads the catalog.
		editCatalog("<pageId>media</pageId>", "<pageId>media</pageId><adMobAdUnitId>unit-1</adMobAdUnitId>");
		open(0);
		touchScreen(550, 450, 450, 450, 300, 450, 150, 450, 100, 450);
		assertEquals(1, shownPage());
		// The pause and resume stand for leaving the viewer and coming back to it.
		controller.pause().resume();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(COInteractiveViewerApplication.getInstance().getNewNotificationIntentName())
				.putExtra(NotificationHelper.EXTRA_NOTIFICATION_MESSAGE, "A new issue is out"));
		settle();
		int dialogs = 0;
		// Counts only alert dialogs on this activity that carry the broadcast message, so exactly
		// one must show after the return.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity && dialog instanceof AlertDialog
					&& "A new issue is out".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				dialogs++;
		assertEquals(1, dialogs);
	}

	@Test
	public void aDeviceCommandForThisCatalogTurnsThePageInPlace() {
		magazine.setEnableRemoteControl(true);
		open(0);
		// With remote control on, a device command naming library sample and catalog magazine
		// turns the open viewer to page 2 and leaves it running.
		Intent command = new Intent(COInteractiveSyncServer.ACTION_DEVICE_COMMAND);
		command.putExtra(COInteractiveSyncServer.EXTRA_COMMAND, COInteractiveSyncServer.COMMAND_OPEN_CATALOG_PAGE);
		command.putExtra(COInteractiveSyncServer.EXTRA_LIBRARY_ID, "sample");
		command.putExtra(COInteractiveSyncServer.EXTRA_CATALOG_ID, "magazine");
		command.putExtra(COInteractiveSyncServer.EXTRA_PAGE, 2);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(command);
		settle();
		assertEquals(2, shownPage());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aHeardSentenceRunsItsAction() {
		magazine.setEnableVoiceRecognition(true);
		// Recognition needs the recording permission and an installed recognition service; the
		// fake component with the RecognitionService filter provides that service.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ComponentName recognizer = new ComponentName("org.example.voice", "org.example.voice.Recognizer");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		open(2);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("please exit now")));
		// The latest recognizer is the one the viewer created on opening; the heard sentence runs
		// an action that closes the viewer.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCatalogNotInstalledOrUnknownClosesTheScreen() {
		// Only magazine was installed in setup, so opening catalog pack finishes the activity, as
		// does an unknown catalog id below.
		open(LibraryOpenUtils.getOpenCatalogIntent(RuntimeEnvironment.getApplication(), magazine.getLibrary().getCatalogWithId("pack")));
		assertTrue(activity.isFinishing());
		Intent unknown = LibraryOpenUtils.getOpenCatalogIntent(RuntimeEnvironment.getApplication(), magazine);
		unknown.putExtra(CatalogViewerActivity.EXTRA_LIBRARY_CATALOG_ID, "unknown");
		open(unknown);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutExtrasItOpensTheAppsCatalog() {
		// An intent with no extras still opens the catalog titled Images.
		open(new Intent(RuntimeEnvironment.getApplication(), CatalogViewerActivity.class));
		assertEquals("Images", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void valueActionsChangeTheDynamicTextFieldAndConditionalItems() {
		open(1);
		// Item 28 on page 1 shows a counter: three taps on 34 raise it to 3 and make item 29
		// visible, 36 resets it to 0 and hides item 29, and 35 then lowers it to -1.
		TextView counter = (TextView) item(28);
		assertEquals("0", counter.getText().toString());
		tap(34);
		tap(34);
		tap(34);
		assertEquals("3", counter.getText().toString());
		assertEquals(View.VISIBLE, item(29).getVisibility());
		tap(36);
		assertEquals("0", counter.getText().toString());
		assertEquals(View.INVISIBLE, item(29).getVisibility());
		tap(35);
		assertEquals("-1", counter.getText().toString());
	}

	@Test
	public void stateShowHideAndWebActionsActOnTheirItems() {
		open(1);
		assertEquals(View.VISIBLE, item(26).getVisibility());
		// Item 37 hides item 22, item 34 swaps item 26 for item 27, and item 36 shows items 26 and
		// 22 again.
		tap(37);
		assertEquals(View.INVISIBLE, item(22).getVisibility());
		tap(34);
		assertEquals(View.VISIBLE, item(27).getVisibility());
		assertEquals(View.INVISIBLE, item(26).getVisibility());
		tap(36);
		assertEquals(View.VISIBLE, item(26).getVisibility());
		assertEquals(View.VISIBLE, item(22).getVisibility());
		// Item 38 opens a view intent for the web page inside the served magazine.
		tap(38);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().endsWith("/library/magazine/web.zip/index.html"));
	}

	@Test
	public void menuAndCalendarActionsToggleTheBarAndSendTheEvent() throws Exception {
		File xml = magazine.getInteractiveCatalogXMLFile();
		String catalog = new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8");
		// Replaces the first OpenWebAction with two actions, so item 38 now toggles the menu and
		// adds a calendar event; the non-greedy .*? stops at the first closing action tag. The
		// start and end times use two formats, one with T and one with a space, and both must be
		// read.
		catalog = catalog.replaceFirst("<action xsi:type=\"OpenWebAction\">.*?</action>", "<action xsi:type=\"ToggleMenuAction\"/>"
				+ "<action xsi:type=\"AddEventToCalendarAction\"><title>Fair</title><eventAddress>Hall 2</eventAddress>"
				+ "<eventDescription>Stand 7</eventDescription><startDate>2027-03-01T10:00:00</startDate><endDate>2027-03-01 18:30:00</endDate></action>");
		java.nio.file.Files.write(xml.toPath(), catalog.getBytes("UTF-8"));
		open(1);
		boolean shown = activity.getSupportActionBar().isShowing();
		tap(38);
		assertEquals(!shown, activity.getSupportActionBar().isShowing());
		Intent event = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("Fair", event.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Hall 2", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		assertEquals("Stand 7", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
		// GregorianCalendar months start at 0, and both expected times use the default time zone.
		assertEquals(new GregorianCalendar(2027, 2, 1, 10, 0).getTimeInMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(new GregorianCalendar(2027, 2, 1, 18, 30).getTimeInMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		// A second tap on the same item toggles the bar back.
		tap(38);
		assertEquals(shown, activity.getSupportActionBar().isShowing());
	}

	@Test
	public void theSplashOfASingleCatalogAppOpensItAtTheFirstPage() {
		// LAUNCH_MODE CATALOG in the live meta-data, together with a completely downloaded
		// library, makes the splash open the catalog directly.
		Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		metaData.putString("LAUNCH_MODE", "CATALOG");
		magazine.getLibrary().setIsCompletelyDownloaded(true);
		BaseSplashActivity splash = Robolectric.buildActivity(BaseSplashActivity.class).setup().get();
		settle();
		// The intent the splash started is opened here as the viewer.
		open(shadowOf(splash).getNextStartedActivity());
		assertEquals(0, shownPage());
		assertEquals("Images", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void mediaActionsPlayPauseResumeAndStopTheVideoAndTheAudio() {
		File sound = new File(magazine.getLocalBaseDir(), "media/sound.wav");
		// Robolectric's media player needs media info registered for a data source before it can
		// prepare it: a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		open(1);
		AudioContainerView audio = (AudioContainerView) item(21);
		tap(30);
		// The VideoView is nested inside item 20, so find searches for it depth-first.
		VideoView video = find(item(20), VideoView.class);
		// Items 30 to 33 in turn play, pause, resume and stop both the audio and the video; after
		// the stop, the shadow reports the video as PAUSE.
		assertTrue(audio.isPlaying());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		tap(31);
		assertFalse(audio.isPlaying());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		tap(32);
		assertTrue(audio.isPlaying());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		tap(33);
		assertFalse(audio.isPlaying());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		// The audio item plays again from the same button (autoPlayAlways).
		tap(30);
		assertTrue(audio.isPlaying());
	}

	private static <T> T find(View view, Class<T> type) {
		// Returns the view itself if it matches, else the first match among its children in order,
		// or null when there is none.
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void anOutdatedCatalogIsUpdatedFromTheViewerAndReopened() {
		// A single-issue app with downloaded version 0 makes the open catalog out of date, so the
		// viewer offers an update.
		magazine.getLibrary().setSingleIssueApp(true);
		magazine.setLastDownloadedVersion("0");
		open(0);
		String offerText = I18nUtils.getTranslatedResource(R.string.TR_HAY_UNA_ACTUALIZACION_DISPONIBLE_DESEAS_ACTUALIZAR);
		// Polls up to 60 settle rounds until the latest alert dialog carries the offer text.
		for (int i = 0; i < 60 && !offerText.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); i++)
			settle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(offerText, shadowOf(offer).getMessage().toString());
		// The downloader is bound by hand, so the viewer's bindService gets its binder.
		ServiceController<LibraryCatalogDownloaderService> service = Robolectric.buildService(LibraryCatalogDownloaderService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, LibraryCatalogDownloaderService.class), service.get().onBind(null));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming only queues a start of the downloader for catalog magazine; the test runs
		// that start command itself.
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals("magazine", download.getStringExtra("EXTRA_CATALOG_ID"));
		service.withIntent(download).startCommand(0, 1);
		// A new latest dialog replacing the offer marks the end of the download.
		for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == offer; i++)
			settle();
		assertTrue(magazine.isUpToDate());
		AlertDialog downloaded = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZACION_DESCARGADA_ABRIR), shadowOf(downloaded).getMessage().toString());
		// Opening the downloaded update shows page 0 again.
		downloaded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, shownPage());
		assertEquals("Images", activity.getSupportActionBar().getTitle().toString());
		controller.destroy();
		// After destroy, exactly one service connection has been unbound.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void shareWritesTheScreenshotAndSendsIt() throws Exception {
		open(0);
		// Share is chosen by its translated label, the way the menu list reports a selection.
		activity.onListItemSelected("MENU_TYPE_VIEWER", I18nUtils.getTranslatedResource(R.string.TR_COMPARTIR));
		settle();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The private screenshot reaches the receiving app through the content URI it may read.
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading one byte through the resolver shows that the file behind the URI exists and
		// holds data.
		assertTrue(activity.getContentResolver().openInputStream(stream).read() >= 0);
	}

	@Test
	public void theMenuBookmarksThePageAndUnmarksIt() {
		open(1);
		activity.onListItemSelected("MENU_TYPE_VIEWER", I18nUtils.getTranslatedResource(R.string.TR_MARCAR_PAGINA));
		// Bookmarking page 1 stores "1" under the catalog's bookmark key in the application cache;
		// unmarking removes it, leaving null.
		assertEquals("1", COInteractiveViewerApplicationCache.getInstance().getString(magazine.getBookmarksCatalogId()));
		activity.onListItemSelected("MENU_TYPE_VIEWER", I18nUtils.getTranslatedResource(R.string.TR_DESMARCAR_PAGINA));
		assertNull(COInteractiveViewerApplicationCache.getInstance().getString(magazine.getBookmarksCatalogId()));
	}
}
