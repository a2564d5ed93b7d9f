/*
 * Builds one LibraryCatalog from a catalog element, setting a field as each direct child ends. For
 * each nested catalog it pushes a new delegate of this class, which then fills a child catalog of
 * this one. The depth counter decides which elements are direct children. When the delegate is
 * popped, the catalog is attached to its parent folder or to the library. A catalog without a
 * readable back button mode gets the library's mode once the whole document has been read.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXTextParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads one catalog element of a library or intelligent folder XML, with the fields and defaults
 * of the DOM parser: allowArchive true, no publishDate when missing (LibraryCatalog then gives the
 * time of the call), display flags null when missing (the library's apply), the library's back
 * button mode when missing or unknown. Like it, it reads what folders need: nested catalog
 * elements (the children), intelligentFolderUrl, useAsRoot and backImage. Beyond it, it reads
 * deviceType, language, minimumAppVersion, enableTextSearch, changePageMode,
 * enableTapNavigation, socialShare* and downloadableResource elements. Only
 * direct children of the catalog element are read. When the element ends the catalog is added to
 * its parent folder, or to the library.
 */
public class SAXLibraryCatalogDelegate extends BaseSAXTextParserDelegate {

	/**
	 * Resolves image and catalog paths, supplies the fallback back button mode, and is where a
	 * top-level catalog ends up.
	 */
	private Library library;
	private LibraryCatalog parentCatalog;
	private LibraryCatalog catalog;
	/**
	 * True only when an androidBackButtonMode element gave a known mode; otherwise the library's
	 * mode is applied at end of document.
	 */
	private boolean backButtonModeSet;
	/**
	 * Nesting level below the catalog element: 1 for a direct child, higher for anything inside
	 * one.
	 */
	private int depth;

	/**
	 * @param parentCatalog the folder the catalog belongs to; null for a catalog of the library
	 *            itself.
	 */
	public SAXLibraryCatalogDelegate(BaseSAXParserHandler mainParser, Library library, LibraryCatalog parentCatalog) {
		super(mainParser);
		this.library = library;
		this.parentCatalog = parentCatalog;
		// Starts with the type the parser gives for a missing catalogType, which is replaced if
		// that element appears.
		catalog = new LibraryCatalog(library, CatalogParserUtils.processCatalogType(null));
		catalog.setAllowArchive(true);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		depth++;
		// The nested delegate gets this catalog as its parent, so the child is attached here
		// rather than to the library when the nested element is done.
		if (depth == 1 && localName.equals("catalog")) {
			mainParser.pushServiceHandlerDelegate(new SAXLibraryCatalogDelegate(mainParser, library, catalog));
		} else if (depth == 1 && localName.equals("downloadableResource")) {
			// Downloadable resources are read from attributes at the start tag, and each
			// occurrence adds one entry.
			catalog.getDownloadableResources().add(CatalogParserUtils.processDownloadableResourceElement(atts));
		}
		// Clears text gathered so far, so whitespace or text before a child does not prefix that
		// child's value.
		text.setLength(0);
	}

