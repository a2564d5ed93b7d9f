/*
 * A plain two-value switch; the viewer's back key handling picks its branch from it.
 */
package com.zenmeren.cointeractiveviewer.model;

/**
 * What the device back key does in the catalog viewer: leave the catalog, or go back to the
 * previously viewed page.
 */
public enum AndroidBackButtonMode {
	STANDARD,
	PREVIOUS_PAGE
}
