/*
 * Keeps the states in list order. The list starts empty and is filled through
 * getMultiStateObjects.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import java.util.ArrayList;

/**
 * An item that shows one of several states, each an item of its own.
 */
public class PageMultiStateObjectItem extends BasePageItem {

	private ArrayList<PageMultiStateObject> multiStateObjects = new ArrayList<PageMultiStateObject>();

	public ArrayList<PageMultiStateObject> getMultiStateObjects() {
		return multiStateObjects;
	}

	/**
	 * The first state marked default, or null.
	 */
	public PageMultiStateObject getDefaultMultiStateObject() {
		for (PageMultiStateObject object : multiStateObjects) {
			// With several defaults the earliest in the list wins. With none, the caller gets null
			// and must pick a state itself.
			if (object.isDefault())
				return object;
		}
		return null;
	}
}
