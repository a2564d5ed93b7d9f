/*
 * InteractiveCatalog starts with ONLY_HORIZONTAL and ignores null, so its navigationType always
 * holds one of these four values.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * Which page sizes and layers a catalog uses: only the horizontal ones, only the vertical ones,
 * the universal ones with two pages side by side in landscape (MAGAZINE_2x1_ADAPTABLE), or the
 * horizontal or vertical ones by the current orientation.
 */
public enum InteractiveCatalogNavigationType {
	ONLY_HORIZONTAL,
	ONLY_VERTICAL,
	MAGAZINE_2x1_ADAPTABLE,
	INDEPENDENT_ORIENTATIONS
}
