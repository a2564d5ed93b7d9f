/*
 * Sets an image button's normal and selected images from the normalPath and selectedPath elements,
 * each resolved against the catalog into an ImageContainer; every other end, actions included,
 * goes to the base delegate.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageButtonItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.SAXException;

/**
 * Reads the normal and selected images of an ImageButtonItem; its actions are read by the base.
 */
public class PageImageButtonItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageImageButtonItem pageItem;

    public PageImageButtonItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageImageButtonItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("normalPath")) {
            // A second normalPath replaces the first, so the last one in the document wins;
            // selectedPath works the same way.
            pageItem.setImageNormalContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("selectedPath")) {
            pageItem.setImageSelectedContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else {
            super.endElement(uri, localName, qName);
        }
        // The buffer is cleared after each end so the next element's text starts empty.
        text.setLength(0);
    }
}
