/*
 * Builds the top-level InteractiveCatalog from its XML as a delegate of the main SAX handler.
 * Sizes and downloadable resources are read from start-tag attributes. Index page, page and
 * variable start tags create child objects and push a nested delegate for them, and a single index
 * page delegate and a single page delegate are reused for every such element. End tags store the
 * trimmed text gathered since the previous end tag into catalog settings. Just before it is
 * popped, the delegate may append null placeholders for pages and index entries.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SAXInteractiveCatalogDelegate extends BaseSAXParserDelegate {

	private StringBuilder text;
	private InteractiveCatalog interactiveCatalog;
	private SAXIndexPageDelegate indexPageDelegate;
	private SAXCatalogPageDelegate catalogPageDelegate;
	/**
	 * Counts page elements seen so far and gives each new page the next number, starting at 0.
	 */
	private int numPages;
	/**
	 * When false, downloadableResource elements are ignored here.
	 */
	private boolean parseDownloadableResources;
	/** The numPages element, read by the DOM parser for expanded pages XML. */
	private Integer numPagesElement;

	public SAXInteractiveCatalogDelegate(BaseSAXParserHandler mainParser,
			InteractiveCatalog interactiveCatalog,
			boolean parseDownloadableResources) {
		super(mainParser);
		text = new StringBuilder();
		this.interactiveCatalog = interactiveCatalog;
		indexPageDelegate = new SAXIndexPageDelegate(mainParser);
		catalogPageDelegate = new SAXCatalogPageDelegate(mainParser);
		numPages = 0;
		this.parseDownloadableResources = parseDownloadableResources;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("horizontalSize")) {
			interactiveCatalog.setHorizontalSize(CatalogParserUtils
					.parseSize(atts));
		} else if (localName.equals("verticalSize")) {
			interactiveCatalog.setVerticalSize(CatalogParserUtils
					.parseSize(atts));
		} else if (localName.equals("universalSize")) {
			interactiveCatalog.setUniversalSize(CatalogParserUtils
					.parseSize(atts));
		} else if (localName.equals("indexPage")) {
			CatalogIndexPage indexPage = new CatalogIndexPage();
			// The catalog link is set before the index page delegate is pushed, because that
			// delegate processes image paths with it.
			indexPage.setCatalog(interactiveCatalog);
			interactiveCatalog.getIndexPages().add(indexPage);
			indexPageDelegate.setCatalogIndexPage(indexPage);
			mainParser.pushServiceHandlerDelegate(indexPageDelegate);
		} else if (localName.equals("page")) {
			CatalogPage catalogPage = new CatalogPage(interactiveCatalog);
			// Post-increment numbers pages from zero: the first page gets 0 and the third gets 2.
			catalogPage.setPageNumber(numPages++);
			interactiveCatalog.addPage(catalogPage);
			catalogPageDelegate.setCatalogPage(catalogPage);
			mainParser.pushServiceHandlerDelegate(catalogPageDelegate);
		} else if (localName.equals("variable")) {
			SAXVariableDelegate.pushForNewVariable(mainParser, interactiveCatalog.getVariables());
		} else if (parseDownloadableResources
				&& localName.equals("downloadableResource")) {
			interactiveCatalog.getDownloadableResources().add(
					CatalogParserUtils
							.processDownloadableResourceElement(atts));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		trimText(text);
		if (localName.equals("catalogId")) {
			interactiveCatalog.setCatalogId(text.toString());
		} else if (localName.equals("title")) {
			interactiveCatalog.setTitle(text.toString());
		} else if (localName.equals("navigationType")) {
			interactiveCatalog.setNavigationType(CatalogParserUtils
					.parseNavigationType(text.toString()));
		} else if (localName.equals("zoomMode")) {
			interactiveCatalog.setZoomMode(CatalogParserUtils
					.parseZoomMode(text.toString()));
		} else if (localName.equals("firstPageLeft")) {
			// Only the exact lower-case "true" is accepted here, so "TRUE" gives false, while
			// fullScreen and similar flags, using parseBoolean, would give true.
			interactiveCatalog.setFirstPageLeft("true".equals(text.toString()));
		} else if (localName.equals("indexNumPage")) {
			// parseInt throws NumberFormatException for empty or non-numeric text, as it does for
			// minSearchLength below.
			interactiveCatalog.setIndexPageNumber(Integer.parseInt(text
					.toString()));
		} else if (localName.equals("fullScreen")) {
			interactiveCatalog.setFullScreen(Boolean.parseBoolean(text
					.toString()));
		} else if (localName.equals("indexType")) {
			interactiveCatalog.setIndexType(CatalogParserUtils
					.parseIndexType(text.toString()));
		} else if (localName.equals("horizontalAlignmentType")) {
			interactiveCatalog
					.setHorizontalAlignmentType(CatalogParserUtils
							.parseAlignmentType(text.toString()));
		} else if (localName.equals("catalogOrganizationType")) {
			interactiveCatalog
					.setCatalogOrganizationType(CatalogParserUtils
							.parseCatalogOrganizationType(text
									.toString()));
		} else if (localName.equals("backgroundColor")) {
			interactiveCatalog.setBackgroundColor(CatalogParserUtils
					.parseColor(text.toString()));
		} else if (localName.equals("enableAutoPlay")) {
			interactiveCatalog.setAutoPlayEnabled(Boolean.parseBoolean(text
					.toString()));
		} else if (localName.equals("horizontalTextSearchPath")) {
			interactiveCatalog
					.setHorizontalTextSearchDatabasePath(CatalogParserUtils
							.processPathInCatalog(text.toString(),
									interactiveCatalog));
		} else if (localName.equals("verticalTextSearchPath")) {
			interactiveCatalog
					.setVerticalTextSearchDatabasePath(CatalogParserUtils
							.processPathInCatalog(text.toString(),
									interactiveCatalog));
		} else if (localName.equals("numPages")) {
			// Kept in a field rather than set on the catalog, for use when placeholder pages are
			// counted before popping.
			numPagesElement = CatalogParserUtils.parseInteger(text.toString());
		} else if (localName.equals("minSearchLength")) {
			interactiveCatalog.setMinSearchLength(Integer.parseInt(text
					.toString()));
		}
		// Cleared after every end tag, matched or not, so each value holds only text since the
		// previous end tag.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void beforePopDelegate() {
		super.beforePopDelegate();
		// With expanded pages XML, reserve a null placeholder for every page (numPages of the
		// catalog XML, else of the library catalog)
		if (interactiveCatalog.getLibraryCatalog().getLibrary()
				.isExpandPagesXml()) {
			// An explicit numPages value wins. For example, numPagesElement 12 adds twelve null
			// pages; without it, a library catalog count of 20 adds twenty.
			int pageCount = numPagesElement != null ? numPagesElement : interactiveCatalog.getLibraryCatalog()
					.getNumPages().intValue();
			for (int i = 0; i < pageCount; i++) {
				interactiveCatalog.addPage(null);
			}
		}
		// Without explicit index pages, reserve a null index entry per page
		if (!interactiveCatalog.getIndexType().equals(
				InteractiveCatalogIndexType.CATALOG_PAGE)
				&& interactiveCatalog.getIndexPages().size() == 0) {
			// This loop runs after the page placeholders are added, so if getNumberOfPages counts
			// them, the index gets a null entry for each as well. A catalog with any indexPage
			// element gets none.
			for (int i = 0; i < interactiveCatalog.getNumberOfPages(); i++) {
				interactiveCatalog.getIndexPages().add(null);
			}
		}
	}
}
