// Stand-in for the in-app billing (Play Billing v3) helper package: see IabHelper.
package com.zenmeren.codroidbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store details in JSON ("productId", "price").
 */
public class SkuDetails {

	private final String sku;
	private final String price;

	/**
	 * itemType is ignored here, unlike the helper's SkuDetails, which keeps it.
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		this.sku = json.getString("productId");
		this.price = json.optString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
