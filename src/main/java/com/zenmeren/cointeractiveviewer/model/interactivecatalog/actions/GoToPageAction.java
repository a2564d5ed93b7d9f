/*
 * numPage is boxed, so it stays null when no page number is set.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Opens the page numPage (zero-based).
 */
public class GoToPageAction extends BaseCatalogAction {

	private Integer numPage;

	public Integer getNumPage() {
		return numPage;
	}

	public void setNumPage(Integer numPage) {
		this.numPage = numPage;
	}
}
