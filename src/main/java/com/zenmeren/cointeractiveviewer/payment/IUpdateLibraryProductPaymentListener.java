/*
 * Told whether updateLibraryProductPaymentInfo wrote prices and purchases; the error covers both
 * billing not yet ready and a failed store query.
 */
package com.zenmeren.cointeractiveviewer.payment;

import com.zenmeren.cointeractiveviewer.model.library.Library;

/**
 * Outcome of reading prices and purchases from the store; called on the caller's thread.
 */
public interface IUpdateLibraryProductPaymentListener {

	void successUpdatingLibraryPaymentInfo(Library library);

	void errorUpdatingLibraryPaymentInfo(Library library);
}