	private ImageContainer getResourceImage(String path) {
		return ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(path, library));
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = takeText();
		// The post-decrement tests the level before leaving it. For
		// <catalog><title>A</title></catalog>, title starts at depth 1, so its end sees 1, sets
		// the title, and drops depth back to 0.
		if (depth-- != 1)
			return;
		if (localName.equals("catalogType")) {
			catalog.setCatalogType(CatalogParserUtils.processCatalogType(value));
		} else if (localName.equals("title")) {
			catalog.setTitle(value);
		} else if (localName.equals("subtitle")) {
			catalog.setSubtitle(value);
		} else if (localName.equals("description")) {
			catalog.setCatalogDescription(value);
		} else if (localName.equals("catalogId")) {
			// This catalogId is also what COIPaymentManager passes as extra data when buying this
			// catalog.
			catalog.setCatalogId(value);
		} else if (localName.equals("allowArchive")) {
			catalog.setAllowArchive(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("catalogProtected")) {
			catalog.setCatalogProtected(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("version")) {
			catalog.setVersion(value);
		} else if (localName.equals("fullscreen")) {
			catalog.setFullscreen(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("androidProductId")) {
			// androidProductId becomes the SKU that COIPaymentManager queries and buys.
			catalog.setSku(value);
		} else if (localName.equals("size")) {
			catalog.setSize(CatalogParserUtils.parseLong(value));
		} else if (localName.equals("path")) {
			// The path is resolved against how the library was loaded, through its load info.
			catalog.setPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(value, library.getLibraryLoadInfo()));
		} else if (localName.equals("checksum")) {
			catalog.setChecksum(value);
		} else if (localName.equals("showIndexButton")) {
			catalog.setShowIndexButton(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("showPageSlider")) {
			catalog.setShowPageSlider(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("showExitButton")) {
			catalog.setShowExitButton(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("showBookmarksButton")) {
			catalog.setShowBookmarksButton(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("showCatalogMenu")) {
			catalog.setShowCatalogMenu(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("showShareButton")) {
			catalog.setShowShareButton(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("enableRemoteControl")) {
			catalog.setEnableRemoteControl(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("enableVoiceRecognition")) {
			catalog.setEnableVoiceRecognition(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("enableVoiceChangePage")) {
			catalog.setEnableVoiceChangePage(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("enableTapNavigation")) {
			catalog.setEnableTapNavigation(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("numPages")) {
			catalog.setNumPages(CatalogParserUtils.parseInteger(value));
		} else if (localName.equals("downloadableResourcesChecksum")) {
			catalog.setDownloadableResourcesChecksum(value);
		} else if (localName.equals("androidBackButtonMode")) {
			// With null as the fallback, an unknown value yields null, so the next line leaves the
			// end-of-document default in charge. A repeated element overrides the earlier one.
			catalog.setAndroidBackButtonMode(CatalogParserUtils.processAndroidBackButtonMode(value, null));
			backButtonModeSet = catalog.getAndroidBackButtonMode() != null;
		} else if (localName.equals("autoStart")) {
			catalog.setAutoStart(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("publishDate")) {
			catalog.setPublishDate(CatalogParserUtils.parseDate(value));
		} else if (localName.equals("horizontalImage")) {
			catalog.setHorizontalImageContainer(getResourceImage(value));
		} else if (localName.equals("verticalImage")) {
			catalog.setVerticalImageContainer(getResourceImage(value));
		} else if (localName.equals("backImage")) {
			catalog.setBackImageContainer(getResourceImage(value));
		} else if (localName.equals("intelligentFolderUrl")) {
			catalog.setIntelligentFolderUrl(value);
		} else if (localName.equals("useAsRoot")) {
			catalog.setUseAsRoot(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("deviceType")) {
			// deviceType and language may repeat, and each occurrence adds to a list; every other
			// field keeps the last value read.
			catalog.getDeviceTypes().add(value);
		} else if (localName.equals("language")) {
			catalog.getLanguages().add(value);
		} else if (localName.equals("minimumAppVersion")) {
			catalog.setMinimumAppVersion(value);
		} else if (localName.equals("enableTextSearch")) {
			catalog.setEnableTextSearch(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("changePageMode")) {
			catalog.setChangePageMode(CatalogParserUtils.processChangePageMode(value));
		} else if (localName.equals("socialShareUrl")) {
			catalog.setSocialShareUrl(value);
		} else if (localName.equals("socialShareTitle")) {
			catalog.setSocialShareTitle(value);
		} else if (localName.equals("socialShareText")) {
			catalog.setSocialShareText(value);
		}
	}

	@Override
	public void beforePopDelegate() {
		super.beforePopDelegate();
		if (!backButtonModeSet) {
			// The library's mode, which may come after the catalogs in the document
			final LibraryCatalog libraryCatalog = catalog;
			mainParser.runAtEndOfDocument(new Runnable() {
				@Override
				public void run() {
					libraryCatalog.setAndroidBackButtonMode(library.getAndroidBackButtonMode());
				}
			});
		}
		// Attachment happens when the element closes, so a folder is added only after its own
		// children have been attached to it.
		if (parentCatalog == null)
			library.addCatalog(catalog);
		else
			parentCatalog.addChildCatalog(catalog);
	}
}
