/*
 * Holds one variable's definition as parsed: its name, value type, calculation type, initial value
 * and analytics ids. toString gives the name. equals is not overridden, so two instances with the
 * same name are different objects for contains checks.
 */
package com.zenmeren.cointeractiveviewer.model.io;

/**
 * A named value of the library, a catalog or a page that actions change and conditional
 * properties and text fields read (through IOManager). initialValue is its value until an action
 * sets it. The analytics ids name a custom dimension or metric that reports it.
 */
public class Variable {

	public enum VariableType {
		STRING,
		INTEGER,
		FLOAT,
		BOOLEAN
	}

	/**
	 * The catalog format names only plain variables, whose value is what actions store.
	 */
	public enum CalculationType {
		NONE
	}

	private String name;
	private VariableType type;
	private CalculationType calculationType;
	/**
	 * Kept as text whatever the VariableType.
	 */
	private String initialValue;
	private Integer analyticsDimensionId;
	private Integer analyticsMetricId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public VariableType getType() {
		return type;
	}

	public void setType(VariableType type) {
		this.type = type;
	}

	public void setCalculationType(CalculationType calculationType) {
		this.calculationType = calculationType;
	}

	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	public void setAnalyticsDimensionId(Integer analyticsDimensionId) {
		this.analyticsDimensionId = analyticsDimensionId;
	}

	public void setAnalyticsMetricId(Integer analyticsMetricId) {
		this.analyticsMetricId = analyticsMetricId;
	}

	@Override
	public String toString() {
		// May return null when no name was set.
		return name;
	}
}
