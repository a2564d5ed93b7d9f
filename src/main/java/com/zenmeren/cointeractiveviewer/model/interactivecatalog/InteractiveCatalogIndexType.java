/*
 * InteractiveCatalog starts with INDEX_PAGES and keeps it when given null.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * The catalog's index: one of its own pages (CATALOG_PAGE, see InteractiveCatalog.getIndexPageNumber),
 * or the list of index pages shown by the viewer menu and slider (INDEX_PAGES).
 */
public enum InteractiveCatalogIndexType {
	CATALOG_PAGE,
	INDEX_PAGES
}
