/*
 * Holds only the SKU of an owned product, which Inventory uses as its map key.
 */
package com.zenvevia.amp.lib.billing;

/**
 * An in-app product the user owns.
 */
public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku;
	}
}
