/*
 * Fills one CatalogPageLayer from the events between its start and end tags. name and hidden are
 * set from leaf text. For each item element, InteractiveCatalogParserUtils.getDelegateForPageItem
 * picks a delegate from the item's attributes, and that delegate is pushed onto the main parser so
 * the item's children go to it. setCatalogPageLayer must bind the layer and page before any events
 * arrive.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPageLayer;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXTextParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.BasicInteractiveCatalogSAXParserPageItemDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a horizontal, vertical or universal layer: name, hidden and its items, in document order.
 * Items of an unknown type are left out. Rebound with setCatalogPageLayer for each layer.
 */
public class SAXCatalogPageLayerDelegate extends BaseSAXTextParserDelegate {

	private CatalogPageLayer catalogPageLayer;
	private CatalogPage catalogPage;

	public SAXCatalogPageLayerDelegate(BaseSAXParserHandler mainParser) {
		super(mainParser);
	}

	public void setCatalogPageLayer(CatalogPageLayer catalogPageLayer, CatalogPage catalogPage) {
		this.catalogPageLayer = catalogPageLayer;
		this.catalogPage = catalogPage;
		// Drops text left over from the previous layer, since one instance serves several layers.
		text.setLength(0);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("item")) {
			BasicInteractiveCatalogSAXParserPageItemDelegate delegate = InteractiveCatalogParserUtils.getDelegateForPageItem(atts, mainParser);
			if (delegate != null) {
				delegate.setCatalogPage(catalogPage);
				// The item is added before its children are read, and the pushed delegate fills
				// the same object in place.
				catalogPageLayer.getItems().add(delegate.getBasePageItem());
				mainParser.pushServiceHandlerDelegate(delegate);
			}
		}
		// Clearing on every start means endElement sees only the text of the leaf just closed.
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = takeText();
		if (localName.equals("name")) {
			catalogPageLayer.setName(value);
		} else if (localName.equals("hidden")) {
			catalogPageLayer.setHidden(CatalogParserUtils.parseBoolean(value));
		}
	}
}
