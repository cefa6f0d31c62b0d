/*
 * Gates items behind in-app purchases when the app-domain setting purchasesenabled is on.
 * setupBilling creates the IabHelper. When its asynchronous setup succeeds, it queries an
 * inventory for every SKU found in items' AndroidProductId extra property. Until that query lands,
 * inventory is null and nothing counts as purchased. handlePurchaseRequired asks the user to
 * confirm, then launches the purchase flow; mPurchaseFinishedListener records the result and
 * notifies the registered OnPurchaseListener.
 */
package com.zenvevia.amp.lib.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingManager {

	// Debug tag, for logging
	private static final String TAG = "BillingManager";

	// The purchases owned by the user
	private Inventory inventory;

	// The helper object
	private IabHelper mBillingHelper;

	private OnPurchaseListener listener;
	
	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Item extra property holding the product SKU
	public static final String SKU_IEP = "AndroidProductId";
	
	// Setting name for enabling purchases in admin
	public static final String BILLING_ENABLED_ADS = "purchasesenabled";

	/**
	 * Whether or not the user has purchases enabled in Admin
	 * 
	 * @return
	 */
	public boolean purchaseEnabled(){
		return LibraryApplication.getAppDomainSettingBoolean(BILLING_ENABLED_ADS, false);
	}
	
	/**
	 * Whether or not this item requires purchase
	 * @param item
	 * @return
	 */
	public boolean requirePurchase(Item item){
		String sku = item.getItemExtraProperty(SKU_IEP);
		// An item without a SKU property is free. An item with one needs purchase until the
		// inventory holds it, so before the inventory query finishes every SKU item reads as
		// requiring purchase.
		return sku != null && !isPurchased(sku);
	}
	
	/**
	 * Has the user purchased the given SKU?
	 * @return
	 */
	public boolean isPurchased(String sku){
		// A null inventory (setup pending, query failed, or purchases disabled) reports false
		// instead of throwing.
		return  inventory != null 
				&& inventory.hasPurchase(sku);
	}

	/**
	 * Called after a purchase flow finishes
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			mBillingHelper.flagEndAsync();
			// Only a successful result updates the in-memory inventory and reaches the listener;
			// failures are only logged.
			if (result.isSuccess()) {
				inventory.addPurchase(purchase);
				if (listener != null)
					listener.onPurchaseComplete(purchase);
			} else {
				Log.d(TAG, "Error purchasing:" + result);
			}
		}
	};

	/**
	 * Setup the billing
	 */
	public void setupBilling() {

		// With purchases disabled no helper is created, so mBillingHelper stays null and
		// getBillingHelper returns null.
		if (purchaseEnabled()) {
			mBillingHelper = new IabHelper(
					LibraryApplication.context,
					LibraryApplication.context.getResources().getString(
							R.string.google_app_license_key));

			mBillingHelper.enableDebugLogging(true);

			mBillingHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							if (result.isSuccess()) {
								// IAB is fully set up. Now, let's get an
								// inventory of stuff we own.
								try {
									// The map values are the SKUs of all items carrying the
									// property; the keys are dropped, and duplicate SKUs stay as
									// separate list entries.
									Map<Integer, String> skuMap = ItemManager.getItemExtraProperties(SKU_IEP);

									List<String> skuList = new ArrayList<String>(skuMap.values());
									
									inventory = mBillingHelper
											.queryInventory(false, skuList);
								} catch (IabException e) {
									// A failed query leaves inventory null, so isPurchased stays
									// false for every SKU.
									e.printStackTrace();
								}
							}
						}
					});
		}
	}

	public void setPurchaseListener(OnPurchaseListener listener) {
		this.listener = listener;
	}

	public interface OnPurchaseListener {
		public void onPurchaseComplete(Purchase purchase);
	}

	/**
	 * Handle a case where a purchase is required
	 * 
	 * @param ctx
	 * @param mapId
	 * @param item
	 */
	public void handlePurchaseRequired(final Activity ctx, int mapId, final Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.in_app_purchase_title);
		builder.setMessage(R.string.in_app_purchase_message);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

			}
		});
		builder.setPositiveButton(R.string.continue_dialog,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sku = item.getItemExtraProperty(SKU_IEP);
						// The SKU is read at click time; the result arrives later in
						// mPurchaseFinishedListener under RC_REQUEST, and an empty payload string
						// is sent.
						mBillingHelper.launchPurchaseFlow(ctx, sku, RC_REQUEST,
								mPurchaseFinishedListener, "");
					}
				});
		builder.show();
	}

	/**
	 * Destroy the billing
	 */
	public void destroyBilling() {
		if (mBillingHelper != null)
			mBillingHelper.dispose();
		// Clearing the field lets getBillingHelper build a fresh helper on its next call.
		mBillingHelper = null;
	}

	/**
	 * Get the billing helper
	 * 
	 * @return
	 */
	public IabHelper getBillingHelper() {
		if (mBillingHelper == null)
			setupBilling();
		return mBillingHelper;
	}
}
