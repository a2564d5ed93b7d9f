/*
 * Gets exactly one outcome per buyLibraryCatalog call: success after the purchase is stored on the
 * catalog, a user cancel, or a failure with the store's message.
 */
package com.zenmeren.cointeractiveviewer.payment;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

/**
 * Outcome of a catalog purchase flow; called on the UI thread.
 */
public interface ILibraryCatalogPurchaseListener {

	void successPurchase(LibraryCatalog catalog);

	void errorPurchase(LibraryCatalog catalog, String errorMessage);

	void canceledPurchase(LibraryCatalog catalog);
}
