package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

import com.zenmeren.cointeractiveviewer.model.io.Variable;

/**
 * Sets variable to value.
 */
public class SetValueAction extends BaseCatalogAction {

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
