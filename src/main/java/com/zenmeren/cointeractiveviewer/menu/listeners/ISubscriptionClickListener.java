/*
 * Only rows of subscriptions not in force call it, each passing its own subscription.
 */
package com.zenmeren.cointeractiveviewer.menu.listeners;

import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;

/**
 * Fired by the subscriptions menu adapter when a subscription row is tapped.
 */
public interface ISubscriptionClickListener {
	public void onSubscriptionMenuClickListener(LibrarySubscription item);
}
