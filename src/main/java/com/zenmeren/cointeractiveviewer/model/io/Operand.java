/*
 * Turns one side of a criterion into strings for a given catalog page. Constants pass through
 * unchanged. Variable names are looked up on the page, and their values are read from IOManager. A
 * nested criterion becomes "true" or "false". isTrueForCatalogPage reduces that list to a boolean
 * using its first entry. collectVariablesForCatalogPage walks the same names and nested criteria
 * to gather, each once, the variables the operand depends on.
 */
package com.zenmeren.cointeractiveviewer.model.io;

import com.zenmeren.cointeractiveviewer.io.IOManager;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * One side of a criterion: constant values (VALUE), the current values of the named variables
 * (VARIABLE), or the result of a nested criterion (CRITERION).
 */
public class Operand {

	public enum OperandType {
		VALUE,
		VARIABLE,
		CRITERION
	}

	/**
	 * type starts as VALUE and setType ignores null, so type is never null.
	 */
	private OperandType type = OperandType.VALUE;
	/**
	 * Holds constants or variable names, depending on type. getValues returns this list itself, so
	 * callers fill it in place.
	 */
	private ArrayList<String> values = new ArrayList<String>();
	private Criterion criterion;

	public OperandType getType() {
		return type;
	}

	public void setType(OperandType type) {
		if (type != null)
			this.type = type;
	}

	public ArrayList<String> getValues() {
		return values;
	}

	public Criterion getCriterion() {
		return criterion;
	}

	public void setCriterion(Criterion criterion) {
		this.criterion = criterion;
	}

	/**
	 * The operand's values now: the constants, each variable's current value ("" for a name that
	 * resolves to nothing), or "true"/"false" for a criterion.
	 */
	public ArrayList<String> getValuesForCatalogPage(CatalogPage catalogPage) {
		ArrayList<String> result = new ArrayList<String>();
		// A criterion is also evaluated when one is set and no values are given, whatever the
		// type. A CRITERION operand without a criterion yields "false".
		if (OperandType.CRITERION.equals(type) || (criterion != null && values.isEmpty())) {
			result.add(String.valueOf(criterion != null && criterion.evaluateForCatalogPage(catalogPage)));
		} else if (OperandType.VARIABLE.equals(type)) {
			for (String name : values) {
				Variable variable = catalogPage.getVariableWithName(name);
				// A name with no variable on the page, or with a null value, adds "". The result
				// therefore keeps one entry per name, in order.
				String value = variable == null ? null : IOManager.getInstance().getVariableValueForCatalogPage(variable, catalogPage);
				result.add(value == null ? "" : value);
			}
		} else {
			// For VALUE the constants are copied into a new list, so callers can change the result
			// without touching the operand.
			result.addAll(values);
		}
		return result;
	}

	/**
	 * The operand as a condition: a criterion's result, or a first value of "true" or a non-zero
	 * number.
	 */
	public boolean isTrueForCatalogPage(CatalogPage catalogPage) {
		ArrayList<String> current = getValuesForCatalogPage(catalogPage);
		if (current.isEmpty())
			return false;
		// Only the first entry counts. For example, ["0", "true"] gives false, and " 1.50 " trims
		// to a non-zero number and gives true.
		String value = current.get(0).trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		try {
			// "0.00" and "-0" have signum 0 and give false, and "-3" gives true. Text such as
			// "abc" or "" throws NumberFormatException and gives false.
			return new BigDecimal(value).signum() != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Adds to the caller's list and skips variables it already holds. Names with no variable on
	 * the page are left out.
	 */
	void collectVariablesForCatalogPage(CatalogPage catalogPage, ArrayList<Variable> variables) {
		if (OperandType.VARIABLE.equals(type)) {
			for (String name : values) {
				Variable variable = catalogPage.getVariableWithName(name);
				if (variable != null && !variables.contains(variable))
					variables.add(variable);
			}
		}
		// The nested criterion is walked whatever the type, so its variables are collected even
		// for a VALUE or VARIABLE operand.
		if (criterion != null)
			criterion.collectVariablesForCatalogPage(catalogPage, variables);
	}
}
