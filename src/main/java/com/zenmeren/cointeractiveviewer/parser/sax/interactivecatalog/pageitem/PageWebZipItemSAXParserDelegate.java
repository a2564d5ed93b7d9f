/*
 * Builds a PageWebZipItem from SAX end tags. The zipPath element is resolved against the catalog,
 * stored as a File, and followed at once by the item's unzipIfNotExists call. Other elements go to
 * the base delegate, and setPageItem must run first.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.pageitem.PageWebZipItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import java.io.File;

import org.xml.sax.SAXException;

public class PageWebZipItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageWebZipItem pageItem;

    public PageWebZipItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageWebZipItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("zipPath")) {
            pageItem.setZipPath(new File(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
            // The call comes after setZipPath so the item already holds its path. It runs inside
            // the SAX callback, so any work it does delays the parse.
            pageItem.unzipIfNotExists();
        }
        else {
            super.endElement(uri, localName, qName);
        }

        text.setLength(0);
    }

}
