/*
 * Builds a PageTouchAlphaImageItem from SAX end tags. A path element is resolved against the
 * catalog and stored as the item's single image container, and every other element is left to the
 * base delegate. setPageItem must be called first.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageTouchAlphaImageItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.SAXException;

public class PageTouchAlphaImageItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageTouchAlphaImageItem pageItem;

    public PageTouchAlphaImageItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageTouchAlphaImageItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A second path element replaces the first, so only the last image in the document is
        // kept.
        if (localName.equals("path")) {
            pageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else {
            super.endElement(uri, localName, qName);
        }

        // The buffer is cleared after both branches so text never carries into the next element.
        text.setLength(0);
    }

}
