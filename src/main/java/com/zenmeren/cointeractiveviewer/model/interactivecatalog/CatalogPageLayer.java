/*
 * Groups page items under a name with a hidden flag. getItems returns the live list, so callers
 * fill and reorder the layer through it.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;

import java.util.ArrayList;

/**
 * A named layer of a page holding its items in drawing order.
 */
public class CatalogPageLayer {

	private String name;
	private boolean hidden;
	/**
	 * Created empty and never replaced, so getItems never returns null.
	 */
	private ArrayList<BasePageItem> items = new ArrayList<BasePageItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public ArrayList<BasePageItem> getItems() {
		return items;
	}

}
