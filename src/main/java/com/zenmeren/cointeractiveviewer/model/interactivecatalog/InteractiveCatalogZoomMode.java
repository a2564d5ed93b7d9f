/*
 * InteractiveCatalog starts with ZOOM, and its setter also accepts null.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * NONE turns off double-tap zoom in the viewer; ZOOM keeps it.
 */
public enum InteractiveCatalogZoomMode {
	NONE,
	ZOOM
}
