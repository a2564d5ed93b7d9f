/*
 * Cross-checks the DOM InfoLibraryParser against the SAX InfoLibrarySAXParser by walking both
 * models they build field by field. It then pins what the sample yields: folders, types, resolved
 * paths, back modes, subscriptions, banners, sharers and theme values. It also checks that the
 * version-only parse reads the library's own version and that truncated files give null.
 * difference does the reflective walk and reports the path of the first mismatch.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySharerType;
import com.zenmeren.cointeractiveviewer.parser.dom.InfoLibraryParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryParsersTest {

	/**
	 * The same file LibraryTest reads as FULL.
	 */
	static final File SAMPLE = new File("src/test/resources/com/zenmeren/cointeractiveviewer/parser/sax/library/library.xml");
	/** Read by the first commit's SAX visual template alone. */
	private static final List<String> SAX_ONLY = Arrays.asList("themeToolbarTintColor", "showSearchButton", "showChangeLanguageButton", "themeListCatalogsBackgroundColor", "themeCatalogTitleColor");

	static LibraryLoadInfo loadInfo(String libraryId) {
		return new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, libraryId, "http://example.org/lib/library.xml");
	}

	@Test
	public void bothParsersReadEachSampleToTheSameLibrary() {
		for (File file : new File[] { SAMPLE, new File("stubs/content/library/library.xml"), new File("stubs/content/library/library-files.xml") }) {
			LibraryLoadInfo loadInfo = loadInfo("full");
			Library dom = new InfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(file, loadInfo);
			Library sax = new InfoLibrarySAXParser().parseLibraryDataWithLibraryLoadInfo(file, loadInfo);
			// The file name is the failure message; a mismatch reads like "library.<field>[i]: a /
			// b".
			assertNull(file.getName(), difference(dom, sax, "library", new IdentityHashMap<Object, Object>()));
		}
	}

	@Test
	public void theSampleGivesFoldersSubscriptionsBannersAndResolvedPaths() {
		Library library = new InfoLibrarySAXParser().parseLibraryDataWithLibraryLoadInfo(SAMPLE, loadInfo("full"));
		// Only top-level catalogs count here, in file order; clip and inner sit inside box.
		assertEquals(Arrays.asList("mag", "guide", "box", "news"), ids(library.getDirectValidCatalogs()));
		LibraryCatalog box = library.getCatalogWithId("box");
		assertEquals(Arrays.asList("box-up", "inner"), ids(box.getDirectValidCatalogs()));
		LibraryCatalog clip = library.getCatalogWithId("clip");
		assertEquals(CatalogType.VIDEO, clip.getCatalogType());
		assertEquals(library.getCatalogWithId("inner"), clip.getParentCatalog());
		// The relative "clip.mp4" is joined to the library URL's folder.
		assertEquals("http://example.org/lib/clip.mp4", clip.getPath());
		// The parser leaves the placeholders as written; they are replaced only when the URL is
		// built for the current user.
		assertEquals("http://example.org/news.xml?user=#USER#&app=#APPID", library.getCatalogWithId("news").getIntelligentFolderUrl());
		assertTrue(box.isUseAsRoot());
		// The library's back mode comes last in the file but is every catalog's default
		assertEquals(AndroidBackButtonMode.PREVIOUS_PAGE, clip.getAndroidBackButtonMode());
		// guide ends with STANDARD, not the library default that clip gets.
		assertEquals(AndroidBackButtonMode.STANDARD, library.getCatalogWithId("guide").getAndroidBackButtonMode());
		// The subscription's catalogs are gathered from every level: the top-level mag and the
		// nested clip.
		assertEquals(Arrays.asList("mag", "clip"), ids(library.getAllSubscriptions().get(0).validCatalogsForLibrary(library)));
		assertEquals(1, library.getHorizontalBanners().size());
		assertEquals(2, library.getVerticalBanners().size());
		assertEquals(Integer.valueOf(80), library.getVerticalBanners().get(0).getHeight());
		assertEquals(7, library.getBannerInterval());
		assertFalse(library.isShowShareButton());
		assertTrue(library.isShowPageSlider());
		assertEquals(Arrays.asList("es", "en"), library.getLanguages());
		assertEquals(Arrays.asList(LibrarySharerType.TWITTER), library.getLibrarySocialConfiguration().getImageSharers());
		assertEquals(Arrays.asList(LibrarySharerType.SMS), library.getLibrarySocialConfiguration().getFileSharers());
		// The resources path is built from the library id "full" next to the library XML.
		assertEquals("http://example.org/lib/full-resources.zip", library.getResourcesPath());
		// Banner images point into the library's local folder, not at the remote URL.
		assertEquals(new File(library.getLocalDir(), "b1.png").getAbsolutePath(), library.getVerticalBanners().get(0).getImageContainer().getPath());
		// These theme fields are among those difference skips, so they are checked here on the SAX
		// result alone.
		assertEquals(Integer.valueOf(0xFFFF0000), library.getThemeToolbarTintColor());
		assertTrue(library.isShowSearchButton());
	}

	@Test
	public void theVersionParserReadsTheLibrarysVersionNotACatalogs() throws Exception {
		File file = File.createTempFile("library", ".xml");
		// The catalog's nested version 9 must be ignored; the library's own version " 3 " is
		// trimmed to "3".
		Files.write(file.toPath(), "<library><catalog><version>9</version></catalog><title>T</title><version> 3 </version></library>".getBytes("UTF-8"));
		assertEquals("3", new InfoLibraryParser().parseLibraryVersionWithLibraryLoadInfo(file, loadInfo("full")));
		// Truncated XML gives null from both the version parse and the full parse, not an
		// exception.
		Files.write(file.toPath(), "<library><version>".getBytes("UTF-8"));
		assertNull(new InfoLibrarySAXParser().parseLibraryVersionWithLibraryLoadInfo(file, loadInfo("full")));
		assertNull(new InfoLibrarySAXParser().parseLibraryDataWithLibraryLoadInfo(file, loadInfo("full")));
		// Deleted only when the assertions pass.
		file.delete();
	}

	static List<String> ids(List<LibraryCatalog> catalogs) {
		String[] ids = new String[catalogs.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = catalogs.get(i).getCatalogId();
		}
		return Arrays.asList(ids);
	}

	/**
	 * Where two models first differ, field by field (dates of "now" within a minute), or null.
	 */
	private static String difference(Object a, Object b, String path, IdentityHashMap<Object, Object> seen) {
		// Two nulls match; null against a value, or two different classes, is reported with both
		// values.
		if (a == null || b == null || a.getClass() != b.getClass()) {
			return a == b ? null : path + ": " + a + " / " + b;
		} else if (a instanceof Date) {
			// Dates closer than 60000 ms count as equal, so 59 seconds apart passes and 61 seconds
			// fails.
			return Math.abs(((Date) a).getTime() - ((Date) b).getTime()) < 60000 ? null : path + ": " + a + " / " + b;
		} else if (a instanceof List) {
			List<?> listA = (List<?>) a, listB = (List<?>) b;
			// A size mismatch is reported before any item is compared; otherwise the items are
			// compared in order with their index in the path.
			if (listA.size() != listB.size()) {
				return path + ": " + listA.size() + " / " + listB.size() + " items";
			}
			for (int i = 0; i < listA.size(); i++) {
				String difference = difference(listA.get(i), listB.get(i), path + "[" + i + "]", seen);
				if (difference != null) {
					return difference;
				}
			}
			return null;
		} else if (a instanceof Enum || !a.getClass().getName().startsWith("com.zenmeren")) {
			return a.equals(b) ? null : path + ": " + a + " / " + b;
		} else if (seen.put(a, b) != null) {
			return null;
		}
		// Climbs the superclasses, so inherited fields are compared too.
		for (Class<?> type = a.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				// Static fields and the SAX_ONLY names are skipped, so a value only the SAX parser
				// sets is not a mismatch.
				if (!Modifier.isStatic(field.getModifiers()) && !SAX_ONLY.contains(field.getName())) {
					// Private fields must be made accessible before they can be read.
					field.setAccessible(true);
					try {
						String difference = difference(field.get(a), field.get(b), path + "." + field.getName(), seen);
						if (difference != null) {
							return difference;
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return null;
	}
}
