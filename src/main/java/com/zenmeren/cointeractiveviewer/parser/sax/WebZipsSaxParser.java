/*
 * Collects the text of every webZipPath element of an XML stream into a list of strings, in
 * document order. It uses a namespace-aware SAX parse over a byte-array copy of the stream.
 * startElement opens a text capture, characters adds to it while the flag is set, and endElement
 * stores the value and closes the capture. A failure anywhere in reading or parsing makes the
 * method return null.
 */
package com.zenmeren.cointeractiveviewer.parser.sax;

import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.webservice.BaseServiceHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WebZipsSaxParser extends BaseServiceHandler {

	private static final String NODE_WEB_ZIP_PATH = "webZipPath";
	/**
	 * True only between the start and end tags of a webZipPath element.
	 */
	private boolean readWebZipPath;
	private ArrayList<String> webZipPaths;
	private String webZipPath;

	public ArrayList<String> parseDownloadableResources(final InputStream is) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);

		try {
			SAXParser saxParser = factory.newSAXParser();

			XMLReader xmlReader = saxParser.getXMLReader();
			// Do not resolve external entities; ignored where the reader does not support it
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			xmlReader.setContentHandler(this);

			byte[] response = IOUtils.getByteArray(is);

			xmlReader.parse(new InputSource(new ByteArrayInputStream(response)));
			return webZipPaths;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void startDocument() throws SAXException {
		webZipPaths = new ArrayList<String>();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals(NODE_WEB_ZIP_PATH)) {
			readWebZipPath = true;
			// The value starts empty for each element and is never trimmed, so " a.zip " inside
			// the element is stored as " a.zip ".
			webZipPath = "";
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (readWebZipPath) {
			// The text may come in several chunks, which are joined.
			webZipPath += new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals(NODE_WEB_ZIP_PATH)) {
			// An empty element still adds an entry, the empty string.
			webZipPaths.add(webZipPath);
			readWebZipPath = false;
		}
	}
}
