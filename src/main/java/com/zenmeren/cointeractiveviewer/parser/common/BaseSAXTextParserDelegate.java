/*
 * Gives subclasses one text buffer. Whitespace between elements also collects here and is removed
 * by the trim in takeText. An element whose endElement skips takeText leaves its text in the
 * buffer for the next element.
 */
package com.zenmeren.cointeractiveviewer.parser.common;

/**
 * A delegate that reads the text of elements: every chunk of characters is appended to text as
 * it comes, and endElement takes the element's value with takeText.
 */
public class BaseSAXTextParserDelegate extends BaseSAXParserDelegate {

	protected StringBuilder text = new StringBuilder();

	public BaseSAXTextParserDelegate(BaseSAXParserHandler mainParser) {
		super(mainParser);
	}

	/**
	 * The buffered text trimmed (see trimText); the buffer is emptied for the next element.
	 */
	protected String takeText() {
		trimText(text);
		String value = text.toString();
		text.setLength(0);
		return value;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
