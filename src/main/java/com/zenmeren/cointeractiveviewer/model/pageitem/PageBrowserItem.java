/*
 * Holds a page item's web address and a flag for adapting its size. Both are plain fields with no
 * checks, so url may be null.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

/**
 * A web page shown inside the page; autoAdaptSize lets the page fit its own width.
 */
public class PageBrowserItem extends BasePageItem {

	private String url;
	private boolean autoAdaptSize;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAutoAdaptSize() {
		return autoAdaptSize;
	}

	public void setAutoAdaptSize(boolean autoAdaptSize) {
		this.autoAdaptSize = autoAdaptSize;
	}
}
