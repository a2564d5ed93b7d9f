/*
 * Fills one dynamic text field item from SAX events, with the text of each element gathered in the
 * shared text buffer. While a textStyle element is open, its child elements fill a TextStyle and
 * are never passed on to the base delegate. A variable element does not set anything right away:
 * it queues a lookup with the main parser that runs once the document has ended. All other
 * elements go to the base delegate. setPageItem must be called before any events arrive, because
 * both handlers read pageItem.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.TextStyle;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageDynamicTextFieldItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a DynamicTextFieldItem: the variable it shows (looked up on the page at the end of the
 * document, when every variable is known) and its textStyle. The XML colour is hex without '#'
 * and is stored with it ("FF0000" gives "#FF0000"), as in the DOM parser.
 */
public class PageDynamicTextFieldItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    /**
     * The item being filled. setPageItem sets it and also hands it to the base delegate, so both
     * work on the same object.
     */
    protected PageDynamicTextFieldItem pageItem;
    /** The textStyle being read, null outside one. */
    private TextStyle textStyle;

    public PageDynamicTextFieldItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageDynamicTextFieldItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("textStyle")) {
            textStyle = new TextStyle();
            // Only the first textStyle is attached to the item. A later one is still read into a
            // fresh TextStyle, but that object is dropped when the element closes, so its values
            // never reach the item.
            if (pageItem.getTextStyle() == null)
                pageItem.setTextStyle(textStyle);
        }
        else if (textStyle == null) {
            // Starts inside an open textStyle are not forwarded, so the base never sees a child of
            // textStyle, even one that has the same name as an element it reads.
            super.startElement(namespaceURI, localName, qName, atts);
        }
        // Clearing the buffer on every start means an element's value holds only the text after
        // its own start tag.
        text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = text.toString();
        // While a textStyle is open, every end is handled here and none reaches the base. Closing
        // textStyle sets the field back to null, so elements after it go to the base again.
        if (textStyle != null) {
            if (localName.equals("textStyle"))
                textStyle = null;
            else if (localName.equals("fontName"))
                textStyle.setFontName(value);
            else if (localName.equals("textSize"))
                textStyle.setTextSize(CatalogParserUtils.parseInteger(value));
            else if (localName.equals("textColor"))
                textStyle.setTextColor("#" + value);
            else if (localName.equals("textVariant"))
                textStyle.setTextVariant(CatalogParserUtils.processTextVariant(value));
            else if (localName.equals("textAlignment"))
                textStyle.setTextAlignment(CatalogParserUtils.processTextAlignment(value));
        }
        else if (localName.equals("variable")) {
            // The name, page and item are copied into final locals now. The runnable therefore
            // uses these values even if the fields change before the document ends.
            final String variableName = value;
            final CatalogPage page = catalogPage;
            final PageDynamicTextFieldItem item = pageItem;
            mainParser.runAtEndOfDocument(new Runnable() {
                @Override
                public void run() {
                    item.setVariable(page.getVariableWithName(variableName));
                }
            });
        }
        else {
            super.endElement(uri, localName, qName);
        }
        text.setLength(0);
    }
}
