/*
 * Exercises the library model built from the XML samples: the catalog stack and what the index
 * lists, searches over it, the narrowed catalog list of the CDS load type, SKU and subscription
 * lookup, state that carries over into the cached library after a new parse, intelligent folder
 * URL placeholders, and image containers drawing into views. Each test parses a sample through the
 * application's own library parser. It then calls the Library in the order the screens would and
 * compares the index as an ordered list of catalog ids. The Robolectric runner supplies the
 * application singleton and the app's drawables.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * SERVED has no catalog marked use-as-root, so resetting its stack leaves the stack empty;
	 * FULL has one ("box"), so resetting seats it as the stack root.
	 */
	private static final File SERVED = new File("stubs/content/library/library.xml");
	private static final File FULL = new File("src/test/resources/com/zenmeren/cointeractiveviewer/parser/sax/library/library.xml");

	/**
	 * Uses whatever parser the application is configured with, so these tests check the model the
	 * app really gets.
	 */
	private static Library parse(File file, LibraryLoadInfo loadInfo) {
		return COInteractiveViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(file, loadInfo);
	}

	/**
	 * Keeps the order of getIndexCatalogs, because the assertions compare ordered lists of ids.
	 */
	private static List<String> index(Library library) {
		ArrayList<String> ids = new ArrayList<String>();
		for (LibraryCatalog catalog : library.getIndexCatalogs()) {
			ids.add(catalog.getCatalogId());
		}
		return ids;
	}

	@Test
	public void theFolderStackAndTheSearchChooseWhatTheIndexShows() {
		Library library = parse(SERVED, new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample", null));
		// With no use-as-root catalog, resetStack leaves the stack empty and the index shows the
		// top-level catalogs in file order.
		library.resetStack();
		assertTrue(library.isStackVoid());
		assertFalse(library.isInUseAsRootCatalog());
		assertEquals(Arrays.asList("magazine", "pack", "guide", "archive", "news"), index(library));
		LibraryCatalog archive = library.getCatalogWithId("archive");
		library.pushCatalogInStack(archive);
		// Pushing the catalog that is already on top again does not add a level, so the size stays
		// 1.
		library.pushCatalogInStack(archive);
		assertEquals(1, library.getCatalogStackSize());
		assertEquals(archive, library.getLibraryCatalogStackRoot());
		// The index of an open folder lists its children, with "archive-up" first.
		assertEquals(Arrays.asList("archive-up", "clip", "notes"), index(library));
		// A search narrows the open folder's listing: only "clip" matches "VIDEO".
		library.filterIndexCatalogs("VIDEO");
		assertEquals(Arrays.asList("clip"), index(library));
		// The search is not limited to the open folder. For "sample" it mixes the top-level
		// magazine, pack and guide with archive's clip and notes, and it leaves out archive,
		// archive-up and news.
		library.filterIndexCatalogs("sample");
		assertEquals(Arrays.asList("magazine", "pack", "guide", "clip", "notes"), index(library));
		// Dropping the search brings back the open folder's own listing, not the search's.
		library.resetIndexCatalog();
		assertEquals(Arrays.asList("archive-up", "clip", "notes"), index(library));
		// Popping the only level returns to the library root, where the five top-level catalogs
		// show again.
		library.popStack();
		assertNull(library.getLibraryCatalogStackRoot());
		assertEquals(5, index(library).size());
		// A catalog used as root opens the library, and back leaves it from there
		Library full = parse(FULL, new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "full", null));
		full.resetStack();
		// Unlike SERVED, the stack is not empty after resetStack: the use-as-root catalog is its
		// root.
		assertEquals(full.getCatalogWithId("box"), full.getLibraryCatalogStackRoot());
		assertTrue(full.isInUseAsRootCatalog());
		full.pushCatalogInStack(full.getCatalogWithId("inner"));
		// Opening a folder below the root catalog clears the flag, so back no longer leaves the
		// library from here.
		assertFalse(full.isInUseAsRootCatalog());
	}

	@Test
	public void theCdsListKeepsOnlyTheUsersCatalogsAtEveryLevel() {
		Library library = parse(SERVED, new LibraryLoadInfo(LibraryLoadInfoType.CDS, "sample", null));
		library.getDirectValidCatalogs();
		// Only the kept ids show at each level: "clip" is kept but is not top level, so the root
		// lists just guide and archive.
		library.keepPublicationsWithIds(new ArrayList<String>(Arrays.asList("guide", "archive", "clip")));
		assertEquals(Arrays.asList("guide", "archive"), index(library));
		library.pushCatalogInStack(library.getCatalogWithId("archive"));
		assertEquals(Arrays.asList("clip"), index(library));
		// A second call replaces the kept set rather than adding to it: clip disappears from
		// archive and notes takes its place.
		library.keepPublicationsWithIds(new ArrayList<String>(Arrays.asList("archive", "notes")));
		assertEquals(Arrays.asList("notes"), index(library));
		// The search also stays within the kept set: "sample" matched magazine, pack, guide, clip
		// and notes before, and now matches only notes.
		library.filterIndexCatalogs("sample");
		assertEquals(Arrays.asList("notes"), index(library));
	}

	@Test
	public void skusAndSubscriptionsComeFromEveryLevel() {
		Library library = parse(FULL, new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "full", null));
		// SKUs are gathered from every level in this order: the top-level "mag", then "clip"
		// nested inside box/inner, and the subscription's SKU last.
		assertEquals(Arrays.asList("sku.mag", "sku.clip", "sku.year"), library.getAllSkus());
		LibrarySubscription year = library.getAndroidSubscriptionWithId("year");
		assertEquals("sku.year", year.getSku());
		// An unknown subscription id gives null, not an exception.
		assertNull(library.getAndroidSubscriptionWithId("month"));
		assertEquals(Arrays.asList(year), library.getRelatedAndroidSubscriptionsForCatalog(library.getCatalogWithId("clip")));
		// A catalog with no related subscription gives an empty list, not null.
		assertTrue(library.getRelatedAndroidSubscriptionsForCatalog(library.getCatalogWithId("guide")).isEmpty());
	}

	@Test
	public void languageDownloadStateAndUpdatePromptOutliveANewParse() throws Exception {
		LibraryLoadInfo loadInfo = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "full", null);
		Library library = parse(FULL, loadInfo);
		// The parsed library starts in "en".
		assertEquals("en", library.getCurrentLanguage());
		library.setCurrentLanguage("es");
		library.setIsCompletelyDownloaded(true);
		// Not remembered while the library is not installed
		library.markUpdateAskedIfCachedInfo();
		// The flag is only stored once the library XML exists at its load info's path, so nothing
		// is recorded here.
		assertFalse(library.updateAsked());
		loadInfo.getLibraryXMLFile().getParentFile().mkdirs();
		// Installs the library by copying the sample to the path the load info expects.
		Files.copy(FULL.toPath(), loadInfo.getLibraryXMLFile().toPath());
		library.markUpdateAskedIfCachedInfo();
		// The cached library is parsed again from the installed file and carries over the
		// language, the download flag and the update prompt.
		Library parsedAgain = loadInfo.getCachedLibrary();
		assertEquals("es", parsedAgain.getCurrentLanguage());
		assertTrue(parsedAgain.isCompletelyDownloaded());
		assertTrue(parsedAgain.updateAsked());
		// A new version resets the download flag and the update prompt, so the new content is
		// downloaded and asked about again.
		parsedAgain.setVersion("4");
		assertFalse(parsedAgain.isCompletelyDownloaded());
		assertFalse(parsedAgain.updateAsked());
		parsedAgain.setCurrentLanguage("fr");
		// "fr" is not one of the library's languages, so the result is "en": neither "fr" nor the
		// previous "es" is kept.
		assertEquals("en", parsedAgain.getCurrentLanguage());
	}

	@Test
	public void anIntelligentFolderUrlTakesTheAppIdInEitherForm() {
		LibraryCatalog news = parse(SERVED, new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample", null)).getCatalogWithId("news");
		news.setIntelligentFolderUrl("http://h/f.xml?app=#APPID#&lang=#LANGUAGE#&id=#APPID");
		// Both "#APPID#" and the unterminated "#APPID" become the library id "sample", and
		// "#LANGUAGE#" becomes the current language "en".
		assertEquals("http://h/f.xml?app=sample&lang=en&id=sample", news.getIntelligentFolderUrlForCurrentUser());
	}

	@Test
	public void imageContainersDrawTheAppsDrawablesAndKeepAnImagePerView() {
		ImageContainer drawable = ImageContainer.getImageWithResourceId(R.drawable.ic_download);
		assertNotNull(drawable.getImage());
		// A one-pixel part can be cut from a resource image.
		assertNotNull(drawable.getImagePart(0, 0, 1, 1));
		ImageView first = new ImageView(RuntimeEnvironment.getApplication()), second = new ImageView(first.getContext());
		drawable.setUseCache(true);
		drawable.drawImageScaledForImageView(first, Size.getZeroSize(), false);
		// Drawing the same cached image twice into the same view must run through without failing.
		drawable.drawImageScaledForImageView(first, Size.getZeroSize(), false);
		// Views without ids: each keeps its own image, and a new one for a view is loaded
		ImageContainer a = ImageContainer.getImageWithPath("stubs/content/library/magazine/img/a.png");
		ImageContainer c = ImageContainer.getImageWithPath("stubs/content/library/magazine/img/c.png");
		a.setUseCache(true);
		c.setUseCache(true);
		a.drawImageScaledForImageView(first, Size.getZeroSize(), false);
		c.drawImageScaledForImageView(second, Size.getZeroSize(), false);
		Drawable shown = first.getDrawable();
		c.drawImageScaledForImageView(first, Size.getZeroSize(), false);
		// Drawing c into the view that showed a replaces its drawable with a new one, even though
		// both views lack ids.
		assertNotSame(shown, first.getDrawable());
	}
}
