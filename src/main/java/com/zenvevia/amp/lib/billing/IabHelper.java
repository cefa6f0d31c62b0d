/*
 * Offers the billing client calls the app uses, but answers them locally without contacting any
 * store. Setup always reports OK, inventory queries hold only SKUs registered through
 * addOwnedSkuForTest, and every purchase flow reports a user cancel with no purchase. Listeners
 * are called synchronously on the calling thread. After dispose, queryInventory throws, while the
 * other calls still answer.
 */
package com.zenvevia.amp.lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the app store's billing service. The store is not rebuilt here: this stand-in answers
 * unpaid. Setup succeeds, the inventory holds no purchase and a purchase flow ends unpaid (the
 * user cancelled). Only a test's own call (addOwnedSkuForTest) makes a SKU owned.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/**
	 * Static, so SKUs added for a test are seen by every helper and stay until the process ends;
	 * nothing removes them.
	 */
	private static final List<String> ownedSkusForTest = new ArrayList<String>();

	private boolean debugLogging;
	/**
	 * Set by dispose and never cleared.
	 */
	private boolean disposed;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The context and key are not kept.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: the inventory queried after this call holds the SKU.
	 */
	public static void addOwnedSkuForTest(String sku) {
		ownedSkusForTest.add(sku);
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("setup");
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (disposed) {
			throw new IabException("IabHelper was disposed of.");
		}
		Inventory inventory = new Inventory();
		// Every listed SKU becomes a Purchase, duplicates included.
		for (String sku : ownedSkusForTest) {
			inventory.addPurchase(new Purchase(sku));
		}
		return inventory;
	}

	/**
	 * requestCode and extraData are ignored. With a null listener the call only logs.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("purchase flow for " + sku + " ends unpaid");
		if (listener != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
	}

	/**
	 * No purchase flow waits for a result, so no activity result is billing's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void flagEndAsync() {
	}

	public void dispose() {
		disposed = true;
	}

	private void logDebug(String msg) {
		// Prints only after enableDebugLogging(true) has been called.
		if (debugLogging) {
			Log.d(TAG, msg);
		}
	}
}
