/*
 * Checks LibraryLoadInfo made from the application's extras: what survives a Parcel round trip,
 * the first-run install of the bundled library and catalog, and when the cached Library object is
 * parsed again. Each test starts from a load info with no installed library; the last two tests
 * install the bundled package first.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoadInfoTest {

	@Test
	public void theManifestsLoadInfoGoesThroughAParcelUnchanged() throws Exception {
		LibraryLoadInfo loadInfo = LibraryLoadInfo.createFromApplicationExtras(RuntimeEnvironment.getApplication());
		// Set after creation so the round trip covers values that are not among the application's
		// defaults.
		loadInfo.setCdsStrict(true);
		loadInfo.setCdsBaseUrl("http://127.0.0.1:1/cds");
		Parcel parcel = Parcel.obtain();
		loadInfo.writeToParcel(parcel, 0);
		// Rewinds to the start; without it, reading would begin where writing ended.
		parcel.setDataPosition(0);
		LibraryLoadInfo read = (LibraryLoadInfo) LibraryLoadInfo.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(LibraryLoadInfoType.REMOTE, read.getType());
		assertEquals("sample", read.getLibraryId());
		assertEquals("http://127.0.0.1:8089/library/library.xml", read.getRemotePath());
		assertEquals("http://127.0.0.1:1/cds", read.getCdsBaseUrl());
		assertTrue(read.isCdsStrict());
		// Never set, so it must come back false.
		assertFalse(read.isCdsUsesDefaultUsername());
		assertEquals("initial/library.xml", read.getInitialLibraryXML());
		assertTrue(read.hasInitialLoadCatalog());
		// The reread load info must point at the same library file.
		assertEquals(loadInfo.getLibraryXMLFile(), read.getLibraryXMLFile());
	}

	@Test
	public void firstRunInstallsTheBundledLibraryAndItsCatalog() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		LibraryLoadInfo loadInfo = LibraryLoadInfo.createFromApplicationExtras(application);
		assertFalse(loadInfo.hasCachedLibrary());
		assertNull(loadInfo.getCachedLibrary());
		// Installs the bundled library: version "1", marked complete, with its logo unpacked.
		// Catalog paths stay the server URLs.
		assertTrue(loadInfo.processInitialLibraryPackage(application));
		assertTrue(loadInfo.hasCachedLibrary());
		Library library = loadInfo.getCachedLibrary();
		assertEquals("1", library.getVersion());
		assertTrue(library.isCompletelyDownloaded());
		assertTrue(new File(library.getLocalDir(), "logo.png").isFile());
		assertEquals("http://127.0.0.1:8089/library/magazine.zip", library.getCatalogWithId("magazine").getPath());
		LibraryCatalog magazine = library.getDirectValidCatalogs().get(0);
		assertFalse(magazine.isDownloaded());
		// Unpacks the bundled catalog into its base dir and marks it downloaded; the call returns
		// false for a catalog that is not bundled.
		assertTrue(loadInfo.processInitialCatalog(application, magazine));
		assertTrue(magazine.isDownloaded());
		assertTrue(new File(magazine.getLocalBaseDir(), "infocatalog.xml").isFile());
		// Only the magazine is bundled
		assertFalse(loadInfo.processInitialCatalog(application, library.getCatalogWithId("pack")));
	}

	@Test
	public void theCachedLibraryIsParsedAgainOnlyWhenItsFileChangesOrIsCleared() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		LibraryLoadInfo loadInfo = LibraryLoadInfo.createFromApplicationExtras(application);
		loadInfo.processInitialLibraryPackage(application);
		Library library = loadInfo.getCachedLibrary();
		// A second load info with the same id, and no remote path, returns the very same Library
		// object, so the cache follows the id and not the instance.
		assertSame(library, new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample", null).getCachedLibrary());
		// Clearing forces a new parse: a new object that is equal to the old one.
		loadInfo.clearCacheInfo();
		Library parsedAgain = loadInfo.getCachedLibrary();
		assertNotSame(library, parsedAgain);
		assertEquals(library, parsedAgain);
		// Rewriting the file is enough to get version 7 on the next call, with no clearing.
		FileOutputStream out = new FileOutputStream(loadInfo.getLibraryXMLFile());
		out.write("<library><libraryId>sample</libraryId><version>7</version></library>".getBytes("UTF-8"));
		out.close();
		assertEquals("7", loadInfo.getCachedLibrary().getVersion());
		out = new FileOutputStream(loadInfo.getLibraryXMLFile());
		// A cut-short file makes getCachedLibrary return null.
		out.write("<library>".getBytes("UTF-8"));
		out.close();
		assertNull(loadInfo.getCachedLibrary());
	}
}
