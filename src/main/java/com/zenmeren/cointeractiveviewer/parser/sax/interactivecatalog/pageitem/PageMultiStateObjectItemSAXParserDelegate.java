/*
 * Reads a multi-state item. Inside each stateObject, stateName and active fill a new
 * PageMultiStateObject. The first item element in that state is handed to a delegate chosen from
 * its attributes, which is pushed onto the main parser so that the nested item's events go to it.
 * When the stateObject closes, the state is added with the nested delegate's item, but only if a
 * delegate was found. Outside any state, elements go to the base delegate.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.pageitem.PageMultiStateObject;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageMultiStateObjectItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.InteractiveCatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a MultiStateObjectItem. Each stateObject (stateName, active) holds one nested item element,
 * read by its own item delegate with all of an item's side effects. As in the DOM parser, a state
 * whose (first) item has an unknown type is left out.
 */
public class PageMultiStateObjectItemSAXParserDelegate extends BasicInteractiveCatalogSAXParserPageItemDelegate {

    protected PageMultiStateObjectItem pageItem;
    /** The stateObject being read, null outside one. */
    private PageMultiStateObject state;
    /**
     * Becomes true at the state's first item element, so any later item element in the same state
     * is ignored.
     */
    private boolean stateItemRead;
    /**
     * The delegate for the current state's item. It is null when the state has no item or the
     * item's type got no delegate, and in both cases the state is dropped when it closes.
     */
    private BasicInteractiveCatalogSAXParserPageItemDelegate stateItemDelegate;

    public PageMultiStateObjectItemSAXParserDelegate(BaseSAXParserHandler mainParser) {
        super(mainParser);
    }

    public void setPageItem(PageMultiStateObjectItem pageItem) {
        super.setBasePageItem(pageItem);
        this.pageItem = pageItem;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // The state == null check means a stateObject that starts while a state is already open
        // does not start a new state.
        if (state == null && localName.equals("stateObject")) {
            state = new PageMultiStateObject();
            stateItemRead = false;
            stateItemDelegate = null;
        }
        else if (state != null && localName.equals("item") && !stateItemRead) {
            stateItemRead = true;
            // The delegate is chosen from the item's attributes; a null result means the item's
            // events are not read at all.
            stateItemDelegate = InteractiveCatalogParserUtils.getDelegateForPageItem(atts, mainParser);
            if (stateItemDelegate != null) {
                // The page is set before the push, so the nested delegate already has it when its
                // first events arrive.
                stateItemDelegate.setCatalogPage(catalogPage);
                mainParser.pushServiceHandlerDelegate(stateItemDelegate);
            }
        }
        else if (state == null) {
            super.startElement(namespaceURI, localName, qName, atts);
        }
        text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Inside a state, ends are never passed to the base, so an element named like a base
        // element cannot change the outer item.
        if (state != null) {
            if (localName.equals("stateName")) {
                state.setStateName(text.toString());
            }
            else if (localName.equals("active")) {
                state.setDefault(CatalogParserUtils.parseBoolean(text.toString()));
            }
            else if (localName.equals("stateObject")) {
                // Adding only here, at the close, means every state in the list has its item set.
                // Example: a state whose item type gave no delegate is never added.
                if (stateItemDelegate != null) {
                    state.setPageItem(stateItemDelegate.getBasePageItem());
                    pageItem.getMultiStateObjects().add(state);
                }
                state = null;
            }
        }
        else {
            super.endElement(uri, localName, qName);
        }
        text.setLength(0);
    }
}
