// Stand-in for the in-app billing (Play Billing v3) helper: the store answers unpaid. Set-up reports
// whether the device has the Play billing service; the inventory holds only the products and purchases
// a test put in with addTestSkuDetails/addTestPurchase; a purchase flow ends without payment.
package com.zenmeren.codroidbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, SkuDetails> storeSkuDetails = new HashMap<String, SkuDetails>();
	private static final Map<String, Purchase> storePurchases = new HashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private boolean billingAvailable;

	/**
	 * The public key is ignored here, unlike the billing helper, which checks purchase signatures
	 * with it.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	/**
	 * Test hook: the store holds this purchase from now on.
	 */
	public static synchronized void addTestPurchase(Purchase purchase) {
		storePurchases.put(purchase.getSku(), purchase);
	}

	/**
	 * Test hook: the store sells this product from now on.
	 */
	public static synchronized void addTestSkuDetails(SkuDetails details) {
		storeSkuDetails.put(details.getSku(), details);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		billingAvailable = services != null && !services.isEmpty();
		// The listener runs at once on the caller's thread, unlike the billing helper, which
		// answers only after binding to the billing service.
		listener.onIabSetupFinished(billingAvailable
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public boolean subscriptionsSupported() {
		return billingAvailable;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No payment was made."), null);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, requestCode, listener, extraData);
	}

	/**
	 * No purchase flow ever waits for an activity result here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
		if (!billingAvailable) {
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase purchase : storePurchases.values()) {
				inventory.addPurchase(purchase);
			}
			if (querySkuDetails) {
				addSkuDetails(inventory, moreItemSkus);
				addSkuDetails(inventory, moreSubsSkus);
			}
		}
		return inventory;
	}

	private static void addSkuDetails(Inventory inventory, List<String> skus) {
		if (skus != null) {
			for (String sku : skus) {
				if (storeSkuDetails.containsKey(sku)) {
					inventory.addSkuDetails(storeSkuDetails.get(sku));
				}
			}
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned;
		synchronized (IabHelper.class) {
			owned = purchase != null && storePurchases.remove(purchase.getSku()) != null;
		}
		// The listener is called synchronously here, unlike the billing helper, which consumes on
		// a worker thread and reports on the main thread.
		listener.onConsumeFinished(purchase, owned
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume.")
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
	}
}
