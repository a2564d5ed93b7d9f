// Stand-in for the in-app billing (Play Billing v3) helper package: see IabHelper.
package com.zenmeren.codroidbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in JSON ("productId", "purchaseTime").
 */
public class Purchase {

	private final String itemType;
	private final String sku;
	private final long purchaseTime;

	/**
	 * Unlike the helper's Purchase, the signature and other JSON fields are dropped.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.itemType = itemType;
		this.sku = json.getString("productId");
		this.purchaseTime = json.optLong("purchaseTime");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
