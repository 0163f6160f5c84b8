/*
 * Parses the purchase data JSON once, in the constructor, and keeps the raw text and signature
 * next to the extracted fields. getOriginalJson and getSignature therefore return exactly the text
 * that was verified. Invalid JSON makes the constructor throw JSONException.
 */
package com.fennelia.inapppurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store signed it: its purchase data (JSON) and signature. */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// optString gives an empty string, never null, for an absent field; e.g. data without
		// purchaseToken makes getToken() return an empty string.
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
