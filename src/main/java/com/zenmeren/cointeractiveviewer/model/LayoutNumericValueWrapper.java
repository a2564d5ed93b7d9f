/*
 * Mutable pair whose type is never null, so readers need check only the value.
 */
package com.zenmeren.cointeractiveviewer.model;

/**
 * One layout constraint of an item (left, top, width, ...): a value and how to read it.
 */
public class LayoutNumericValueWrapper {

	/**
	 * Null when the constraint is not given, unlike the type, which has a default.
	 */
	private Integer value;
	private LayoutNumericValueType type = LayoutNumericValueType.ABSOLUTE;

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public LayoutNumericValueType getType() {
		return type;
	}

	/**
	 * Null keeps ABSOLUTE.
	 */
	public void setType(LayoutNumericValueType type) {
		if (type != null)
			this.type = type;
	}
}
