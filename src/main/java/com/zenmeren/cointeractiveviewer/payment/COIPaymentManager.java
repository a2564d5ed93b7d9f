/*
 * Wraps one IabHelper set up with the library's license key. The constructor starts setup
 * asynchronously, and its result opens or keeps closed the inventory query. Purchase flows for
 * catalogs and subscriptions share one request code. The activity that launched a flow must pass
 * its activity results to handleActivityResult so the flow can finish and call its listener.
 * updateLibraryProductPaymentInfo writes store prices and ownership onto the library's model
 * objects.
 */
package com.zenmeren.cointeractiveviewer.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenmeren.codroidbilling.util.IabException;
import com.zenmeren.codroidbilling.util.IabHelper;
import com.zenmeren.codroidbilling.util.IabResult;
import com.zenmeren.codroidbilling.util.Inventory;
import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing of one library's catalogs and subscriptions, with the library's store key.
 */
public class COIPaymentManager {

	/**
	 * Shared by both purchase flows; handleActivityResult relies on the helper recognising this
	 * code.
	 */
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private final IabHelper iabHelper;
	/**
	 * False until setup reports success; a failed setup leaves it false for the manager's whole
	 * life.
	 */
	private boolean billingReady;

	public COIPaymentManager(Context context, Library library) {
		this.iabHelper = new IabHelper(context, library.getGooglePlayLicenseKey());
		this.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				billingReady = result.isSuccess();
			}
		});
	}

	/**
	 * True once the store is set up.
	 */
	public boolean canBuy() {
		return this.billingReady;
	}

	/**
	 * On success the purchase is set on the catalog before the listener is called.
	 */
	public void buyLibraryCatalog(Activity activity, final LibraryCatalog catalog, final ILibraryCatalogPurchaseListener listener) {
		// The catalogId travels with the purchase as extra data.
		this.iabHelper.launchPurchaseFlow(activity, catalog.getSku(), PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// Success needs both a successful result and a purchase object; anything else
				// falls through to cancel or error.
				if (result.isSuccess() && purchase != null) {
					catalog.setPurchase(purchase);
					listener.successPurchase(catalog);
				} else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
					listener.canceledPurchase(catalog);
				} else {
					listener.errorPurchase(catalog, result.getMessage());
				}
			}
		}, catalog.getCatalogId());
	}

	public void buyLibrarySubscription(Activity activity, final LibrarySubscription subscription, final ILibrarySubscriptionPurchaseListener listener) {
		this.iabHelper.launchSubscriptionPurchaseFlow(activity, subscription.getSku(), PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isSuccess() && purchase != null) {
					subscription.setPurchase(purchase);
					listener.successPurchase(subscription);
				} else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
					listener.canceledPurchase(subscription);
				} else {
					listener.errorPurchase(subscription, result.getMessage());
				}
			}
		}, subscription.getSubscriptionId());
	}

	/**
	 * Sets the store's price details and purchase (null when not bought) on every catalog and
	 * subscription of the library that has a SKU. It blocks, so it runs on a worker thread.
	 */
	public void updateLibraryProductPaymentInfo(Library library, IUpdateLibraryProductPaymentListener listener) {
		// Before setup has succeeded, nothing is queried and the listener hears an error at once.
		if (!this.billingReady) {
			listener.errorUpdatingLibraryPaymentInfo(library);
			return;
		}
		List<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();
		List<String> catalogSkus = new ArrayList<String>();
		// All descendants are included, so catalogs inside folders are priced too. Catalogs
		// without a SKU are left out and keep their previous details.
		for (LibraryCatalog catalog : library.getAllDescendantCatalogs()) {
			if (catalog.getSku() != null) {
				catalogs.add(catalog);
				catalogSkus.add(catalog.getSku());
			}
		}
		List<LibrarySubscription> subscriptions = new ArrayList<LibrarySubscription>();
		List<String> subscriptionSkus = new ArrayList<String>();
		// When the device does not support subscriptions, the list stays empty and subscriptions
		// keep their previous details and purchases.
		if (this.iabHelper.subscriptionsSupported()) {
			for (LibrarySubscription subscription : library.getAllSubscriptions()) {
				if (subscription.getSku() != null) {
					subscriptions.add(subscription);
					subscriptionSkus.add(subscription.getSku());
				}
			}
		}
		try {
			// One blocking query fetches details for both SKU lists. The two model lists are kept
			// in step with them so the results can be written back by SKU.
			Inventory inventory = this.iabHelper.queryInventory(true, catalogSkus, subscriptionSkus);
			for (LibraryCatalog catalog : catalogs) {
				catalog.setSkuDetails(inventory.getSkuDetails(catalog.getSku()));
				catalog.setPurchase(inventory.getPurchase(catalog.getSku()));
			}
			for (LibrarySubscription subscription : subscriptions) {
				subscription.setSkuDetails(inventory.getSkuDetails(subscription.getSku()));
				subscription.setPurchase(inventory.getPurchase(subscription.getSku()));
			}
			listener.successUpdatingLibraryPaymentInfo(library);
		} catch (IabException e) {
			LogUtils.e(e);
			listener.errorUpdatingLibraryPaymentInfo(library);
		}
	}

	/**
	 * True when the result belonged to a purchase flow of this manager.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return this.iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Consumes the catalog's purchase in the store.
	 */
	public void removePurchase(LibraryCatalog catalog, IabHelper.OnConsumeFinishedListener listener) {
		// Consuming the purchase lets the same product be bought again; the outcome arrives
		// through the listener.
		this.iabHelper.consumeAsync(catalog.getPurchase(), listener);
	}
}
