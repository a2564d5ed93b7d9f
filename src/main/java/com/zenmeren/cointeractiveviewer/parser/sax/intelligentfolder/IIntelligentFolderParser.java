package com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.io.InputStream;

/**
 * Reads the XML an intelligent folder's URL answers: its version, the files to download
 * (downloadableResource) and its catalogs.
 */
public interface IIntelligentFolderParser {

	/**
	 * The root's own version; null when there is none.
	 */
	String parseIntelligentFolderVersion(InputStream inputStream) throws Exception;

	/**
	 * Replaces the folder's downloadable resources with those of the XML and builds the new
	 * folder content (getIntelligentFolderNew). False when the XML cannot be read.
	 */
	boolean parseIntelligentFolderDataWithIntelligentFolder(InputStream inputStream, LibraryCatalog intelligentFolder);

	/**
	 * An INTELLIGENT_FOLDER of the same library whose children are the catalogs of the last
	 * parsed XML.
	 */
	LibraryCatalog getIntelligentFolderNew();
}
