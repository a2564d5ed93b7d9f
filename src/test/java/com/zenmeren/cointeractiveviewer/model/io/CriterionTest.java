/*
 * Builds Criterion objects by hand, naming operators and operand types as the catalog XML does and
 * mapping them through CatalogParserUtils, then evaluates them with a null page. That works only
 * because every operand here is a constant or a nested criterion. One test covers comparisons, the
 * other logical operators and how ConditionalProperty turns a criterion's result into visibility.
 */
package com.zenmeren.cointeractiveviewer.model.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmeren.cointeractiveviewer.model.io.Criterion.OperatorType;
import com.zenmeren.cointeractiveviewer.model.io.Operand.OperandType;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.junit.Test;

/**
 * Criteria over constant and nested operands, with operators as the catalog XML writes them.
 */
public class CriterionTest {

	/**
	 * A constant operand; several values make it a set for EQUAL and NOT_EQUAL.
	 */
	private static Operand value(String... values) {
		Operand operand = new Operand();
		for (String v : values)
			operand.getValues().add(v);
		return operand;
	}

	private static Criterion criterion(String operator, Operand... operands) {
		Criterion criterion = new Criterion();
		criterion.setOperator(CatalogParserUtils.processOperatorType(operator));
		for (Operand operand : operands)
			criterion.getOperands().add(operand);
		return criterion;
	}

	/**
	 * An operand whose value is the result of another criterion.
	 */
	private static Operand nested(Criterion criterion) {
		Operand operand = new Operand();
		operand.setType(CatalogParserUtils.processOperandType("CRITERION"));
		operand.setCriterion(criterion);
		return operand;
	}

	/**
	 * A criterion with two single-value operands, both constants.
	 */
	private static boolean holds(String operator, String left, String right) {
		return criterion(operator, value(left), value(right)).evaluateForCatalogPage(null);
	}

	@Test
	public void comparisonsAreNumericWhenBothSidesAreNumbers() {
		// Numeric: as text "10" would sort before "9", so this holds only because both sides are
		// numbers.
		assertTrue(holds(">", "10", "9"));
		assertFalse(holds("LESS", "10", " 9 "));
		// "9.5 x" is not a number, so the sides compare as text; "10" sorts before "9.5 x" and
		// GREATER fails.
		assertFalse(holds("GREATER", "10", "9.5 x"));
		assertTrue(holds("==", "2.0", "2"));
		// Two words compare as text, and "b" sorts after "a".
		assertTrue(holds("greaterOrEqual", "b", "a"));
		assertTrue(holds("<=", "3", "3"));
		// Text comparison is case-sensitive.
		assertTrue(holds("!=", "a", "A"));
		// A VALUE operand with several values is a set
		assertTrue(criterion("EQUAL", value("b"), value("a", "b")).evaluateForCatalogPage(null));
		assertFalse(criterion("NOT_EQUAL", value("b"), value("a", "b")).evaluateForCatalogPage(null));
		// A single operand is not enough for a comparison and gives false; so does an unknown
		// operator name.
		assertFalse(criterion("GREATER", value("1")).evaluateForCatalogPage(null));
		assertFalse(criterion("SOMETHING", value("1"), value("1")).evaluateForCatalogPage(null));
	}

	@Test
	public void logicalOperatorsCombineNestedCriteriaAndThePropertyTypeDecidesVisibility() {
		Criterion yes = criterion(">", value("2"), value("1"));
		Criterion no = criterion("<", value("2"), value("1"));
		assertTrue(criterion("AND", nested(yes), nested(yes)).evaluateForCatalogPage(null));
		assertFalse(criterion("&&", nested(yes), nested(no)).evaluateForCatalogPage(null));
		// AND with no operands gives false, not true.
		assertFalse(criterion("AND").evaluateForCatalogPage(null));
		assertTrue(criterion("||", nested(no), nested(yes)).evaluateForCatalogPage(null));
		assertTrue(criterion("NOT", nested(no)).evaluateForCatalogPage(null));
		// Constants used as booleans: "true" and "3" count as true, "0" and "no" as false.
		assertTrue(criterion("AND", value("true"), value("3")).evaluateForCatalogPage(null));
		assertFalse(criterion("OR", value("0"), value("no")).evaluateForCatalogPage(null));
		// A nested criterion compared as a value
		assertTrue(criterion("EQUAL", nested(no), value("false")).evaluateForCatalogPage(null));

		ConditionalProperty property = new ConditionalProperty();
		// With no criterion the property is visible.
		assertTrue(property.isVisibleForCatalogPage(null));
		property.setCriterion(no);
		assertFalse(property.isVisibleForCatalogPage(null));
		// A "hidden" property inverts the result: a false criterion now means visible.
		property.setPropertyType(CatalogParserUtils.processPropertyType("hidden"));
		assertTrue(property.isVisibleForCatalogPage(null));
		assertEquals(OperandType.VALUE, CatalogParserUtils.processOperandType("constant"));
		assertEquals(OperatorType.GREATER_OR_EQUAL, CatalogParserUtils.processOperatorType(">="));
	}
}
