/*
 * Builds a PageTouchImageSequenceItem from SAX end tags. Every path element adds one more
 * catalog-resolved image to the item's list, and loop sets a boolean flag. Other elements go to
 * the base delegate, and setPageItem must run before parsing.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageTouchImageSequenceItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.SAXException;

public class PageTouchImageSequenceItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageTouchImageSequenceItem pageItem;

    public PageTouchImageSequenceItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageTouchImageSequenceItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("path")) {
            // Each path appends instead of replacing, so the frame order follows document order
            // and duplicate paths appear twice. getImageContainers must return a non-null, mutable
            // list.
            pageItem.getImageContainers().add(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("loop")) {
            // Any text other than "true" in any case, including an empty element, gives false.
            pageItem.setLoop(Boolean.parseBoolean(text.toString()));
        }
        else {
            super.endElement(uri, localName, qName);
        }

        text.setLength(0);
    }

}
