/*
 * hide starts false, so an action without the flag shows its item.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Hides (hide true) or shows the item itemId, with the action's animation.
 */
public class ShowHideAction extends BaseCatalogAction {

	private boolean hide;

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}
}
