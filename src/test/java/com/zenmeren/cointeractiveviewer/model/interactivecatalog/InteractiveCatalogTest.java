/*
 * Opens the sample magazine with the DOM parser and the SAX parser and checks that both give the
 * same model, compared field by field down to private fields. Other tests rewrite the catalog XML:
 * they split it into one file per page, add unknown types, leave elements out or cut it short. The
 * remaining tests cover bookmarks, index pages, the lookup of variables from page to library, and
 * value actions that change a variable through IOManager. setUp downloads and unpacks everything
 * again before each test. open sets the parser flag before each build.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.activities.catalog.PageItemVariableListener;
import com.zenmeren.cointeractiveviewer.io.IOManager;
import com.zenmeren.cointeractiveviewer.io.IOMemoryStorage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.AddValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.SetValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.SubstractValueAction;
import com.zenmeren.cointeractiveviewer.model.io.ConditionalProperty;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PlayAudioAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.PlayVideoAction;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageButtonItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageScrollImageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageVideoItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWebZipItem;
import com.zenmeren.cointeractiveviewer.parser.dom.InteractiveCatalogParser;
import com.zenmeren.cointeractiveviewer.parser.sax.WebZipsSaxParser;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.InteractiveCatalogSAXParser;
import com.zenmeren.commons.utils.Zipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import stubs.contentserver.ContentServer;

/**
 * The sample catalog "magazine" of the content server, downloaded into the folder of its library
 * catalog and opened as the viewer opens it (InteractiveCatalog.buildInteractiveCatalogWithLibraryCatalog
 * with the parser the application picks).
 */
@RunWith(RobolectricTestRunner.class)
public class InteractiveCatalogTest {

	/**
	 * Namespace of the xsi:type attributes; also declared on each page file written by the split
	 * test.
	 */
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * The "magazine" entry of the freshly parsed library; its local base dir is where the catalog
	 * zip is unpacked.
	 */
	private LibraryCatalog libraryCatalog;

	@Before
	public void setUp() throws Exception {
		String baseUrl = TestContent.startServer();
		Context context = RuntimeEnvironment.getApplication();
		LibraryLoadInfo loadInfo = LibraryLoadInfo.createFromApplicationExtras(context);
		// Saved where the load info keeps its library file, so getCachedLibrary parses it on the
		// next line.
		download(baseUrl + "/library/library.xml", loadInfo.getLibraryXMLFile());
		Library library = loadInfo.getCachedLibrary();
		libraryCatalog = library.getCatalogWithId("magazine");
		File zip = new File(context.getCacheDir(), "magazine.zip");
		download(baseUrl + "/library/magazine.zip", zip);
		// The builder later reads infocatalog.xml and the page resources from this folder, so a
		// failed unzip would break every test.
		assertTrue(new Zipper().unzip(zip, libraryCatalog.getLocalBaseDir()));
		// Gives each test a new in-memory storage on the IOManager singleton, which variable
		// values go through.
		IOManager.getInstance().setStorage(new IOMemoryStorage());
	}

	@After
	public void tearDown() {
		ContentServer.stop();
	}

