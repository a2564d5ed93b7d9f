package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

import com.zenmeren.cointeractiveviewer.model.io.Variable;

/**
 * Subtracts value from the number held by variable.
 */
public class SubstractValueAction extends BaseCatalogAction {

	private Variable variable;
	private String value;

	public Variable getVariable() {
		return variable;
	}

	public void setVariable(Variable variable) {
		this.variable = variable;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
