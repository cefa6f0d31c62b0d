/*
 * Keeps owned purchases in a map keyed by SKU; adding a second purchase with the same SKU replaces
 * the first, so each SKU appears at most once.
 */
package com.zenvevia.amp.lib.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