	/**
	 * Copies the URL's stream to the file in 8 KB chunks, creating parent folders first. The loop
	 * stops at end of stream, when read returns -1.
	 */
	private static void download(String url, File file) throws Exception {
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		}
	}

	private InteractiveCatalog open(boolean sax) {
		// Sets the flag the application reads to pick its parser, then checks the pick:
		// InteractiveCatalogSAXParser when true, InteractiveCatalogParser when false.
		COInteractiveViewerApplicationCache.getInstance().saveBoolean("enableSAXOptimizations", sax);
		assertEquals(sax ? InteractiveCatalogSAXParser.class : InteractiveCatalogParser.class,
				COInteractiveViewerApplication.getInstance().getInteractiveCatalogParser().getClass());
		InteractiveCatalog catalog = InteractiveCatalog.buildInteractiveCatalogWithLibraryCatalog(libraryCatalog);
		// Every page must report its own index as its page number, 0 to n-1.
		for (int i = 0; i < catalog.getNumberOfPages(); i++)
			assertEquals(Integer.valueOf(i), catalog.getPage(i).getPageNumber());
		return catalog;
	}

	/**
	 * Searches universal layers before horizontal ones and returns the first item whose id
	 * matches; items without an id are skipped and null means no match.
	 */
	private static BasePageItem item(CatalogPage page, long itemId) {
		ArrayList<CatalogPageLayer> layers = new ArrayList<CatalogPageLayer>(page.getUniversalLayers());
		layers.addAll(page.getHorizontalLayers());
		for (CatalogPageLayer layer : layers) {
			for (BasePageItem item : layer.getItems()) {
				if (item.getItemId() != null && item.getItemId() == itemId)
					return item;
			}
		}
		return null;
	}

	/**
	 * The index-th touch action of a button. If the id does not belong to a button, the cast
	 * throws; if the button has no touch actions, the get throws.
	 */
	private static BaseCatalogAction action(CatalogPage page, long buttonId, int index) {
		return ((PageButtonItem) item(page, buttonId)).getActionsForEvent().get(ActionEventType.EVENT_TOUCH).get(index);
	}

	@Test
	public void domAndSaxReadTheSampleCatalogIntoTheSameModel() {
		InteractiveCatalog dom = open(false);
		assertEquals(3, dom.getNumberOfPages());
		// A page past the last one gives null rather than throwing.
		assertNull(dom.getPage(3));
		assertEquals(14, dom.getDownloadableResources().size());
		assertEquals(Integer.valueOf(0xFFFFFFFF), dom.getBackgroundColor());
		CatalogPage media = dom.getPage(1);
		assertEquals(17, media.getHorizontalLayers().get(0).getItems().size());
		// Value actions and the text field bind the page variable, the one conditions read
		Variable count = media.getVariableWithName("count");
		// assertSame: each action must hold the very Variable object the page declares, not a copy
		// with the same name.
		assertSame(count, ((AddValueAction) action(media, 34, 1)).getVariable());
		assertSame(count, ((SubstractValueAction) action(media, 35, 1)).getVariable());
		assertSame(count, ((SetValueAction) action(media, 36, 1)).getVariable());
		// Exact class, so a subclass read for the catalog-level variable would fail here.
		assertEquals(Variable.class, dom.getVariableWithName("visits").getClass());
		PageWebZipItem webZip = (PageWebZipItem) item(media, 23);
		// The web zip must already be unpacked; the message is the index path that was looked for.
		assertTrue(webZip.getHtmlIndexFile().getPath(), webZip.getHtmlIndexFile().isFile());
		// An autostart animation is played when the page opens
		assertTrue(dom.getPage(2).getActionsForEvent().get(ActionEventType.OPEN_PAGE).contains(action(dom.getPage(2), 43, 0)));

		assertModelEquals(dom, open(true));
	}

	@Test
	public void expandedPagesAreReadFromTheirOwnFilesThroughGetPage() throws Exception {
		// Built before the XML is split, to serve as the expected model.
		InteractiveCatalog whole = open(false);
		// Split infocatalog.xml as a library with expandPagesXml ships it: one file per page
		File xml = libraryCatalog.getInteractiveCatalogXMLFile();
		// Namespace awareness keeps the xsi:type attributes bound to their namespace when the
		// pages are written out alone.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(xml);
		Element root = document.getDocumentElement();
		// getElementsByTagName also returns nested page elements, so only direct children of the
		// root are moved. The list is live, so it is walked from the end and removing a page does
		// not shift the entries still to visit. numPage counts up while i counts down: with three
		// pages, the last goes to page file 2, the middle to 1 and the first to 0.
		NodeList pages = root.getElementsByTagName("page");
		int numPage = 0;
		for (int i = pages.getLength() - 1; i >= 0; i--) {
			Element page = (Element) pages.item(i);
			if (page.getParentNode() != root)
				continue;
			// Each page file needs its own xsi declaration, because the root that declared it is
			// not written with it.
			page.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI);
			write(page, libraryCatalog.getLocalPageFile(2 - numPage++));
			root.removeChild(page);
		}
		// Gives the root the page count, which is no longer visible once the pages are removed.
		Element numPages = document.createElement("numPages");
		numPages.setTextContent("3");
		root.appendChild(numPages);
		write(document, xml);
		// Switches the library to reading each page from its own file.
		libraryCatalog.getLibrary().setExpandPagesXml(true);

		InteractiveCatalog domExpanded = open(false);
		// Page 1 is read from its own file when getPage asks for it.
		assertEquals("media", domExpanded.getPage(1).getPageId());
		assertEquals(2, domExpanded.getNumberOfIndexPages());
		// Expanded libraries list the resources in infocatalog-downloadable-resources.xml
		whole.getDownloadableResources().clear();
		assertModelEquals(whole, domExpanded);
		assertModelEquals(whole, open(true));
		// With page file 2 gone, both parsers must give null for that page and not count it as
		// loaded.
		assertTrue(libraryCatalog.getLocalPageFile(2).delete());
		for (boolean sax : new boolean[] { false, true }) {
			COInteractiveViewerApplicationCache.getInstance().saveBoolean("enableSAXOptimizations", sax);
			InteractiveCatalog catalog = InteractiveCatalog.buildInteractiveCatalogWithLibraryCatalog(libraryCatalog);
			assertNull(catalog.getPage(2));
			assertFalse(catalog.hasLoadedPage(2));
		}
	}

	/**
	 * An identity transform writes the element or the whole document to the file.
	 */
	private static void write(org.w3c.dom.Node node, File file) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(file));
	}

	@Test
	public void unknownTypesAndMissingElementsGiveTheSameModelInBothParsers() throws Exception {
		File xml = libraryCatalog.getInteractiveCatalogXMLFile();
		// A minimal catalog: an action and an item of unknown type, type names with and without
		// the ic: prefix, and most optional elements left out.
		Files.write(xml.toPath(), ("<c xmlns:xsi='" + XSI + "'><title>T</title><page><title>P</title>"
				+ "<autoTriggerAction xsi:type='ic:UnknownAction'><title>X</title></autoTriggerAction>"
				+ "<universalLayer><name>L</name><item xsi:type='ic:UnknownItem'><name>Y</name><hidden>true</hidden></item>"
				+ "<item xsi:type='ic:VideoItem'><itemId>1</itemId><path>v.mp4</path></item>"
				+ "<item xsi:type='AudioItem'><itemId>2</itemId><path>s.wav</path></item>"
				+ "<item xsi:type='ScrollImageItem'><path>http://127.0.0.1/a.png</path></item>"
				+ "<item xsi:type='ButtonItem'><action xsi:type='GoToNextStateAction'><itemId>1</itemId></action></item>"
				+ "</universalLayer></page></c>").getBytes("UTF-8"));
		InteractiveCatalog dom = open(false);
		CatalogPage page = dom.getPage(0);
		assertEquals("P", page.getTitle());
		// No navigation type is given, so the default applies.
		assertEquals(InteractiveCatalogNavigationType.ONLY_HORIZONTAL, dom.getNavigationType());
		CatalogPageLayer layer = page.getUniversalLayers().get(0);
		// The hidden flag belongs to the unknown item, not to the layer.
		assertFalse(layer.isHidden());
		// Five items are written and the unknown one is dropped, leaving video, audio, scroll
		// image and button; so index 2 below is the scroll image.
		assertEquals(4, layer.getItems().size());
		// The only auto-trigger action has an unknown type, so none is kept.
		assertTrue(page.getAutoTriggerActions().isEmpty());
		// Even with no index entries written, the single page counts as one index page.
		assertEquals(1, dom.getNumberOfIndexPages());
		// A video item without those elements defaults to autoplay and the default controls.
		assertTrue(((PageVideoItem) item(page, 1)).isAutoPlay());
		assertEquals(VideoControlsStyleType.DEFAULT, ((PageVideoItem) item(page, 1)).getVideoControlsStyle());
		// Auto-played media are started when the page opens; a stopped-on-turn audio restarts
		ArrayList<BaseCatalogAction> onOpen = page.getActionsForEvent().get(ActionEventType.OPEN_PAGE);
		// The video's play action comes first, then the audio's, in the order the items appear.
		assertEquals(PlayVideoAction.class, onOpen.get(0).getClass());
		assertFalse(((PlayAudioAction) onOpen.get(1)).isPlayOnlyIfStopped());
		assertTrue(((PageScrollImageItem) layer.getItems().get(2)).isShowBars());
		// A full URL is kept as written, not joined to the catalog's folder.
		assertEquals("http://127.0.0.1/a.png", ((PageScrollImageItem) layer.getItems().get(2)).getImageContainer().getPath());
		assertModelEquals(dom, open(true));

		// The web zips to unpack after a download; a path that comes in several chunks
		assertEquals(List.of("w&z.zip"), new WebZipsSaxParser().parseDownloadableResources(new ByteArrayInputStream("<c><webZipPath>w&amp;z.zip</webZipPath></c>".getBytes("UTF-8"))));

		// A cut-short file makes the build return null with either parser.
		Files.write(xml.toPath(), "<c><page>".getBytes("UTF-8"));
		for (boolean sax : new boolean[] { false, true }) {
			COInteractiveViewerApplicationCache.getInstance().saveBoolean("enableSAXOptimizations", sax);
			assertNull(InteractiveCatalog.buildInteractiveCatalogWithLibraryCatalog(libraryCatalog));
		}
	}

	@Test
	public void bookmarksIndexAndVariablesServeTheViewer() {
		InteractiveCatalog catalog = open(false);
		// Bookmarks page 2, then index page 1 twice. The reopened catalog lists [2, 1]: bookmarks
		// keep the order they were added, and the second add does not repeat page 1.
		catalog.getPage(2).toggleBookmark();
		CatalogIndexPage media = catalog.getIndexPage(1);
		media.addBookmark();
		media.addBookmark();
		// Built with the other parser, so bookmarks must outlive a rebuild and not depend on the
		// parser.
		InteractiveCatalog reopened = open(true);
		assertEquals(new ArrayList<Integer>(List.of(2, 1)), new ArrayList<Integer>(reopened.getBookmarks()));
		assertTrue(reopened.getPage(1).isBookmarked());
		// Removing the bookmark on page 1 is seen through the index page of yet another build.
		reopened.getPage(1).toggleBookmark();
		assertFalse(open(false).getIndexPage(1).isBookmarked());
		// Two explicit index entries: pages 0 and 1; the last page has none
		assertEquals(2, reopened.getNumberOfIndexPages());
		// Maps page number 1 to index 1, the entry getIndexPage(1) returns.
		assertEquals(Integer.valueOf(1), reopened.getIndexPagesHash().get(1));
		assertSame(reopened.getPage(1), reopened.getIndexPage(1).getPage());
		assertNull(reopened.getIndexPage(2));
		// Lookup page -> catalog -> library
		Variable libraryVisits = new Variable(), user = new Variable();
		libraryVisits.setName("visits");
		user.setName("user");
		libraryCatalog.getLibrary().getVariables().addAll(List.of(libraryVisits, user));
		// The catalog's "visits" is found before the library's, so the nearer scope wins.
		assertSame(reopened.getVariables().get(0), reopened.getPage(1).getVariableWithName("visits"));
		assertSame(user, reopened.getPage(1).getVariableWithName("user"));
		// "count" belongs to page 1 alone and is not visible from page 0.
		assertNull(reopened.getPage(0).getVariableWithName("count"));
		assertEquals(4, reopened.getPage(1).getAllVariables().size());
	}

	@Test
	public void valueActionsReachListenersAndFlipTheConditionalProperty() {
		CatalogPage media = open(true).getPage(1);
		BasePageItem prize = item(media, 29);
		// The prize's first conditional property reads exactly one variable, the page's "count".
		ConditionalProperty property = prize.getConditionalProperties().get(0);
		List<Variable> variables = property.getAllVariablesForCatalogPage(media);
		assertEquals(1, variables.size());
		Variable count = variables.get(0);
		// The view carries the item as its tag inside a container and starts invisible, so each
		// visibility check below shows what the listener did.
		FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
		ImageView view = new ImageView(container.getContext());
		view.setTag(prize);
		view.setVisibility(View.INVISIBLE);
		container.addView(view);
		IOManager io = IOManager.getInstance();
		PageItemVariableListener listener = new PageItemVariableListener(prize, count, property, media, container);
		// Registered on the singleton, so the finally block must remove it or later tests would
		// still notify this listener.
		io.registerListenerForVariable(listener, count);
		try {
			AddValueAction add = (AddValueAction) action(media, 34, 1);
			// Starting from no stored value, three adds give "3", which makes the property show
			// the view.
			for (int i = 0; i < 3; i++)
				io.addVariableValueForCatalogPage(add.getVariable(), add.getValue(), media);
			assertEquals("3", io.getVariableValueForCatalogPage(count, media));
			assertEquals(View.VISIBLE, view.getVisibility());
			SubstractValueAction subtract = (SubstractValueAction) action(media, 35, 1);
			io.substractVariableValueForCatalogPage(subtract.getVariable(), subtract.getValue(), media);
			assertEquals("2", io.getVariableValueForCatalogPage(count, media));
			assertEquals(View.INVISIBLE, view.getVisibility());
			io.setVariableValueForCatalogPage(count, "9", media);
			assertEquals(View.VISIBLE, view.getVisibility());
			io.setVariableValueForCatalogPage(count, "10", media);
			assertEquals(View.INVISIBLE, view.getVisibility());
			// A value that is not a number leaves the variable as it is
			io.addVariableValueForCatalogPage(count, "one", media);
			assertEquals("10", io.getVariableValueForCatalogPage(count, media));
			Variable visits = media.getVariableWithName("visits");
			// Adding "1.6" leaves the whole-number string "2" in storage.
			io.addVariableValueForCatalogPage(visits, "1.6", media);
			assertEquals("2", io.getVariableValueForCatalogPage(visits, media));
			// The value is kept by scope and name: a page parsed again sees it
			CatalogPage again = open(false).getPage(1);
			assertEquals("10", io.getVariableValueForCatalogPage(again.getVariableWithName("count"), again));
		} finally {
			io.unregisterListenerForVariable(listener, count);
		}
		// Unregistering the last listener also removes the variable's entry from the map.
		assertFalse(io.getVariableListeners().containsKey(count));
	}

	/**
	 * Field by field through model objects; other objects must be the same or equal.
	 */
	private static void assertModelEquals(Object expected, Object actual) {
		// The identity map pairs each expected object with the actual one it was matched to. That
		// stops cycles and checks that shared objects are shared the same way in both models.
		compare("catalog", expected, actual, new IdentityHashMap<Object, Object>());
	}

	/**
	 * Same reference ends the check. Otherwise both values must be non-null and of the same class.
	 * Collections are compared element by element in iteration order and maps must have equal key
	 * sets before values are compared. Classes in the model package are compared field by field,
	 * and everything else with equals. The path names the point of failure, as in
	 * "catalog.pages[1].title".
	 */
	private static void compare(String path, Object a, Object b, IdentityHashMap<Object, Object> seen) {
		if (a == b)
			return;
		assertTrue(path + ": " + a + " / " + b, a != null && b != null);
		assertEquals(path, a.getClass(), b.getClass());
		// The pair is recorded before descending, so a cycle comes back here. A second visit of a
		// must meet the same b object it was paired with the first time.
		Object seenWith = seen.put(a, b);
		if (seenWith != null) {
			assertSame(path + " shared", seenWith, b);
			return;
		}
		if (a instanceof Collection) {
			Collection<?> ca = (Collection<?>) a, cb = (Collection<?>) b;
			assertEquals(path + ".size", ca.size(), cb.size());
			Iterator<?> ib = cb.iterator();
			int i = 0;
			for (Object o : ca)
				compare(path + "[" + i++ + "]", o, ib.next(), seen);
		} else if (a instanceof Map) {
			Map<?, ?> ma = (Map<?, ?>) a, mb = (Map<?, ?>) b;
			assertEquals(path + ".keys", ma.keySet(), mb.keySet());
			for (Object key : ma.keySet())
				compare(path + "[" + key + "]", ma.get(key), mb.get(key), seen);
		} else if (a.getClass().getName().startsWith("com.zenmeren.cointeractiveviewer.model")) {
			// Walks up to Object, so inherited fields are compared too.
			for (Class<?> c = a.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					// Static fields, and any field named "parser" at any level, are left out of
					// the comparison.
					if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("parser"))
						continue;
					field.setAccessible(true);
					try {
						compare(path + "." + field.getName(), field.get(a), field.get(b), seen);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		} else {
			// For example strings, numbers and enums, compared with equals.
			assertEquals(path, a, b);
		}
	}
}
