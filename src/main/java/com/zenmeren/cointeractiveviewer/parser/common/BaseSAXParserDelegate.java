/*
 * Base of the per-element SAX delegates. Each delegate keeps the handler it was created for, and
 * uses it to push child delegates and to queue end-of-document work. Subclasses override only the
 * callbacks they need.
 */
package com.zenmeren.cointeractiveviewer.parser.common;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Receives the SAX events of one part of a document while it is on top of the handler's stack.
 * A delegate pushed while its parent handles the start of an element X gets everything inside X;
 * it sees neither the start nor the end of X (the end goes to the parent, after the pop). Every
 * method does nothing here, so a plain instance skips an element with all its content.
 */
public class BaseSAXParserDelegate {

	/**
	 * The handler that owns the delegate stack. Subclasses call pushServiceHandlerDelegate and
	 * runAtEndOfDocument on it.
	 */
	protected BaseSAXParserHandler mainParser;

	public BaseSAXParserDelegate(BaseSAXParserHandler mainParser) {
		this.mainParser = mainParser;
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

	public void characters(char[] ch, int start, int length) {
	}

	/**
	 * Replaces the buffered text of an element with its trimmed form. Delegates append every
	 * chunk of characters as it comes and trim when the element ends: a parser may split one text
	 * at an entity reference or at the end of its buffer, and chunks trimmed one by one would lose
	 * the spaces at the split (a title "Arts &amp; Crafts" would become "Arts&amp;Crafts").
	 */
	protected static void trimText(StringBuilder text) {
		String trimmed = text.toString().trim();
		// The builder is emptied and refilled rather than replaced, so callers keep appending to
		// the same instance. For example, "  Arts & Crafts \n" becomes "Arts & Crafts".
		text.setLength(0);
		text.append(trimmed);
	}

	/**
	 * Called once when the delegate leaves the stack: at the end of its element, or at the end of
	 * the document for the root delegate.
	 */
	public void beforePopDelegate() {
	}
}
