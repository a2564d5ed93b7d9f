/*
 * Chooses the state by name rather than by index; stateName stays null until it is set.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Shows the state stateName of the multi-state item itemId.
 */
public class GoToStateAction extends BaseCatalogAction {

	private String stateName;

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}
}
