/*
 * Sets a BrowserItem's url from the url element's trimmed text and leaves every other element to
 * the common item reading in the base delegate.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.pageitem.PageBrowserItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;

import org.xml.sax.SAXException;

/**
 * Reads the url of a BrowserItem, kept as written.
 */
public class PageBrowserItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageBrowserItem pageItem;

    public PageBrowserItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageBrowserItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("url")) {
            // Unlike item paths, the url is not resolved against the catalog.
            pageItem.setUrl(text.toString());
        }
        else {
            super.endElement(uri, localName, qName);
        }
        // Reset again after the base call so the next leaf starts empty, whichever branch ran.
        text.setLength(0);
    }
}
