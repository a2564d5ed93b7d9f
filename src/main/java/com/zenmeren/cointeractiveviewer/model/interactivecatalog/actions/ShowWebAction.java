/*
 * Holds the address, a title and the openOutside flag as plain fields. openOutside starts false,
 * and nothing here checks the url.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Opens url in a browser.
 */
public class ShowWebAction extends BaseCatalogAction {

	private String url;
	private String title;
	private boolean openOutside;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isOpenOutside() {
		return openOutside;
	}

	public void setOpenOutside(boolean openOutside) {
		this.openOutside = openOutside;
	}
}
