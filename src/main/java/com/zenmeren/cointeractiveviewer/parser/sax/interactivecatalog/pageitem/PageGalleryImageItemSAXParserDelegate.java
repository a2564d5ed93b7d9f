/*
 * Collects a gallery item's images: each closing path element resolves its text against the
 * catalog and appends one ImageContainer to the item's list, and every other element goes to the
 * base delegate.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageGalleryImageItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.SAXException;

/**
 * Reads the images of a GalleryItem, one per path element, in document order.
 */
public class PageGalleryImageItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageGalleryImageItem pageItem;

    public PageGalleryImageItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageGalleryImageItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("path")) {
            // The container is appended, not set, so the list follows the order of the path
            // elements and a repeated path is kept twice.
            pageItem.getImageContainers().add(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else {
            super.endElement(uri, localName, qName);
        }
        // Clearing after each end keeps the text of one element from running into the text of the
        // next.
        text.setLength(0);
    }
}
