/*
 * Separate methods keep where the choice came from, index or search, though both pass the same
 * page type.
 */
package com.zenmeren.cointeractiveviewer.menu.listeners;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;

/**
 * Receives the page chosen in the index menu or in the text search results.
 */
public interface IPageChangeListener {
	public void onPageChangedFromIndex(CatalogIndexPage page);
	public void onPageChangedFromSearch(CatalogIndexPage page);
}
