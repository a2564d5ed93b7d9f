/*
 * Fills a single BaseCatalogAction from the elements that close under it. Each end takes the
 * element's text and picks a setter by the element name and, for elements that belong to one
 * action type, by the action's runtime class. An element that does not fit the action's class is
 * dropped without an error. A variable element only queues its lookup with the main parser's
 * end-of-document hook, so setCatalogPage must be called before that element closes.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.action;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.AddEventToCalendarAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCompositionTileCodeAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseValueAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.CompositionTileChangeModeRotationAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToNextStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPageAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPreviousStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToStateAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ShowWebAction;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXTextParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fills one action (page auto-trigger or button action) with the same elements and defaults as
 * the DOM parser: the shared animation, trigger and delay elements, and the elements of its type;
 * also the calendar event's elements, an action type that only this parser knows.
 * The variable of a value action is looked up on the page at the end of the document, when every
 * page, catalog and library variable is known.
 */
public class BasicInteractiveCatalogSAXParserCatalogActionDelegate extends BaseSAXTextParserDelegate {

	/**
	 * The action is fixed when the delegate is built. It is the action returned by
	 * getBaseCatalogAction.
	 */
	private BaseCatalogAction baseCatalogAction;
	private boolean readsItemId;
	/**
	 * The page is used only by the deferred variable lookup. It is null until setCatalogPage is
	 * called.
	 */
	private CatalogPage catalogPage;

	/**
	 * @param readsItemId whether an itemId element is the action's itemId (items, videos, audios
	 *            and states); composition tile actions read it as their own item id.
	 */
	public BasicInteractiveCatalogSAXParserCatalogActionDelegate(BaseSAXParserHandler mainParser, BaseCatalogAction baseCatalogAction, boolean readsItemId) {
		super(mainParser);
		this.baseCatalogAction = baseCatalogAction;
		this.readsItemId = readsItemId;
	}

	public void setCatalogPage(CatalogPage catalogPage) {
		this.catalogPage = catalogPage;
	}

	public BaseCatalogAction getBaseCatalogAction() {
		return baseCatalogAction;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Attributes are ignored, and every value comes from the element's text, so only the
		// buffer is cleared here.
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = takeText();
		BaseCatalogAction action = baseCatalogAction;
		if (localName.equals("animationType")) {
			action.setAnimationType(CatalogParserUtils.parseAnimationType(value));
		} else if (localName.equals("animationDuration")) {
			Float animationDuration = CatalogParserUtils.parseFloat(value);
			// When parseFloat gives null, for example because the element is empty or not a
			// number, the duration falls back to 1.
			action.setAnimationDuration(animationDuration == null ? 1f : animationDuration);
		} else if (localName.equals("triggerKey")) {
			// Trigger keys build up, one per element, so several triggerKey elements give several
			// keys.
			action.getTriggerKeys().add(value);
		} else if (localName.equals("triggerSentence")) {
			// Voice sentences are stored in upper case: "open menu" is kept as "OPEN MENU".
			action.getTriggerVoiceSentences().add(value.toUpperCase());
		} else if (localName.equals("animationRepeat")) {
			action.setAnimationRepeat(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("animationAutostart")) {
			action.setAnimationAutoStart(CatalogParserUtils.parseFloat(value));
		} else if (localName.equals("autoTriggerDelay")) {
			action.setAutoTriggerDelay(CatalogParserUtils.parseFloat(value));
		} else if (localName.equals("itemId")) {
			// How itemId is used depends on the action. With readsItemId it becomes the action's
			// itemId. Otherwise it goes to the composition tile types as their tiles item id, and
			// any other action type drops it.
			Long itemId = CatalogParserUtils.parseLong(value);
			if (readsItemId)
				action.setItemId(itemId);
			else if (action instanceof BaseCompositionTileCodeAction)
				((BaseCompositionTileCodeAction) action).setCompositionTilesItemId(itemId);
			else if (action instanceof CompositionTileChangeModeRotationAction)
				((CompositionTileChangeModeRotationAction) action).setCompositionTilesItemId(itemId);
		} else if (localName.equals("tileCode")) {
			// A tileCode is kept only by BaseCompositionTileCodeAction; for other types it is
			// ignored.
			if (action instanceof BaseCompositionTileCodeAction)
				((BaseCompositionTileCodeAction) action).setTileCode(value);
		} else if (localName.equals("page") && action instanceof GoToPageAction) {
			((GoToPageAction) action).setNumPage(CatalogParserUtils.parseInteger(value));
		} else if (localName.equals("stateName") && action instanceof GoToStateAction) {
			((GoToStateAction) action).setStateName(value);
		} else if (localName.equals("stopInLast") && action instanceof GoToNextStateAction) {
			((GoToNextStateAction) action).setStopInLast(CatalogParserUtils.parseBoolean(value));
		} else if (localName.equals("stopInFirst") && action instanceof GoToPreviousStateAction) {
			((GoToPreviousStateAction) action).setStopInFirst(CatalogParserUtils.parseBoolean(value));
		} else if (action instanceof ShowWebAction) {
			// Once the action is a ShowWebAction, every element that is left stops in this branch,
			// including variable and value, so a ShowWebAction never gets a variable binding from
			// here. The same holds for AddEventToCalendarAction below.
			ShowWebAction showWebAction = (ShowWebAction) action;
			if (localName.equals("url"))
				showWebAction.setUrl(value);
			else if (localName.equals("title"))
				showWebAction.setTitle(value);
			else if (localName.equals("openOutside"))
				showWebAction.setOpenOutside(CatalogParserUtils.parseBoolean(value));
		} else if (action instanceof AddEventToCalendarAction) {
			// The calendar action's title uses the same element name as ShowWebAction's, and which
			// one is set depends only on the action's class.
			AddEventToCalendarAction addEventAction = (AddEventToCalendarAction) action;
			if (localName.equals("title"))
				addEventAction.setTitle(value);
			else if (localName.equals("eventAddress"))
				addEventAction.setEventAddress(value);
			else if (localName.equals("eventDescription"))
				addEventAction.setEventDescription(value);
			else if (localName.equals("startDate"))
				addEventAction.setStartDate(CatalogParserUtils.parseDate(value));
			else if (localName.equals("endDate"))
				addEventAction.setEndDate(CatalogParserUtils.parseDate(value));
		} else if (localName.equals("variable")) {
			// The variable is bound later because page, catalog and library variables may not all
			// have been read when this element ends.
			bindVariableAtEndOfDocument(value);
		} else if (localName.equals("value")) {
			// The value is kept as raw text and stored only when the action is a BaseValueAction.
			if (action instanceof BaseValueAction)
				((BaseValueAction) action).setValue(value);
		}
	}

	/**
	 * Captures the action and the page now, when the runnable is built. When the document ends,
	 * the variable is looked up by name on that page and set on a BaseValueAction; for any other
	 * action type the lookup result is thrown away.
	 */
	private void bindVariableAtEndOfDocument(final String variableName) {
		final BaseCatalogAction action = baseCatalogAction;
		final CatalogPage page = catalogPage;
		mainParser.runAtEndOfDocument(new Runnable() {
			@Override
			public void run() {
				Variable variable = page.getVariableWithName(variableName);
				if (action instanceof BaseValueAction)
					((BaseValueAction) action).setVariable(variable);
			}
		});
	}
}
