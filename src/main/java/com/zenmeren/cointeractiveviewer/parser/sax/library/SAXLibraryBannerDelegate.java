/*
 * Sets the banner's fields from the text of each child element as that child ends, matching
 * children by local name and skipping all others. The library given at construction turns the
 * image path into one of its resources.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXTextParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.SAXException;

/**
 * Fills one banner from a horizontalBanner or verticalBanner element: image (a library resource),
 * url and height. As in the DOM parser, a banner without image still gets an image container.
 */
public class SAXLibraryBannerDelegate extends BaseSAXTextParserDelegate {

	private Library library;
	private LibraryBanner banner;

	public SAXLibraryBannerDelegate(BaseSAXParserHandler mainParser, Library library, LibraryBanner banner) {
		super(mainParser);
		this.library = library;
		this.banner = banner;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = takeText();
		if (localName.equals("image")) {
			banner.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(value, library)));
		} else if (localName.equals("url")) {
			banner.setUrl(value);
		} else if (localName.equals("height")) {
			// Height goes through the shared integer parser, so empty or non-numeric text gives
			// whatever that parser returns for such input.
			banner.setHeight(CatalogParserUtils.parseInteger(value));
		}
	}

	@Override
	public void beforePopDelegate() {
		super.beforePopDelegate();
		// This only fills a gap: an image read earlier is kept.
		if (banner.getImageContainer() == null)
			banner.setImageContainer(ImageContainer.getImageWithPath(null));
	}
}
