/*
 * Adds the AnimatedImageItem leaves to the common item reading. Each path element becomes one
 * ImageContainer appended to the frame list, and loop and step are parsed as boolean and float.
 * Any other element goes to the base endElement, which reads the shared item fields.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAnimatedImageItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.SAXException;

/**
 * Reads an AnimatedImageItem: its frames (path elements, in document order), loop and step (the
 * frame interval).
 */
public class PageAnimatedImageItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageAnimatedImageItem pageItem;

    public PageAnimatedImageItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageAnimatedImageItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("path")) {
            // Paths are resolved against the catalog set by setCatalogPage, so the frames need
            // that call first; two path elements give two frames in document order.
            pageItem.getImageContainers().add(ImageContainer.getImageWithPath(CatalogParserUtils.processPathInCatalog(text.toString(), interactiveCatalog)));
        }
        else if (localName.equals("loop")) {
            pageItem.setLoop(CatalogParserUtils.parseBoolean(text.toString()));
        }
        else if (localName.equals("step")) {
            pageItem.setStep(CatalogParserUtils.parseFloat(text.toString()));
        }
        else {
            super.endElement(uri, localName, qName);
        }
        text.setLength(0);
    }
}
