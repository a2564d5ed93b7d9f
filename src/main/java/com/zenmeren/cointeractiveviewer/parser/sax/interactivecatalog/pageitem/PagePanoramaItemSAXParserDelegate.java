/*
 * Builds a PagePanoramaItem from SAX end-element events. Each of the six face path elements (top,
 * front, left, right, back, bottom) is resolved against the catalog and wrapped in an
 * ImageContainer. startImage is parsed into the item's start-image value, and any other element
 * goes to the base page-item delegate. setPageItem must be called before parsing, because
 * endElement writes straight to the item. The same call hands the item to the base class, so
 * shared fields land on the same object.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.SAXException;

public class PagePanoramaItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    /**
     * Typed view of the object passed to setBasePageItem. It stays null until setPageItem runs, so
     * an end tag before that call would throw a NullPointerException.
     */
    protected PagePanoramaItem pageItem;

    public PagePanoramaItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PagePanoramaItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // All six face branches follow one pattern, so a face element that appears twice keeps
        // only its last path.
        if (localName.equals("topPath")) {
            pageItem.setTopImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("frontPath")) {
            pageItem.setFrontImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("leftPath")) {
            pageItem.setLeftImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("rightPath")) {
            pageItem.setRightImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("backPath")) {
            pageItem.setBackImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("bottomPath")) {
            pageItem.setBottomImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("startImage")) {
            pageItem.setStartImage(CatalogParserUtils.parsePanoramaStartImageValue(text.toString()));
        }
        else {
            super.endElement(uri, localName, qName);
        }

        // The buffer is cleared for matched and delegated elements alike, so text from one element
        // never carries into the next element's value.
        text.setLength(0);
    }
}
