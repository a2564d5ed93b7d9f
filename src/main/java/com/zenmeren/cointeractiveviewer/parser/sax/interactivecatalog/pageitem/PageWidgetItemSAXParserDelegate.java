/*
 * Stores a widget item's widgetName text as it is and passes every other end to the base delegate.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.pageitem.PageWidgetItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;

import org.xml.sax.SAXException;

/**
 * Reads the widgetName of a WidgetItem (the renderer loads the widget class of that name).
 */
public class PageWidgetItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageWidgetItem pageItem;

    public PageWidgetItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageWidgetItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("widgetName")) {
            // The text is not trimmed or checked, so an empty element gives an empty name.
            pageItem.setWidgetName(text.toString());
        }
        else {
            super.endElement(uri, localName, qName);
        }
        text.setLength(0);
    }
}
