/*
 * Streams a library or intelligent folder XML with SAX to pull out one value: the callbacks track
 * nesting depth, collect the text of a version element that is a direct child of the root, then
 * throw VersionFoundException to stop early. The parse method tells that stop apart from a real
 * error by whether the version was set.
 */
package com.zenmeren.cointeractiveviewer.parser.sax;

import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.commons.webservice.BaseServiceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads only the version of a library (or intelligent folder) XML: the text of the root's own
 * version element, not the version of a catalog inside it. Parsing stops as soon as it is read.
 */
public class LibraryVersionSaxParser extends BaseServiceHandler {

	/** Thrown to stop the parse once the version is known. */
	private static class VersionFoundException extends SAXException {
	}

	/**
	 * Is 1 inside the root and 2 for its direct children, so a version inside a nested catalog
	 * sits at 3 or deeper and is ignored.
	 */
	private int depth;
	private boolean readingVersion;
	private StringBuilder text = new StringBuilder();
	private String version;

	/**
	 * Null when the root has no version element.
	 */
	public String parseLibraryVersion(File libraryFile) throws Exception {
		InputStream inputStream = new FileInputStream(libraryFile);
		try {
			return parseLibraryVersion(inputStream);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Same as parseLibraryVersion(File); the stream is not closed.
	 */
	public String parseLibraryVersion(InputStream inputStream) throws Exception {
		// Reset on every call so one instance can parse several streams; text is cleared each time
		// a version element opens.
		depth = 0;
		readingVersion = false;
		version = null;
		try {
			BaseSAXParserHandler.createXMLReader(this).parse(new InputSource(inputStream));
		} catch (SAXException e) {
			// A parser may wrap the exception that stops it once the version is read
			if (version == null)
				throw e;
		}
		return version;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		depth++;
		if (depth == 2 && localName.equals("version")) {
			readingVersion = true;
			text.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (readingVersion)
			text.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Only the close at depth 2 ends the parse; elements nested inside the version close at
		// depth 3 and just decrement.
		if (readingVersion && depth == 2) {
			version = text.toString().trim();
			throw new VersionFoundException();
		}
		depth--;
	}
}
