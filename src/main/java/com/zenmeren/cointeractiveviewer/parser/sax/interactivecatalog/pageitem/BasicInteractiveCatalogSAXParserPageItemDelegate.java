/*
 * Reads the part of an item element that every item type shares, and finishes the item when its
 * delegate is popped. startElement handles the layout elements from their attributes and pushes
 * child delegates for conditionalProperty and action. endElement handles the text leaves, and
 * characters keeps text trimmed across chunks. Subclasses override endElement for their own
 * leaves: they read text first, then fall back to this one. beforePopDelegate attaches the
 * collected touch actions, copies auto-started ones to the page's OPEN_PAGE list and registers the
 * item by id, so it must run after all the children have been read.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.io.ConditionalProperty;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageButtonItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageButtonItem;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.InteractiveCatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.SAXConditionalPropertyDelegate;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.action.BasicInteractiveCatalogSAXParserCatalogActionDelegate;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the elements every item has: layout (left, top, right, bottom, width, height), itemId,
 * itemName, logicalName, hidden, deviceLanguage and conditionalProperty. Buttons and image buttons
 * also get their action elements as touch actions; other items skip them, as the DOM parser does.
 * When popped it does what the DOM parser does after an item: actions with animationAutostart
 * also run on page open, and an item with an itemId is registered in the catalog. Used on its own
 * for items without fields of their own (ButtonItem, AdMobBannerItem).
 */
public class BasicInteractiveCatalogSAXParserPageItemDelegate extends BaseSAXParserDelegate {

	protected StringBuilder text;
	/**
	 * Holds the untrimmed chunks of the current text, because trimming each chunk on its own would
	 * drop the spaces between chunks.
	 */
	private StringBuilder rawText = new StringBuilder();
	protected InteractiveCatalog interactiveCatalog;
	protected CatalogPage catalogPage;
	private BasePageItem basePageItem;
	/**
	 * Null until the first action on a button; it stays null for items without actions, so nothing
	 * is put under EVENT_TOUCH.
	 */
	private ArrayList<BaseCatalogAction> touchActions;

	public BasicInteractiveCatalogSAXParserPageItemDelegate(BaseSAXParserHandler mainParser) {
		super(mainParser);
		text = new StringBuilder();
	}

	public void setBasePageItem(BasePageItem basePageItem) {
		this.basePageItem = basePageItem;
	}

	public BasePageItem getBasePageItem() {
		return basePageItem;
	}

	/**
	 * Must be called before the delegate is pushed: paths are resolved against the page's catalog.
	 */
	public void setCatalogPage(CatalogPage catalogPage) {
		this.catalogPage = catalogPage;
		this.interactiveCatalog = catalogPage.getCatalog();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("left")) {
			// Layout values come from the element's attributes, not from its text.
			basePageItem.setLeft(CatalogParserUtils.parseLayoutNumericValue(atts));
		} else if (localName.equals("top")) {
			basePageItem.setTop(CatalogParserUtils.parseLayoutNumericValue(atts));
		} else if (localName.equals("right")) {
			basePageItem.setRight(CatalogParserUtils.parseLayoutNumericValue(atts));
		} else if (localName.equals("bottom")) {
			basePageItem.setBottom(CatalogParserUtils.parseLayoutNumericValue(atts));
		} else if (localName.equals("width")) {
			basePageItem.setWidth(CatalogParserUtils.parseLayoutNumericValue(atts));
		} else if (localName.equals("height")) {
			basePageItem.setHeight(CatalogParserUtils.parseLayoutNumericValue(atts));
		} else if (localName.equals("conditionalProperty")) {
			ConditionalProperty conditionalProperty = new ConditionalProperty();
			basePageItem.getConditionalProperties().add(conditionalProperty);
			// The property is added to the item first, then filled by the pushed delegate until
			// the conditionalProperty element ends.
			mainParser.pushServiceHandlerDelegate(new SAXConditionalPropertyDelegate(mainParser, conditionalProperty));
		} else if (localName.equals("action")) {
			if (basePageItem instanceof PageButtonItem || basePageItem instanceof PageImageButtonItem) {
				BasicInteractiveCatalogSAXParserCatalogActionDelegate delegate = InteractiveCatalogParserUtils.getDelegateForCatalogAction(atts, mainParser);
				if (delegate != null) {
					delegate.setCatalogPage(catalogPage);
					if (touchActions == null)
						touchActions = new ArrayList<BaseCatalogAction>();
					touchActions.add(delegate.getBaseCatalogAction());
					// The action is listed in document order before its fields are read, and the
					// pushed delegate fills the same object.
					mainParser.pushServiceHandlerDelegate(delegate);
				}
			} else {
				// The action's subtree goes to a plain delegate, so its children are not read as
				// this item's own itemId, hidden and similar elements.
				mainParser.pushServiceHandlerDelegate(new BaseSAXParserDelegate(mainParser));
			}
		}
		// Cleared on every start so a container's text does not run into the text of its first
		// child.
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("itemId")) {
			basePageItem.setItemId(CatalogParserUtils.parseLong(text.toString()));
		} else if (localName.equals("itemName")) {
			basePageItem.setItemName(text.toString());
		} else if (localName.equals("logicalName")) {
			basePageItem.setLogicalName(text.toString());
		} else if (localName.equals("hidden")) {
			basePageItem.setHidden(CatalogParserUtils.parseBoolean(text.toString()));
		} else if (localName.equals("deviceLanguage")) {
			basePageItem.getLanguages().add(text.toString());
		}
		// Cleared on every end so the text of a closed leaf does not carry over into its parent or
		// the next sibling.
		text.setLength(0);
	}

	/**
	 * Keeps text trimmed, since subclasses read it before calling endElement here. The chunks
	 * are kept untrimmed in rawText (see trimText), which restarts whenever text was emptied.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// Example: the chunks '  foo' and ' bar ' give rawText '  foo bar ' and text 'foo bar'. A
		// chunk of only spaces leaves text empty, so the next chunk starts rawText again.
		if (text.length() == 0)
			rawText.setLength(0);
		rawText.append(ch, start, length);
		text.setLength(0);
		text.append(rawText.toString().trim());
	}

	@Override
	public void beforePopDelegate() {
		super.beforePopDelegate();
		if (touchActions != null) {
			basePageItem.getActionsForEvent().put(ActionEventType.EVENT_TOUCH, touchActions);
			for (BaseCatalogAction catalogAction : touchActions) {
				// The same action object then sits in both the item's touch list and the page's
				// OPEN_PAGE list.
				if (catalogAction.getAnimationAutoStart() != null)
					addOpenPageAction(catalogAction);
			}
		}
		// Only items with an itemId can be found through the catalog's pageItemsHash.
		if (basePageItem.getItemId() != null)
			interactiveCatalog.getPageItemsHash().put(basePageItem.getItemId(), basePageItem);
	}

	/**
	 * Appends the action to the page's OPEN_PAGE actions.
	 */
	protected void addOpenPageAction(BaseCatalogAction catalogAction) {
		// The list is created on the page's first such action, then shared by all later items and
		// by subclasses.
		ArrayList<BaseCatalogAction> openPageCatalogActions = catalogPage.getActionsForEvent().get(ActionEventType.OPEN_PAGE);
		if (openPageCatalogActions == null) {
			openPageCatalogActions = new ArrayList<BaseCatalogAction>();
			catalogPage.getActionsForEvent().put(ActionEventType.OPEN_PAGE, openPageCatalogActions);
		}
		openPageCatalogActions.add(catalogAction);
	}
}
