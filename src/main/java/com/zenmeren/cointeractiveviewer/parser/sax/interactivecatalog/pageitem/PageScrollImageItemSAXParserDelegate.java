/*
 * Builds a PageScrollImageItem during SAX parsing. contentWidth and contentHeight are read from
 * attributes at the start tag, while path and showBars come from the accumulated text at the end
 * tag. Any other element goes to the base delegate, and setPageItem must run before any callback.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageScrollImageItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageScrollImageItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageScrollImageItem pageItem;

    public PageScrollImageItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageScrollImageItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        // The sizes come from attributes, not text, so they are taken at the start tag and never
        // reach the base startElement.
        if (localName.equals("contentWidth")) {
            pageItem.setContentWidth(CatalogParserUtils.parseLayoutNumericValue(atts));
        }
        else if (localName.equals("contentHeight")) {
            pageItem.setContentHeight(CatalogParserUtils.parseLayoutNumericValue(atts));
        }
        else {
            super.startElement(namespaceURI, localName, qName, atts);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("path")) {
            pageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));

        }
        else if (localName.equals("showBars")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; an empty value,
            // "1" or "yes" all give false.
            pageItem.setShowBars(Boolean.parseBoolean(text.toString()));
        }
        else {
            super.endElement(uri, localName, qName);
        }

        // The buffer is reset after each end tag so the next element starts with empty text.
        text.setLength(0);
    }
}
