/*
 * Turns the path element of a CameraAlphaImageItem into its single ImageContainer, resolved
 * against the catalog, and leaves all other elements to the common item reading.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCameraAlphaImageItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.SAXException;

/**
 * Reads the image path of a CameraAlphaImageItem (an image shown over the camera view).
 */
public class PageCameraAlphaImageItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageCameraAlphaImageItem pageItem;

    public PageCameraAlphaImageItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageCameraAlphaImageItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("path")) {
            // A second path element replaces the first, since only one container is kept.
            pageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else {
            super.endElement(uri, localName, qName);
        }
        // Cleared after the base call as well, so text from this leaf never reaches the next one.
        text.setLength(0);
    }
}
