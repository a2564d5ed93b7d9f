/*
 * Stored in LayoutNumericValueWrapper, whose default is ABSOLUTE.
 */
package com.zenmeren.cointeractiveviewer.model;

/**
 * How an item's layout value is read: as pixels of the page, or as a share of its container.
 */
public enum LayoutNumericValueType {
	ABSOLUTE,
	PERCENTAGE
}
