package com.zenmeren.cointeractiveviewer.model.libraries;

import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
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

	private File librariesFile;
	private ArrayList<LibraryLoadInfo> librariesLoadInfo = new ArrayList<LibraryLoadInfo>();

	public LibrariesInfo(File librariesFile) {
		this.librariesFile = librariesFile;
		if (librariesFile != null && librariesFile.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				NodeList libraries = factory.newDocumentBuilder().parse(librariesFile).getDocumentElement().getElementsByTagName("library");
				for (int i = 0; i < libraries.getLength(); i++) {
					Element library = (Element) libraries.item(i);
					LibraryLoadInfo libraryLoadInfo = new LibraryLoadInfo(LibraryLoadInfoType.valueOf(library.getAttribute("type")), library.getAttribute("libraryId"), attribute(library, "remotePath"));
					libraryLoadInfo.setCdsBaseUrl(attribute(library, "cdsBaseUrl"));
					libraryLoadInfo.setCdsStrict(Boolean.parseBoolean(library.getAttribute("cdsStrict")));
					libraryLoadInfo.setCdsUsesDefaultUsername(Boolean.parseBoolean(library.getAttribute("cdsUsesDefaultUsername")));
					librariesLoadInfo.add(libraryLoadInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				librariesLoadInfo.clear();
			}
		}
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public ArrayList<LibraryLoadInfo> getLibrariesLoadInfo() {
		return librariesLoadInfo;
	}

	/**
	 * Adds a library, or replaces the one with the same id, and saves the list.
	 */
	public boolean addLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
		removeWithId(libraryLoadInfo.getLibraryId());
		librariesLoadInfo.add(libraryLoadInfo);
		return save();
	}

	public boolean removeLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
		removeWithId(libraryLoadInfo.getLibraryId());
		return save();
	}

	private void removeWithId(String libraryId) {
		for (int i = librariesLoadInfo.size() - 1; i >= 0; i--) {
			String id = librariesLoadInfo.get(i).getLibraryId();
			if (id == null ? libraryId == null : id.equals(libraryId)) {
				librariesLoadInfo.remove(i);
			}
		}
	}

	/**
	 * Writes a temporary file and renames it over the list, so that a failed write keeps the old
	 * list.
	 */
	private boolean save() {
		if (librariesFile == null) {
			return false;
		}
		File tmpFile = new File(librariesFile.getAbsolutePath() + ".tmp");
		try {
			librariesFile.getParentFile().mkdirs();
			Writer writer = new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8");
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<libraries>\n");
			for (LibraryLoadInfo info : librariesLoadInfo) {
				writer.write(String.format("\t<library type=\"%s\" libraryId=\"%s\"%s%s cdsStrict=\"%s\" cdsUsesDefaultUsername=\"%s\"/>\n", info.getType().name(), escape(info.getLibraryId()),
						xmlAttribute("remotePath", info.getRemotePath()), xmlAttribute("cdsBaseUrl", info.getCdsBaseUrl()), info.isCdsStrict(), info.isCdsUsesDefaultUsername()));
			}
			writer.write("</libraries>\n");
			writer.close();
			return tmpFile.renameTo(librariesFile);
		} catch (Exception e) {
			e.printStackTrace();
			tmpFile.delete();
			return false;
		}
	}

	private static String xmlAttribute(String name, String value) {
		return value == null ? "" : String.format(" %s=\"%s\"", name, escape(value));
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
