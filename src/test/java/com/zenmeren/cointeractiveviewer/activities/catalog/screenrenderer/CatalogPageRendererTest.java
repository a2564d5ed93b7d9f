/*
 * Each test opens the served sample magazine in openMagazine: it copies library.xml into the app's
 * library file, loads the catalog's interactive file through its downloader and builds the model,
 * then wires a CatalogScreenRenderer into a bare activity. render() repeats the viewer's page
 * change and returns the page's view group, which is always the zoomable layout's first child.
 * item() finds an item's view by its model item id, and the touch helpers dispatch synthetic
 * MotionEvents and then advance the paused main looper so that posted work runs. The tests check
 * the view built for each item type, lazy image loading on zoom and page change, touch behaviour,
 * variable-driven visibility, media that outlives a page turn, and a page parsed on its own with
 * an ad banner.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.screenrenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogHistoryManager;
import com.zenmeren.cointeractiveviewer.activities.catalog.ZoomableAbsoluteLayout;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers.PageLargeImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IPageItemActionListener;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.audio.AudioContainerView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.browser.PageBrowserItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.cameraalpha.PageCameraAlphaImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.composition.CompositionTilesView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.gallery.GalleryImageItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.multistateobject.MultiStateObjectItemView;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.video.VideoContainerView;
import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;
import com.zenmeren.cointeractiveviewer.io.IOManager;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAudioItem;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.InteractiveCatalogSAXParser;
import com.zenmeren.cointeractiveviewer.plugins.widget.ClockWidget;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.cointeractiveviewer.utils.InteractiveCatalogSizeAdapter;
import com.zenmeren.commons.utils.IOUtils;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.contentserver.ContentServer;

/**
 * Renders the sample magazine's pages (read by the app's parser from the served catalog) through
 * CatalogScreenRenderer and CatalogPageRenderer, as the viewer does, on a 1024x768 screen where the
 * 1024x768 pages are shown at scale 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class CatalogPageRendererTest {

	/**
	 * Base URL returned by the content server; the tests build expected WebView URLs from it.
	 */
	private String base;
	private InteractiveCatalog catalog;
	private Activity activity;
	private RelativeLayout root;
	private ZoomableAbsoluteLayout zoomable;
	private CatalogScreenRenderer renderer;
	private InteractiveCatalogSizeAdapter sizeAdapter;
	/**
	 * Filled in call order by the listener's imageButtonClicked, so tests can check which views
	 * handed taps to the viewer.
	 */
	private final ArrayList<View> tapped = new ArrayList<View>();
	/**
	 * Given to the renderer at construction and shared with it for the whole test.
	 */
	private final ArrayList<View> persistentViews = new ArrayList<View>();

	@Before
	public void openMagazine() throws Exception {
		base = TestContent.startServer();
		LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(RuntimeEnvironment.getApplication());
		// The folders must exist before FileOutputStream can create the library file.
		info.getLibraryXMLFile().getParentFile().mkdirs();
		IOUtils.copyStream(new URL(base + "/library/library.xml").openStream(), new FileOutputStream(info.getLibraryXMLFile()));
		LibraryCatalog magazine = info.getCachedLibrary().getCatalogWithId("magazine");
		magazine.getLocalBaseDir().mkdirs();
		// The initial load must report success, or the catalog built on the next line would lack
		// its pages.
		assertTrue(info.getCatalogDownloaderForCatalog(magazine).processInteractiveFileInitialLoad(new URL(magazine.getPath()).openStream()));
		catalog = InteractiveCatalog.buildInteractiveCatalogWithLibraryCatalog(magazine);

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new RelativeLayout(activity);
		zoomable = new ZoomableAbsoluteLayout(activity);
		root.addView(zoomable);
		activity.setContentView(root);
		renderer = new CatalogScreenRenderer(activity, zoomable, root, catalog, null, new IPageItemActionListener() {
			@Override
			public void imageButtonClicked(View view) {
				tapped.add(view);
			}
		}, persistentViews);
		sizeAdapter = new InteractiveCatalogSizeAdapter(catalog);
		// Adapts the catalog to the 1024x768 window before any page is rendered; render() then
		// adapts each page against it.
		sizeAdapter.adaptCatalogToCurrentWindow(activity, new Size(1024, 768));
	}

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	/** Frees the shown page and renders another, as the viewer does on a page change. */
	private ViewGroup render(int pageNumber) {
		// The previously shown page is freed first, which is what releases its images in the
		// lazy-loading test.
		renderer.freeResourcesInPageChange();
		CatalogPage page = catalog.getPage(pageNumber);
		// Prepares the page's web zip items; item 23 later loads a file: URL whose file must
		// exist.
		page.processWebzips();
		sizeAdapter.adaptPageToCurrentWindow(page, activity);
		// A history with a later page in it, so the next view button (item 13) is shown.
		CatalogHistoryManager history = new CatalogHistoryManager();
		history.pushPage(0);
		history.pushPage(pageNumber + 1);
		// Pushing 0 and pageNumber + 1 and then going back leaves a forward entry in the history.
		history.getPreviousNumPageAndGoBack();
		renderer.renderPage(page, new Size(1024, 768), history);
		// Runs the tasks posted while rendering, so views and images exist before the test
		// inspects them.
		idle(0);
		return (ViewGroup) zoomable.getChildAt(0);
	}

	private static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T item(ViewGroup page, long itemId) {
		// The unchecked cast takes its type from the caller's variable, so a wrong type fails with
		// ClassCastException at the caller.
		return (T) COIUIUtils.searchViewWithItemIdFromViewGroup(itemId, page);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Coordinates are relative to the view the event is sent to; meta state 0 means no
		// modifier keys.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// Advances the looper 500 ms so click handling posted by the gesture runs before the
		// caller asserts.
		idle(500);
	}

	private static void drag(View view, float y, float fromX, float toX) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 10; i++) {
			// Ten evenly spaced moves; from 200 to 100 they land at 190, 180 and so on down to
			// 100.
			touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
			// 10 ms between moves gives the gesture a time span and so a velocity.
			idle(10);
		}
		touch(view, MotionEvent.ACTION_UP, toX, y);
		// A full second lets scrolling or settling started by the release finish.
		idle(1000);
	}

	private static Bitmap bitmapOf(ImageView view) {
		// getCurrent picks the state-dependent drawable actually shown, such as an image button's
		// pressed image. The result is null once the image has been freed, and tests compare
		// bitmaps by identity.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable().getCurrent()).getBitmap();
	}

	@Test
	public void everyItemTypeOfTheSamplePagesGetsItsViewAtItsRectangle() {
		StringBuilder views = new StringBuilder();
		for (int pageNumber = 0; pageNumber < 2; pageNumber++) {
			ViewGroup page = render(pageNumber);
			for (int i = 0; i < page.getChildCount(); i++) {
				View v = page.getChildAt(i);
				// Each child's tag holds its model item; entries read "id:SimpleName", with
				// "(hidden)" added when the view isn't VISIBLE.
				views.append(((BasePageItem) v.getTag()).getItemId()).append(':').append(v.getClass().getSimpleName()).append(v.getVisibility() == View.VISIBLE ? " " : "(hidden) ");
			}
		}
		// Entries follow child order, which is why 14 comes before 13. Items 26 and 27 are missing
		// because they aren't direct children, yet item() finds them later, so its search goes
		// below the first level.
		assertEquals("1:PageImageItemView 2:PanoramaHorizontalScroll 3:Panorama360ItemView 4:PageScrollImageItemView "
				+ "5:TouchAlphaItemView 6:PageCameraAlphaImageItemView 7:LazyAnimatedImageItemView 8:GalleryImageItemView "
				+ "9:TouchImageSequenceItemView 10:CompositionTilesView 11:COISingleTapButton 12:COISingleTapButton "
				+ "14:PageLargeImageItemView 13:PageImageButtonItemView "
				+ "20:VideoContainerView 21:AudioContainerView 22:PageBrowserItemView 23:PageBrowserItemView 24:ClockView "
				+ "25:MultiStateObjectItemView 28:PageDynamicTextFieldView 29:PageImageItemView(hidden) "
				+ "30:COISingleTapButton 31:COISingleTapButton 32:COISingleTapButton 33:COISingleTapButton 34:COISingleTapButton "
				+ "35:COISingleTapButton 36:COISingleTapButton 37:COISingleTapButton 38:COISingleTapButton ", views.toString());
	}

	private static String drawn(View view) {
		// The shadow canvas records draw calls as text, which the tests match against image names
		// and positions.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	@Test
	public void imagesLoadOnScreenAndAreFreedOffScreenAndOnPageChange() {
		ViewGroup page = render(0);
		ImageView image = item(page, 1);
		ImageView animated = item(page, 7);
		PageLargeImageItemView large = item(page, 14);
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) image.getLayoutParams();
		// At scale 1, item 1 sits at the page origin with its model size.
		assertEquals("0,0 1024x153", params.x + "," + params.y + " " + params.width + "x" + params.height);
		assertNotNull(bitmapOf(image));
		assertNotNull(bitmapOf(animated));
		assertEquals(3, large.getChildrenLazyViews().size());
		// The large image splits into three lazy parts, and on the full page even the third one is
		// shown.
		assertTrue(large.getChildrenLazyViews().get(2).isViewShown());

		// Zoomed on the top left corner, only the page's first 256x192 units are on screen.
		zoomable.zoomTo(4f, 0f, 0f);
		assertNotNull(bitmapOf(image));
		// The animated item lies outside the 256x192 corner, so its bitmap is released, while item
		// 1 overlaps the corner and keeps its own.
		assertNull(bitmapOf(animated));
		assertFalse(large.getChildrenLazyViews().get(0).isViewShown());
		zoomable.zoomTo(1f, 0f, 0f);
		assertNotNull(bitmapOf(animated));
		assertTrue(large.getChildrenLazyViews().get(0).isViewShown());

		render(1);
		// The test still holds page 0's views, yet changing to page 1 frees their images.
		assertNull(bitmapOf(image));
		assertNull(bitmapOf(animated));
		assertFalse(((ILazyView) large).isViewShown());
	}

	@Test
	public void pageZeroViewsFollowTheirModelAndTouches() {
		ViewGroup page = render(0);
		idle(100);
		// Panorama: the image at its content width pans by itself.
		ViewGroup panorama = item(page, 2);
		// The panorama's child takes its content width, wider than the frame, which leaves it room
		// to pan.
		assertEquals(920, panorama.getChildAt(0).getWidth());
		idle(1000);
		assertTrue(panorama.getScrollX() > 0);

		// 360 panorama: the front face (a) centred, the right one (b) beside it; a drag turns it.
		View panorama360 = item(page, 3);
		// b starts 150 units right of a (190 - 40). The 100 unit drag to the left shifts both: 40
		// becomes -60 and 190 becomes 90.
		assertTrue(drawn(panorama360).matches("(?s).*a\\.png\\S* at \\(40.0,0.0\\).*b\\.png\\S* at \\(190.0,0.0\\).*"));
		drag(panorama360, 10, 200, 100);
		assertTrue(drawn(panorama360).matches("(?s).*a\\.png\\S* at \\(-60.0,0.0\\).*b\\.png\\S* at \\(90.0,0.0\\).*"));

		// Scroll image: the 920x230 content moves with the finger inside its 230x150 frame.
		View scroll = item(page, 4);
		assertTrue(drawn(scroll).contains("at (-0.0,-0.0) with height=230.0 and width=920.0"));
		drag(scroll, 10, 200, 100);
		// The drag from 200 to 100 moves the content 100 units left, and its size stays the same.
		assertTrue(drawn(scroll).contains("at (-100.0,-0.0) with height=230.0 and width=920.0"));

		// Animated image: a frame every 0.5 s, back to the first after the third.
		ImageView animated = item(page, 7);
		Bitmap first = bitmapOf(animated);
		idle(500);
		assertNotSame(first, bitmapOf(animated));
		idle(1000);
		// The frames change at 0.5 s (second), 1.0 s (third) and 1.5 s (first again), so the first
		// bitmap object is reused.
		assertSame(first, bitmapOf(animated));

		GalleryImageItemView gallery = item(page, 8);
		assertEquals(0, gallery.getSelectedItemPosition());
		// Swiped on the page, at the gallery's place (520,340 sized 230x150).
		drag(zoomable, 400, 700, 550);
		assertEquals(1, gallery.getSelectedItemPosition());

		// Touch image sequence: 150 units over 3 images, a 60 unit drag shows the second image.
		ImageView sequence = item(page, 9);
		Bitmap firstImage = bitmapOf(sequence);
		drag(sequence, 10, 20, 80);
		assertNotSame(firstImage, bitmapOf(sequence));

		// Composition tiles, as the tile actions drive them.
		CompositionTilesView tiles = item(page, 10);
		ImageView cell0 = (ImageView) tiles.getChildAt(0);
		ImageView cell1 = (ImageView) tiles.getChildAt(1);
		Bitmap tileA = bitmapOf(cell1);
		// A tap on the tiles' first cell, before any change mode is set, rotates that cell by 90
		// degrees.
		tap(zoomable, 25, 525);
		assertEquals(90f, cell0.getRotation(), 0f);
		tiles.setChangeModeTileWithTile(tiles.getPageCompositionTilesItem().getTileWithCode("B"));
		tap(zoomable, 80, 525);
		// With tile B set as the change mode, a tap on the second cell replaces the image shown
		// there.
		assertNotSame(tileA, bitmapOf(cell1));
		tiles.setCurrentTiles(tiles.getPageCompositionTilesItem().getTileWithCode("A"));
		assertSame(tileA, bitmapOf(cell1));
		// Setting the current tiles back to A restores the second cell's image and clears the
		// first cell's rotation.
		assertEquals(0f, cell0.getRotation(), 0f);

		// Buttons and image buttons hand their taps to the viewer; an image button shows its
		// selected image while pressed.
		View button = item(page, 11);
		// Tapped through the page at the button's place; the listener records it as the first tap.
		tap(zoomable, 205, 525);
		ImageView imageButton = item(page, 13);
		touch(imageButton, MotionEvent.ACTION_DOWN, 5, 5);
		Bitmap pressed = bitmapOf((ImageView) imageButton);
		touch(imageButton, MotionEvent.ACTION_UP, 5, 5);
		idle(500);
		// After the release the button shows another bitmap than the one shown while pressed.
		assertNotSame(pressed, bitmapOf(imageButton));
		// Exactly two taps reached the listener, in the order they were made.
		assertEquals(2, tapped.size());
		assertSame(button, tapped.get(0));
		assertSame(imageButton, tapped.get(1));
	}

	@Test
	public void pageOneViewsFollowTheirModelActionsAndVariables() {
		CatalogPage catalogPage = catalog.getPage(1);
		ViewGroup page = render(1);

		// Video: its thumbnail behind the play button; playing adds the video with its stop and
		// full-screen buttons (controls style DEFAULT), and the stop button brings back the play one.
		VideoContainerView video = item(page, 20);
		assertNotNull(video.getBackground());
		assertEquals(1, video.getChildCount());
		video.getChildAt(0).performClick();
		idle(100);
		assertEquals(3, video.getChildCount());
		// Child 1 is the stop button added by play; clicking it leaves only the play image.
		video.getChildAt(1).performClick();
		assertEquals(1, video.getChildCount());
		assertTrue(video.getChildAt(0) instanceof ImageView);

		// Audio: the play image starts it, the stop image it then shows stops it.
		AudioContainerView audio = item(page, 21);
		// Gives the audio file a 60 s duration so the shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPageAudioItem().getAudioFile().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ImageView audioButton = (ImageView) audio.getChildAt(0);
		Bitmap playImage = bitmapOf(audioButton);
		audioButton.performClick();
		assertTrue(audio.isPlaying());
		assertNotSame(playImage, bitmapOf(audioButton));
		audioButton.performClick();
		assertFalse(audio.isPlaying());
		assertSame(playImage, bitmapOf(audioButton));

		// Browser and web zip: the item's URL, the unzipped index page.
		assertEquals(base + "/library/magazine/web.zip/index.html", shadowOf((WebView) item(page, 22)).getLastLoadedUrl());
		String webZipUrl = shadowOf((WebView) item(page, 23)).getLastLoadedUrl();
		// The file: scheme and its slashes are stripped to get a plain path, and the unzipped
		// index page must exist there.
		assertTrue(webZipUrl, webZipUrl.startsWith("file:") && new File(webZipUrl.replaceFirst("file:/*", "/")).exists());
		// A host lookup failure hides the remote page that it is under, and no local page.
		for (long itemId : new long[] {22, 23}) {
			WebView web = item(page, itemId);
			shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unknown host", base + "/library/magazine/web.zip/index.html?page=2");
			// The same failing URL is reported to both; only the remote item 22 is hidden, and the
			// local item 23 stays visible.
			assertEquals(itemId == 22 ? View.INVISIBLE : View.VISIBLE, web.getVisibility());
		}

		// Multi-state object: the default state shown, then the state the actions choose.
		MultiStateObjectItemView states = item(page, 25);
		View stateA = item(page, 26);
		View stateB = item(page, 27);
		assertEquals(View.VISIBLE, stateA.getVisibility());
		assertEquals(View.INVISIBLE, stateB.getVisibility());
		states.setState("b");
		assertEquals(View.INVISIBLE, stateA.getVisibility());
		assertEquals(View.VISIBLE, stateB.getVisibility());
		assertNotNull(bitmapOf((ImageView) stateB));
		states.goToNextState(false);
		// With two states, the next state after b is a again.
		assertEquals(View.VISIBLE, stateA.getVisibility());

		// Dynamic text field and conditional item follow the variable count (shown for 2 < count < 10).
		TextView text = item(page, 28);
		View prize = item(page, 29);
		assertEquals("0", text.getText().toString());
		// The value is set through IOManager, as actions do; the idle lets the posted view updates
		// run before checking.
		IOManager.getInstance().setVariableValueForCatalogPage(catalogPage.getVariableWithName("count"), "5", catalogPage);
		idle(100);
		assertEquals("5", text.getText().toString());
		assertEquals(View.VISIBLE, prize.getVisibility());
		assertNotNull(bitmapOf((ImageView) prize));
		IOManager.getInstance().setVariableValueForCatalogPage(catalogPage.getVariableWithName("count"), "12", catalogPage);
		idle(100);
		assertEquals("12", text.getText().toString());
		// 12 is outside 2 < count < 10, so the conditional item hides while the text still follows
		// the value.
		assertEquals(View.INVISIBLE, prize.getVisibility());

		// The widget item's view comes from the plug-in class it names.
		assertTrue(item(page, 24) instanceof ClockWidget.ClockView);
	}

	@Test
	public void aRemotePageAnsweredWithoutContentIsAskedForOnce() throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				// 204 with length -1 sends headers and no body at all.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			// The view is made but never attached to a window, so its constructor alone starts the
			// load.
			new PageBrowserItemView(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/", 1024, false);
			// A real sleep, since the server answers on its own thread rather than the main
			// looper.
			Thread.sleep(1000);
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void audioThatGoesOnAtAPageTurnSurvivesItAndStopsOnClose() {
		CatalogPage mediaPage = catalog.getPage(1);
		// Item 1 of the first layer is the audio item, id 21.
		PageAudioItem audioItem = (PageAudioItem) mediaPage.getHorizontalLayers().get(0).getItems().get(1);
		// Lets the audio keep playing when the page changes instead of stopping.
		audioItem.setStopOnPageTurn(false);
		// It also takes the prize's conditional property (shown for 2 < count < 10).
		for (BasePageItem pageItem : mediaPage.getHorizontalLayers().get(0).getItems())
			if (pageItem.getItemId() == 29)
				audioItem.setConditionalProperties(pageItem.getConditionalProperties());
		// Without this media info the shadow player couldn't prepare the file for playAudio.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioItem.getAudioFile().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ViewGroup page = render(1);
		AudioContainerView audio = item(page, 21);
		VideoContainerView video = item(page, 20);
		audio.playAudio();

		page = render(0);
		// The very same audio view now appears on page 0, and it still plays.
		assertSame(audio, item(page, 21));
		assertTrue(audio.isPlaying());
		// The video container on the page left behind is emptied.
		assertEquals(0, video.getChildCount());
		page = render(1);
		int audioViews = 0;
		for (int i = 0; i < page.getChildCount(); i++)
			audioViews += page.getChildAt(i) instanceof AudioContainerView ? 1 : 0;
		// Coming back to page 1 must not add a second audio view next to the one that moved.
		assertEquals(1, audioViews);
		for (String count : new String[] {"5", "12"}) {
			IOManager.getInstance().setVariableValueForCatalogPage(mediaPage.getVariableWithName("count"), count, mediaPage);
			idle(100);
			// The borrowed condition now drives the audio view: 5 shows it and 12 hides it.
			assertEquals(count.equals("5") ? View.VISIBLE : View.INVISIBLE, audio.getVisibility());
		}

		renderer.freeResourcesInCatalogClose();
		// Closing the catalog stops even audio that survived page turns.
		assertFalse(audio.isPlaying());
	}

	@Test
	public void cameraAlphaShowsTheRearCameraBehindItsImage() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		// Camera 0 faces front, and camera 1 keeps the default facing, CAMERA_FACING_BACK (0).
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		PageCameraAlphaImageItemView cameraAlpha = item(render(0), 6);
		// Child 1 of the camera view is the item's image, drawn over the preview.
		assertNotNull(bitmapOf((ImageView) cameraAlpha.getChildAt(1)));
		// The platform hands the preview surface to the view once it is on screen.
		cameraAlpha.onSurfaceTextureAvailable(new SurfaceTexture(0), 150, 150);
		// With a surface available, the view opens camera 1, the rear one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void adMobBannerItemOfAPageGetsTheAdOfItsPage() throws Exception {
		File pageFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad-page.xml");
		// A page written inline, whose single layer holds one AdMobBannerItem, id 90, at left 10
		// and top 20, sized 320x50.
		IOUtils.copyStream(new java.io.ByteArrayInputStream(("<page xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><pageId>ad</pageId>"
				+ "<adMobAdUnitId>unit-1</adMobAdUnitId><horizontalLayer><name>ads</name><item xsi:type=\"AdMobBannerItem\"><itemId>90</itemId>"
				+ "<left value=\"10\"/><top value=\"20\"/><width value=\"320\"/><height value=\"50\"/></item></horizontalLayer></page>").getBytes("UTF-8")), new FileOutputStream(pageFile));
		CatalogPage adPage = new InteractiveCatalogSAXParser().parseInteractiveCatalogPageFile(pageFile, catalog);
		// Rendered directly, without render(), so no page change or window adaptation takes place.
		renderer.renderPage(adPage, new Size(1024, 768), new CatalogHistoryManager());
		AdView banner = item((ViewGroup) zoomable.getChildAt(0), 90);
		assertEquals("unit-1", banner.getAdUnitId());
		assertEquals(320, banner.getMinimumWidth());
		// At scale 1 the banner's y equals the model's top of 20.
		assertEquals(20, ((AbsoluteLayout.LayoutParams) banner.getLayoutParams()).y);
	}
}
