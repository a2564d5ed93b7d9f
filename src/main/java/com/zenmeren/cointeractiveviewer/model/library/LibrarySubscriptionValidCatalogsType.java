/*
 * Plain constants; the number of earlier catalogs for FROM_SUBSCRIPTION is not stored in this
 * enum.
 */
package com.zenmeren.cointeractiveviewer.model.library;

/**
 * Which catalogs a subscription unlocks: the listed ones (CUSTOM), those published after the
 * purchase plus a number of earlier ones (FROM_SUBSCRIPTION), or every catalog (ALL).
 */
public enum LibrarySubscriptionValidCatalogsType {
	CUSTOM, FROM_SUBSCRIPTION, ALL
}
