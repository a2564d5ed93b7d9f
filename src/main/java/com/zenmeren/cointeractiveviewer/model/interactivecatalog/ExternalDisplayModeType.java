/*
 * A two-valued setting; the constants carry no data of their own.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * What a second (external) display shows for a page: the same page (MIRROR) or its own content.
 */
public enum ExternalDisplayModeType {
	MIRROR,
	EXTENDED
}
