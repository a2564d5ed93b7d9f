/*
 * Plain constants carrying no length in days; each only names a duration.
 */
package com.zenmeren.cointeractiveviewer.model.library;

/**
 * Store durations of a library subscription.
 */
public enum LibrarySubscriptionDurationType {
	ONE_WEEK, ONE_MONTH, TWO_MONTHS, THREE_MONTHS, SIX_MONTHS, ONE_YEAR
}
