/*
 * A two-valued setting; code that switches on it must handle both constants.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * NONE plays a video without player controls; DEFAULT shows the media controller and stop button.
 */
public enum VideoControlsStyleType {
	NONE,
	DEFAULT
}
