package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service, which is not here. It answers unpaid: it knows
 * only the products a caller lists, a purchase goes through only when a caller pays for it with
 * the private key that signs the purchase data, and only what was paid for is owned and can be
 * consumed. Hand it to the app's bindService as the host would.
 */
public class BillingStore extends IInAppBillingService.Stub {

	private static final int OK = 0, ITEM_UNAVAILABLE = 4, ERROR = 6, ALREADY_OWNED = 7, NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	/** Owned purchases by sku: { purchase data, signature, purchase token }. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String pendingPayload = "";

	public BillingStore(Context context) {
		this.context = context;
	}

	public void listProduct(String sku, String title, String description, String price) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("description", description).put("price", price).toString());
	}

	/**
	 * The user pays on the store's purchase screen: the purchase data is signed with the key and
	 * the product is owned. Returns what the screen hands back to the app.
	 */
	public Intent pay(String sku, PrivateKey key) throws JSONException, GeneralSecurityException {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "order." + UUID.randomUUID()).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", pendingPayload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] { data, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API 3 in-app billing is supported here, while the Play Store also answers later API
		// versions and subscriptions.
		return apiVersion == 3 && "inapp".equals(type) ? OK : ERROR;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (products.containsKey(sku)) details.add(products.get(sku));
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		if (owned.containsKey(sku)) return response(ALREADY_OWNED);
		pendingPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			skus.add(purchase.getKey());
			data.add(purchase.getValue()[0]);
			signatures.add(purchase.getValue()[1]);
		}
		// The continuation token is ignored, so every purchase comes in one answer with no
		// INAPP_CONTINUATION_TOKEN.
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			if (purchase.getValue()[2].equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return OK;
			}
		}
		return NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
