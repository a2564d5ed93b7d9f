// Stand-in for the in-app billing (Play Billing v3) helper package: see IabHelper.
package com.zenmeren.codroidbilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and purchases the store returned, by SKU.
 */
public class Inventory {

	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
