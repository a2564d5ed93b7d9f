/*
 * The counterpart of the next-state action. stopInFirst defaults to true, so without a setting the
 * action halts at the first state.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Shows the previous state of the multi-state item itemId; with stopInFirst it stays on the first
 * state instead of wrapping.
 */
public class GoToPreviousStateAction extends BaseCatalogAction {

	private boolean stopInFirst = true;

	public boolean isStopInFirst() {
		return stopInFirst;
	}

	public void setStopInFirst(boolean stopInFirst) {
		this.stopInFirst = stopInFirst;
	}
}
