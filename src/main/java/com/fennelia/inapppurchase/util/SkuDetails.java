/*
 * Parses a product's details JSON in the constructor and keeps the raw text for toString; invalid
 * JSON throws JSONException.
 */
package com.fennelia.inapppurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store describes it (JSON). */
public class SkuDetails {
	private final String mJson;
	private final String mSku;
	private final String mPrice;
	private final String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(jsonSkuDetails);
		// Absent fields read as empty strings through optString.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getDescription() { return mDescription; }

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
