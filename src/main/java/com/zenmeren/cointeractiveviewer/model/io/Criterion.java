/*
 * Evaluation recurses through the operands: AND, OR and NOT ask each operand whether it is true,
 * and comparisons ask operands for their current values on the page.
 * collectVariablesForCatalogPage walks the same operands to gather the variables read.
 */
package com.zenmeren.cointeractiveviewer.model.io;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A condition over operands. Comparisons compare the first operand with the second, as numbers
 * when both are numbers and as text otherwise; EQUAL holds when a value of the first matches any
 * value of the second (so a VALUE operand with several values is a set). AND, OR and NOT combine
 * the operands as conditions.
 */
public class Criterion {

	public enum OperatorType {
		EQUAL,
		NOT_EQUAL,
		GREATER,
		GREATER_OR_EQUAL,
		LESS,
		LESS_OR_EQUAL,
		AND,
		OR,
		NOT
	}

	private OperatorType operator;
	private ArrayList<Operand> operands = new ArrayList<Operand>();

	public void setOperator(OperatorType operator) {
		this.operator = operator;
	}

	public ArrayList<Operand> getOperands() {
		return operands;
	}

	/**
	 * False for an unknown operator, or a comparison with fewer than two operands.
	 */
	public boolean evaluateForCatalogPage(CatalogPage catalogPage) {
		if (operator == null)
			return false;
		switch (operator) {
		case AND:
			for (Operand operand : operands) {
				if (!operand.isTrueForCatalogPage(catalogPage))
					return false;
			}
			// An AND with no operands is false, not vacuously true.
			return !operands.isEmpty();
		case OR:
			for (Operand operand : operands) {
				if (operand.isTrueForCatalogPage(catalogPage))
					return true;
			}
			// An OR with no operands is also false.
			return false;
		case NOT:
			// NOT reads only the first operand and ignores any others.
			return !operands.isEmpty() && !operands.get(0).isTrueForCatalogPage(catalogPage);
		default:
			break;
		}

		if (operands.size() < 2)
			return false;
		ArrayList<String> left = operands.get(0).getValuesForCatalogPage(catalogPage);
		ArrayList<String> right = operands.get(1).getValuesForCatalogPage(catalogPage);
		if (OperatorType.EQUAL.equals(operator) || OperatorType.NOT_EQUAL.equals(operator)) {
			boolean equal = false;
			// Every pair of values is compared. For example, left {"1","2"} and right {"2.0"} are
			// equal, because BigDecimal.compareTo ignores scale.
			for (String l : left) {
				for (String r : right) {
					if (compare(l, r) == 0)
						equal = true;
				}
			}
			// If either side has no values, equal stays false, so EQUAL gives false and NOT_EQUAL
			// gives true.
			return OperatorType.EQUAL.equals(operator) ? equal : !equal;
		}
		// Ordering operators compare only the first value of each side.
		if (left.isEmpty() || right.isEmpty())
			return false;
		int comparison = compare(left.get(0), right.get(0));
		switch (operator) {
		case GREATER:
			return comparison > 0;
		case GREATER_OR_EQUAL:
			return comparison >= 0;
		case LESS:
			return comparison < 0;
		case LESS_OR_EQUAL:
			return comparison <= 0;
		default:
			return false;
		}
	}

	private static int compare(String a, String b) {
		// Null counts as empty text, and surrounding spaces are trimmed before parsing.
		String left = a == null ? "" : a.trim();
		String right = b == null ? "" : b.trim();
		try {
			// Both values must parse as numbers for a numeric comparison: "10" > "9". Otherwise
			// Java string order is used, so "10" < "9a" because '1' sorts before '9'.
			return new BigDecimal(left).compareTo(new BigDecimal(right));
		} catch (NumberFormatException e) {
			return left.compareTo(right);
		}
	}

	/**
	 * Package-private; ConditionalProperty calls it with one shared list that every operand adds
	 * to.
	 */
	void collectVariablesForCatalogPage(CatalogPage catalogPage, ArrayList<Variable> variables) {
		for (Operand operand : operands)
			operand.collectVariablesForCatalogPage(catalogPage, variables);
	}
}
