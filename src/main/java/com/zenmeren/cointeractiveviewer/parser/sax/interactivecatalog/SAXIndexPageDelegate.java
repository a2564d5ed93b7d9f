/*
 * Fills one CatalogIndexPage from its XML element, acting only on end tags. The text gathered
 * since the previous end tag is trimmed and stored as the title, the description, the page number,
 * or an image path processed with the page's catalog.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SAXIndexPageDelegate extends BaseSAXParserDelegate {

	private CatalogIndexPage catalogIndexPage;
	private StringBuilder text;

	public SAXIndexPageDelegate(BaseSAXParserHandler mainParser) {
		super(mainParser);
		text = new StringBuilder();
	}

	/**
	 * Must be called before the delegate is pushed. The page's catalog must already be set, since
	 * image paths are processed with it.
	 */
	public void setCatalogIndexPage(CatalogIndexPage catalogIndexPage) {
		this.catalogIndexPage = catalogIndexPage;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		trimText(text);
		if (localName.equals("horizontalIndexImage")) {
			catalogIndexPage.setHorizontalIndexImageContainer(ImageContainer
					.getImageWithPath(CatalogParserUtils
							.processPathInCatalog(text.toString(),
									catalogIndexPage.getCatalog())));
		} else if (localName.equals("verticalIndexImage")) {
			catalogIndexPage.setVerticalIndexImageContainer(ImageContainer
					.getImageWithPath(CatalogParserUtils
							.processPathInCatalog(text.toString(),
									catalogIndexPage.getCatalog())));
		} else if (localName.equals("title")) {
			catalogIndexPage.setTitle(text.toString());
		} else if (localName.equals("description")) {
			catalogIndexPage.setPageDescription(text.toString());
		} else if (localName.equals("numPage")) {
			// parseInt runs on the trimmed text, so " 3 " gives 3, while an empty or non-numeric
			// value throws NumberFormatException.
			catalogIndexPage.setNumPage(Integer.parseInt(text.toString()));
		}
		// Reset after every end tag so the next element starts from an empty buffer.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

}
