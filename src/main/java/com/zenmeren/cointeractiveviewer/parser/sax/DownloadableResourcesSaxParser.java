/*
 * Copies an XML stream into a byte array and runs a namespace-aware SAX parse over it, with this
 * object as the content handler. Each downloadableResource element becomes a DownloadableResource
 * built from its attributes. The result list lives in a field that startDocument replaces, so an
 * instance holds the state of one parse at a time. Any failure while reading or parsing yields
 * null instead of a list.
 */
package com.zenmeren.cointeractiveviewer.parser.sax;

import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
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

public class DownloadableResourcesSaxParser extends BaseServiceHandler {

	private static final String NODE_DOWNLOADABLE_RESOURCE = "downloadableResource";

	private static final String ATTR_ABSOLUTE_PATH = "path";
	private static final String ATTR_RELATIVE_PATH = "relativePath";
	private static final String ATTR_SIZE = "size";
	private static final String ATTR_CHECKSUM = "checksum";
	/**
	 * The resource for the latest matched element; it is already in the list when its attributes
	 * are set.
	 */
	private DownloadableResource downloadableResource;
	private ArrayList<DownloadableResource> downloadableResources;

	/**
	 * Returns the resources in document order, or an empty list when no element matches. Returns
	 * null when reading, parser setup or parsing throws, including on a non-numeric size.
	 */
	public ArrayList<DownloadableResource> parseDownloadableResources(
			final InputStream is) {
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

			// The parser reads from the byte array returned for the stream, not from the stream
			// itself.
			byte[] response = IOUtils.getByteArray(is);

			xmlReader.parse(new InputSource(new ByteArrayInputStream(response)));
			return downloadableResources;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void startDocument() throws SAXException {
		downloadableResources = new ArrayList<DownloadableResource>();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Matching uses the local name, so a prefixed x:downloadableResource also counts;
		// attributes that are absent are set as null.
		if (localName.equals(NODE_DOWNLOADABLE_RESOURCE)) {
			downloadableResource = new DownloadableResource();
			downloadableResources.add(downloadableResource);
			downloadableResource.setRelativePath(atts.getValue(ATTR_RELATIVE_PATH));
			downloadableResource.setChecksum(atts.getValue(ATTR_CHECKSUM));
			downloadableResource.setAbsolutePath(atts.getValue(ATTR_ABSOLUTE_PATH));
			// Size is set only when present; a value such as "12kb" makes parseLong throw, which
			// ends the whole parse with null.
			if(atts.getValue(ATTR_SIZE)!=null){
			downloadableResource.setSize(Long.parseLong(atts.getValue(ATTR_SIZE)));
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
	}
}
