/*
 * Adds one flag to the base action. It defaults to true, so when a catalog says nothing the action
 * stops at the last state.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Shows the next state of the multi-state item itemId; with stopInLast it stays on the last state
 * instead of wrapping.
 */
public class GoToNextStateAction extends BaseCatalogAction {

	private boolean stopInLast = true;

	public boolean isStopInLast() {
		return stopInLast;
	}

	public void setStopInLast(boolean stopInLast) {
		this.stopInLast = stopInLast;
	}
}
