/*
 * Registered with IOManager per Variable; variableValueChanged also receives the page, because the
 * same variable can hold different values on different pages.
 */
package com.zenmeren.cointeractiveviewer.io;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.io.Variable;

/**
 * Told by IOManager the value of one variable, when it changes and when a page pushes it after
 * rendering.
 */
public interface IOVariableListener {

	Variable getVariable();

	/**
	 * @param newValue the current value, null when the variable has neither a value nor an
	 *                 initial value
	 */
	void variableValueChanged(Variable variable, String newValue, CatalogPage catalogPage);
}
