/*
 * Single callback through which a subscriptions fragment hands one chosen LibrarySubscription to
 * whatever object implements it.
 */
package com.zenmeren.cointeractiveviewer.activities.subscriptions;

import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;

/**
 * Receives the subscription the user chose to buy.
 */
public interface ISubscriptionsFragmentListener {
	public void librarySubscriptionSelected(LibrarySubscription subscription);
}
