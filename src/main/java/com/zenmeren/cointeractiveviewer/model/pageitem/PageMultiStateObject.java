/*
 * Holds one state of a multi-state item: its name, a default flag that getDefaultMultiStateObject
 * reads, and the page item shown for that state. Nothing stops two states from sharing a name.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

/**
 * One named state of a multi-state item and the item it shows. Compared by identity, as views key
 * maps by it.
 */
public class PageMultiStateObject {

	private String stateName;
	private boolean defaultState;
	private BasePageItem pageItem;

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public boolean isDefault() {
		return defaultState;
	}

	public void setDefault(boolean defaultState) {
		this.defaultState = defaultState;
	}

	public BasePageItem getPageItem() {
		return pageItem;
	}

	public void setPageItem(BasePageItem pageItem) {
		this.pageItem = pageItem;
	}
}
