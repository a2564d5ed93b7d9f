/*
 * Checks CatalogHistoryManager as a browser-style history of page numbers: back and forward walk
 * the history, and pushing a page after going back drops the pages ahead.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogHistoryManagerTest {

	@Test
	public void goesBackAndForwardAndANewVisitDropsTheForwardPages() {
		CatalogHistoryManager history = new CatalogHistoryManager();
		assertTrue(history.isFirstPage());
		assertTrue(history.isLastPage());
		history.pushPage(0);
		history.pushPage(3);
		// This repeated push adds no entry: the first two back calls below return 3 and then 0,
		// not 3 twice.
		history.pushPage(3);
		history.pushPage(5);
		assertEquals(Integer.valueOf(3), history.getPreviousNumPageAndGoBack());
		assertFalse(history.isLastPage());
		assertEquals(Integer.valueOf(0), history.getPreviousNumPageAndGoBack());
		// At the first page, going back returns that same page again.
		assertEquals(Integer.valueOf(0), history.getPreviousNumPageAndGoBack());
		assertTrue(history.isFirstPage());
		assertEquals(Integer.valueOf(3), history.getNextNumPageAndGoNext());
		// Pushing 7 while at page 3 drops 5, leaving the history 0, 3, 7.
		history.pushPage(7);
		assertTrue(history.isLastPage());
		// At the last page, going next returns the current page, 7.
		assertEquals(Integer.valueOf(7), history.getNextNumPageAndGoNext());
		assertEquals(Integer.valueOf(3), history.getPreviousNumPageAndGoBack());
		assertEquals(Integer.valueOf(0), history.getPreviousNumPageAndGoBack());
	}
}
