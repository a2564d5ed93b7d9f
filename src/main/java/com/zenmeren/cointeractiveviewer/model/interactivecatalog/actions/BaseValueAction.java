/*
 * Holds the target Variable object and the operand as text. The subclass decides whether value is
 * assigned, added or subtracted. value stays text here, so nothing checks that it is a number.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

import com.zenmeren.cointeractiveviewer.model.io.Variable;

/**
 * An action that changes variable by value: set, add or subtract.
 */
public abstract class BaseValueAction extends BaseCatalogAction {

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
