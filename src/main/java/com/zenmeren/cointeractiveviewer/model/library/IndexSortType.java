/*
 * Picks how Library.getIndexCatalogs orders a folder's catalogs. Search results ignore it.
 */
package com.zenmeren.cointeractiveviewer.model.library;

/**
 * Order of the catalogs in a library index. DOCUMENT_ORDER keeps the order of the library XML.
 */
public enum IndexSortType {
	DOCUMENT_ORDER, PUBLISH_DATE_NEWEST_FIRST, PUBLISH_DATE_OLDEST_FIRST
}
