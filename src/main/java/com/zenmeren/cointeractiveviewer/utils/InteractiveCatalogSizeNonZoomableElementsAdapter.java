/*
 * Adds no behaviour of its own: the constructor hands the catalog straight to
 * InteractiveCatalogSizeAdapter, so every size this class gives comes from there.
 */
package com.zenmeren.cointeractiveviewer.utils;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;

/**
 * The size adapter the viewer uses when its own adaptation is switched off: the catalog and its
 * pages are scaled to the window the same way as InteractiveCatalogSizeAdapter does.
 */
public class InteractiveCatalogSizeNonZoomableElementsAdapter extends InteractiveCatalogSizeAdapter {

	public InteractiveCatalogSizeNonZoomableElementsAdapter(InteractiveCatalog interactiveCatalog) {
		super(interactiveCatalog);
	}
}
