/*
 * Pairs a VISIBLE or HIDDEN type with an optional Criterion. isVisibleForCatalogPage evaluates the
 * criterion on a page and inverts the result for HIDDEN. getAllVariablesForCatalogPage walks the
 * criterion to list the variables the visibility depends on.
 */
package com.zenmeren.cointeractiveviewer.model.io;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;

import java.util.ArrayList;
import java.util.List;

/**
 * A property of an item that follows a criterion over variables. VISIBLE shows the item while the
 * criterion holds and hides it otherwise; HIDDEN does the opposite.
 */
public class ConditionalProperty {

	public enum PropertyType {
		VISIBLE,
		HIDDEN
	}

	private PropertyType propertyType = PropertyType.VISIBLE;
	private Criterion criterion;

	public void setPropertyType(PropertyType propertyType) {
		// Null is ignored, so the property keeps VISIBLE.
		if (propertyType != null)
			this.propertyType = propertyType;
	}

	public Criterion getCriterion() {
		return criterion;
	}

	public void setCriterion(Criterion criterion) {
		this.criterion = criterion;
	}

	/**
	 * The criterion with the current variable values of this page; true when there is none.
	 */
	public boolean evaluateForCatalogPage(CatalogPage catalogPage) {
		return criterion == null || criterion.evaluateForCatalogPage(catalogPage);
	}

	/**
	 * Whether the item should be visible now.
	 */
	public boolean isVisibleForCatalogPage(CatalogPage catalogPage) {
		boolean result = evaluateForCatalogPage(catalogPage);
		// For example, a false criterion under HIDDEN makes the item visible. With no criterion
		// the result is true, so the item is visible under VISIBLE and hidden under HIDDEN.
		return PropertyType.HIDDEN.equals(propertyType) ? !result : result;
	}

	/**
	 * Every variable the criterion reads, resolved on the page, each once. Names that resolve to
	 * nothing are left out.
	 */
	public List<Variable> getAllVariablesForCatalogPage(CatalogPage catalogPage) {
		ArrayList<Variable> variables = new ArrayList<Variable>();
		// Without a criterion the list stays empty.
		if (criterion != null)
			criterion.collectVariablesForCatalogPage(catalogPage, variables);
		return variables;
	}
}
