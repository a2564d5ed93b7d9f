/*
 * Reads a panorama item: its image comes from the text of path, and its content width and height
 * come from the attributes of the contentWidth and contentHeight elements. That is why those two
 * are handled on start while path is handled on end. Every other element goes to the base
 * delegate.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaImageItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a PanoramaImageItem: the image path and the size of the scrolled content (attributes of
 * contentWidth and contentHeight).
 */
public class PagePanoramaImageItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PagePanoramaImageItem pageItem;

    public PagePanoramaImageItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PagePanoramaImageItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("contentWidth")) {
            // The size is read from the element's attributes, which exist only at start, so it is
            // not taken from the element's text.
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
            // The path is resolved against the catalog before it is wrapped, and a repeated path
            // replaces the earlier one.
            pageItem.setImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else {
            super.endElement(uri, localName, qName);
        }
        text.setLength(0);
    }
}
