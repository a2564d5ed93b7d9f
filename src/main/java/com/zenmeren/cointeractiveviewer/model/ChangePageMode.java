/*
 * DISABLED limits the reader, not the catalog: its own actions can still turn pages.
 */
package com.zenmeren.cointeractiveviewer.model;

/**
 * Whether the reader may turn pages by swipe, keys or voice (AUTOMATIC), or only through the
 * catalog's own actions (DISABLED).
 */
public enum ChangePageMode {
	AUTOMATIC,
	DISABLED
}
