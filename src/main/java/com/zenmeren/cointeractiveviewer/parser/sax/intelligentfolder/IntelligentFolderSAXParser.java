/*
 * Parses an intelligent folder XML into a fresh INTELLIGENT_FOLDER catalog with the same library
 * and id as the given folder. A root delegate counts depth, hands each top-level catalog element
 * to a SAXLibraryCatalogDelegate built with that fresh folder, and turns each top-level
 * downloadableResource into an entry of a new list. Only after the whole parse succeeds does the
 * given folder receive that list and the fresh folder become what getIntelligentFolderNew returns.
 * Version reads go to a separate LibraryVersionSaxParser.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder;

import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.cointeractiveviewer.parser.sax.LibraryVersionSaxParser;
import com.zenmeren.cointeractiveviewer.parser.sax.library.SAXLibraryCatalogDelegate;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX parser of intelligent folder XML: a root with version, downloadableResource elements (path,
 * relativePath, size, checksum, as in catalog XML) and catalog elements read like those of the
 * library XML, folders included.
 */
public class IntelligentFolderSAXParser extends BaseSAXParserHandler implements IIntelligentFolderParser {

	/**
	 * Holds the folder from the last successful parse; it is null until then and left as it was
	 * when a parse fails.
	 */
	private LibraryCatalog intelligentFolderNew;

	@Override
	public String parseIntelligentFolderVersion(InputStream inputStream) throws Exception {
		return new LibraryVersionSaxParser().parseLibraryVersion(inputStream);
	}

	@Override
	public boolean parseIntelligentFolderDataWithIntelligentFolder(InputStream inputStream, LibraryCatalog intelligentFolder) {
		// Built apart from intelligentFolder so that a failed parse changes neither it nor the
		// last result.
		LibraryCatalog folder = new LibraryCatalog(intelligentFolder.getLibrary(), CatalogType.INTELLIGENT_FOLDER);
		folder.setCatalogId(intelligentFolder.getCatalogId());
		ArrayList<DownloadableResource> downloadableResources = new ArrayList<DownloadableResource>();
		try {
			parseWithRootDelegate(inputStream, new IntelligentFolderDelegate(this, folder, downloadableResources));
		} catch (Exception e) {
			// Any exception, from reading the stream or from malformed XML, is printed and
			// reported as false.
			e.printStackTrace();
			return false;
		}
		intelligentFolder.setDownloadableResources(downloadableResources);
		intelligentFolderNew = folder;
		return true;
	}

	@Override
	public LibraryCatalog getIntelligentFolderNew() {
		return intelligentFolderNew;
	}

	/**
	 * Takes the root's catalog and downloadableResource elements.
	 */
	private static class IntelligentFolderDelegate extends BaseSAXParserDelegate {

		private LibraryCatalog folder;
		private ArrayList<DownloadableResource> downloadableResources;
		private int depth;

		IntelligentFolderDelegate(BaseSAXParserHandler mainParser, LibraryCatalog folder, ArrayList<DownloadableResource> downloadableResources) {
			super(mainParser);
			this.folder = folder;
			this.downloadableResources = downloadableResources;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			depth++;
			// Depth 2 means a direct child of the root; deeper elements with these names are not
			// matched by this delegate.
			if (depth == 2 && localName.equals("catalog"))
				mainParser.pushServiceHandlerDelegate(new SAXLibraryCatalogDelegate(mainParser, folder.getLibrary(), folder));
			else if (depth == 2 && localName.equals("downloadableResource"))
				downloadableResources.add(CatalogParserUtils.processDownloadableResourceElement(atts));
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			depth--;
		}
	}
}
