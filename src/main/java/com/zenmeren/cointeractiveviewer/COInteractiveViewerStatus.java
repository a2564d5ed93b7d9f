/*
 * Screens write one of two states through the setOn methods, and readers fetch them field by
 * field. Every method holds the object lock, so each setter replaces all four fields as one step.
 * A reader calling several getters can still see two different states between its calls.
 */
package com.zenmeren.cointeractiveviewer;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

/**
 * What the viewer shows now: the library menu of a library, or a page of a catalog. The sync server
 * reports it; screens set it from the UI thread and the server reads it from its own threads.
 */
public class COInteractiveViewerStatus {

	public static final String SCREEN_LIBRARY_MENU = "LIBRARY_MENU";
	public static final String SCREEN_CATALOG_VIEWER = "CATALOG_VIEWER";

	private String screen;
	private String libraryId;
	private String catalogId;
	private Integer pageNumber;

	public synchronized void setOnLibraryMenu(Library library) {
		this.screen = SCREEN_LIBRARY_MENU;
		this.libraryId = library != null ? library.getLibraryId() : null;
		// Cleared so that a reader never pairs the menu screen with the catalog and page of an
		// earlier screen.
		this.catalogId = null;
		this.pageNumber = null;
	}

	public synchronized void setOnCatalogViewer(CatalogPage catalogPage) {
		LibraryCatalog libraryCatalog = catalogPage.getCatalog().getLibraryCatalog();
		this.screen = SCREEN_CATALOG_VIEWER;
		this.libraryId = libraryCatalog.getLibrary().getLibraryId();
		this.catalogId = libraryCatalog.getCatalogId();
		this.pageNumber = catalogPage.getPageNumber();
	}

	/**
	 * SCREEN_LIBRARY_MENU, SCREEN_CATALOG_VIEWER, or null before any screen has set it.
	 */
	public synchronized String getScreen() {
		return screen;
	}

	public synchronized String getLibraryId() {
		return libraryId;
	}

	public synchronized String getCatalogId() {
		return catalogId;
	}

	public synchronized Integer getPageNumber() {
		return pageNumber;
	}
}
