/*
 * Turns a catalog XML file, or one page's XML file, into the InteractiveCatalog and CatalogPage
 * model by passing the whole document to a root delegate through parseWithRootDelegate.
 * parseInteractiveCatalogInfo reads the catalog header and, when the library does not expand pages
 * XML, the pages found in that same file. parseCatalogPage reads a single page file, and only for
 * libraries that do expand pages XML. Both reading paths catch every exception, print it and
 * return null, so callers get either a filled model or null.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.parser.IInteractiveCatalogParser;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;

import java.io.File;

/**
 * SAX parser for catalog and page XML, giving the same model as the DOM InteractiveCatalogParser.
 * A catalog whose pages are in infocatalog.xml gets all of them built while its header is read;
 * with expanded pages XML each page is read from its own file when it is first needed.
 */
public class InteractiveCatalogSAXParser extends BaseSAXParserHandler implements IInteractiveCatalogParser {

	@Override
	public InteractiveCatalog parseInteractiveCatalogInfo(File interactiveCatalogFile, LibraryCatalog libraryCatalog) {
		InteractiveCatalog interactiveCatalog = new InteractiveCatalog();
		// Set before parsing: paths and the page placeholders are resolved through it
		interactiveCatalog.setLibraryCatalog(libraryCatalog);
		try {
			// The flag is inverted: true means the pages are inside this catalog file, so the root
			// delegate builds them now.
			boolean pagesInCatalogFile = !libraryCatalog.getLibrary().isExpandPagesXml();
			parseWithRootDelegate(interactiveCatalogFile, new SAXInteractiveCatalogDelegate(this, interactiveCatalog, pagesInCatalogFile));
			return interactiveCatalog;
		} catch (Exception e) {
			// Any exception thrown while parsing ends up here, and the partly filled catalog is
			// dropped.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public CatalogPage parseInteractiveCatalogPageFile(File interactiveCatalogPageFile, InteractiveCatalog interactiveCatalog) {
		// The page is created with its catalog because item delegates resolve paths and register
		// item ids through that catalog.
		CatalogPage catalogPage = new CatalogPage(interactiveCatalog);
		SAXCatalogPageDelegate catalogPageDelegate = new SAXCatalogPageDelegate(this);
		catalogPageDelegate.setCatalogPage(catalogPage);
		try {
			parseWithRootDelegate(interactiveCatalogPageFile, catalogPageDelegate);
			return catalogPage;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The pages of a catalog without expanded pages XML were all built by
	 * parseInteractiveCatalogInfo, so only a page with its own file is read here; null otherwise.
	 */
	@Override
	public CatalogPage parseCatalogPage(InteractiveCatalog interactiveCatalog, int numPage) {
		LibraryCatalog libraryCatalog = interactiveCatalog.getLibraryCatalog();
		if (!libraryCatalog.getLibrary().isExpandPagesXml())
			return null;
		return parseInteractiveCatalogPageFile(libraryCatalog.getLocalPageFile(numPage), interactiveCatalog);
	}
}
