package com.zenmeren.cointeractiveviewer.parser;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import java.io.File;

/**
 * Reads a library XML (DOM or SAX). Both methods return null when the file cannot be read.
 */
public interface IInfoLibraryParser {

	/**
	 * The whole library, with libraryLoadInfo set and every relative path resolved with it.
	 */
	Library parseLibraryDataWithLibraryLoadInfo(File libraryFile, LibraryLoadInfo libraryLoadInfo);

	/**
	 * Only the text of the root's own version element.
	 */
	String parseLibraryVersionWithLibraryLoadInfo(File libraryFile, LibraryLoadInfo libraryLoadInfo);
}
