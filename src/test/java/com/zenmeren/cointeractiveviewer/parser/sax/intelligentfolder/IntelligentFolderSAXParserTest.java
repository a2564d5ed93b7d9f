/*
 * Reads an intelligent folder's XML against a catalog of a parsed library: its version, the
 * catalogs it lists with their parent link, and the thumbnails it adds to that catalog's
 * downloads. It also checks that truncated XML is reported as a failed parse.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.parser.sax.library.InfoLibrarySAXParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IntelligentFolderSAXParserTest {

	@Test
	public void aFoldersXmlGivesItsVersionCatalogsAndThumbnails() throws Exception {
		// The library URL is given so that relative paths in the library resolve.
		Library library = new InfoLibrarySAXParser().parseLibraryDataWithLibraryLoadInfo(new File("stubs/content/library/library.xml"),
				new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample", "http://127.0.0.1:1/library/library.xml"));
		LibraryCatalog news = library.getCatalogWithId("news");
		byte[] xml = Files.readAllBytes(new File("stubs/content/library/folders/news.xml").toPath());
		IIntelligentFolderParser parser = COInteractiveViewerApplication.getInstance().getIntelligentFolderParser();
		// Each call gets a fresh stream over the same bytes, because a parse uses up its stream.
		assertEquals("1", parser.parseIntelligentFolderVersion(new ByteArrayInputStream(xml)));
		assertEquals(true, parser.parseIntelligentFolderDataWithIntelligentFolder(new ByteArrayInputStream(xml), news));
		// The parsed folder is read back from the parser after the parse call, not returned by it.
		LibraryCatalog folder = parser.getIntelligentFolderNew();
		assertEquals("news", folder.getCatalogId());
		assertEquals(3, folder.getAllChildrenCatalogs().size());
		LibraryCatalog pack = folder.getAllChildrenCatalogs().get(2);
		assertEquals(Arrays.asList("news2", CatalogType.INTERACTIVE, "News package", Integer.valueOf(1)),
				Arrays.asList(pack.getCatalogId(), pack.getCatalogType(), pack.getTitle(), pack.getNumPages()));
		assertEquals(folder, pack.getParentCatalog());
		assertEquals(2, news.getDownloadableResources().size());
		// Thumbnails are added to the "news" catalog that was passed in, and their paths keep the
		// "#BASE#" placeholder unresolved.
		assertEquals("#BASE#/library/folders/thumbs/n2.png", news.getDownloadableResources().get(1).getAbsolutePath());
		// Truncated XML returns false instead of throwing.
		assertFalse(parser.parseIntelligentFolderDataWithIntelligentFolder(new ByteArrayInputStream("<intelligentFolder><catalog>".getBytes()), news));
	}
}
