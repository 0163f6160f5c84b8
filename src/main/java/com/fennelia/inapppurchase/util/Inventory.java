package com.fennelia.inapppurchase.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The owned purchases and the product details that one inventory query read from the store. */
public class Inventory {
	/**
	 * Filled by IabHelper and keyed by sku; LinkedHashMap keeps the order the store listed them
	 * in.
	 */
	final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	/**
	 * Returns a copy; changing it leaves the inventory as it is.
	 */
	public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public List<String> getAllDetailsSkus() { return new ArrayList<String>(mSkuMap.keySet()); }
	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
}
