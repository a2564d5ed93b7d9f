/*
 * Reads the saved library list into LibraryLoadInfo objects, in file order, when the object is
 * constructed. getLibrariesLoadInfo then returns that list. The list is empty when the file is
 * null or absent, or when any entry fails to parse.
 */
package com.zenmeren.cointeractiveviewer.model.libraries;

import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The libraries the user keeps in the multi-library mode, stored in a file:
 * {@code <libraries><library type="REMOTE|CDS|FILE_SHARING|LOCAL_CDS" libraryId="…" remotePath="…"
 * cdsBaseUrl="…" cdsStrict="true|false" cdsUsesDefaultUsername="true|false"/>…</libraries>}.
 * A missing or unreadable file means no library.
 */
public class LibrariesInfo {

	private ArrayList<LibraryLoadInfo> librariesLoadInfo = new ArrayList<LibraryLoadInfo>();

	public LibrariesInfo(File librariesFile) {
		if (librariesFile != null && librariesFile.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				NodeList libraries = factory.newDocumentBuilder().parse(librariesFile).getDocumentElement().getElementsByTagName("library");
				for (int i = 0; i < libraries.getLength(); i++) {
					Element library = (Element) libraries.item(i);
					// The type attribute must exactly match a LibraryLoadInfoType constant name;
					// otherwise valueOf throws and the catch empties the list. A missing libraryId
					// arrives as "", while remotePath goes through attribute and stays null.
					LibraryLoadInfo libraryLoadInfo = new LibraryLoadInfo(LibraryLoadInfoType.valueOf(library.getAttribute("type")), library.getAttribute("libraryId"), attribute(library, "remotePath"));
					libraryLoadInfo.setCdsBaseUrl(attribute(library, "cdsBaseUrl"));
					// parseBoolean returns true only for "true" in any case, so a missing
					// attribute ("") gives false.
					libraryLoadInfo.setCdsStrict(Boolean.parseBoolean(library.getAttribute("cdsStrict")));
					libraryLoadInfo.setCdsUsesDefaultUsername(Boolean.parseBoolean(library.getAttribute("cdsUsesDefaultUsername")));
					librariesLoadInfo.add(libraryLoadInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing drops the entries read before the failure, so a partly bad file yields
				// no library rather than some of them.
				librariesLoadInfo.clear();
			}
		}
	}

	/**
	 * Separates absent from empty: an absent attribute gives null, one present but empty gives "".
	 */
	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<LibraryLoadInfo> getLibrariesLoadInfo() {
		return librariesLoadInfo;
	}
}
