/*
 * Gets exactly one outcome per buyLibrarySubscription call: success after the purchase is stored
 * on the subscription, a user cancel, or any other failure with the store's message.
 */
package com.zenmeren.cointeractiveviewer.payment;

import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;

/**
 * Outcome of a subscription purchase flow; called on the UI thread.
 */
public interface ILibrarySubscriptionPurchaseListener {

	void successPurchase(LibrarySubscription subscription);

	void errorPurchase(LibrarySubscription subscription, String errorMessage);

	void canceledPurchase(LibrarySubscription subscription);
}
