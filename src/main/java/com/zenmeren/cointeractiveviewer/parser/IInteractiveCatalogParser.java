package com.zenmeren.cointeractiveviewer.parser;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.io.File;

/**
 * Reads interactive catalog XML (DOM or SAX). InteractiveCatalog keeps the instance that read its
 * header and asks it for the pages, so an implementation may keep state between these calls.
 * Every method returns null when the XML cannot be read.
 */
public interface IInteractiveCatalogParser {

	/**
	 * The catalog header of infocatalog.xml. Pages not built yet are null entries.
	 */
	InteractiveCatalog parseInteractiveCatalogInfo(File interactiveCatalogFile, LibraryCatalog libraryCatalog);

	/**
	 * One page from its own file (infocatalog-page-N.xml).
	 */
	CatalogPage parseInteractiveCatalogPageFile(File interactiveCatalogPageFile, InteractiveCatalog interactiveCatalog);

	/**
	 * Page numPage (0-based) of a catalog whose pages are in its own document.
	 */
	CatalogPage parseCatalogPage(InteractiveCatalog interactiveCatalog, int numPage);
}
