/*
 * pages holds the visited page numbers in order, and cursor indexes the one shown, or is -1 before
 * any push. Going back and forward only moves the cursor; a new push drops every entry ahead of
 * it.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import java.util.ArrayList;

/**
 * Browser-like history of the visited page numbers, with a cursor on the page shown now. Used on
 * the UI thread only.
 */
public class CatalogHistoryManager {

	private ArrayList<Integer> pages = new ArrayList<Integer>();
	private int cursor = -1;

	public CatalogHistoryManager() {
	}

	/**
	 * Drops the pages after the cursor and appends this one. A push of the page already under the
	 * cursor is ignored, so a re-render (rotation, reload) does not add it twice.
	 */
	public void pushPage(Integer pageNumber) {
		if (pageNumber == null || (cursor >= 0 && pageNumber.equals(pages.get(cursor))))
			return;
		// With pages 3, 7, 9 and the cursor on 7, pushing 5 drops 9 and gives 3, 7, 5 with the
		// cursor on 5.
		while (pages.size() > cursor + 1) {
			pages.remove(pages.size() - 1);
		}
		pages.add(pageNumber);
		cursor = pages.size() - 1;
	}

	public boolean isFirstPage() {
		// True with one entry or none.
		return cursor <= 0;
	}

	public boolean isLastPage() {
		return cursor >= pages.size() - 1;
	}

	/**
	 * Moves back one entry. At the first entry it stays and returns the current page; never null
	 * (-1 while the history is empty).
	 */
	public Integer getPreviousNumPageAndGoBack() {
		if (cursor > 0)
			cursor--;
		return cursor >= 0 ? pages.get(cursor) : -1;
	}

	/**
	 * Moves forward one entry. At the last entry it stays and returns the current page; never null
	 * (-1 while the history is empty).
	 */
	public Integer getNextNumPageAndGoNext() {
		if (cursor < pages.size() - 1)
			cursor++;
		return cursor >= 0 ? pages.get(cursor) : -1;
	}
}
