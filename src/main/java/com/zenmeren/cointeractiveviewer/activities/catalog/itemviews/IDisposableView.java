package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews;

/**
 * An item view that holds players, web content or bitmaps. The renderers free it when the page
 * changes (unless it is persistent) and when the catalog closes.
 */
public interface IDisposableView {

	/**
	 * Stops and releases what the view holds. Called on the UI thread.
	 */
	void freeResources();
}
