/*
 * Tests the purchase gate on menu items that carry an AndroidProductId while purchases are
 * enabled. An unowned product must raise the "Purchase required" dialog on every tap and must
 * never start an activity, even after the positive button is pressed. A product registered as
 * owned through IabHelper's test hook must open its PageActivity without a dialog.
 */
package com.zenvevia.amp.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseTest extends BaseUiTestCase {

	@Test
	public void lockedItemAsksForPurchaseAndStaysLockedUnpaid() throws Exception {
		setting("purchasesenabled", "true");
		item(960, "Premium Trail", "Page", "<p>Members only</p>", 2, 0, "/");
		iep(960, "AndroidProductId", "trail.premium");
		startApp();
		final MenuActivity menu = launch(Factory.getNavigationManager().getIntentForItemId(2));
		final ListView list = (ListView) menu.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && indexOf(list, "Premium Trail") >= 0);
		int row = indexOf(list, "Premium Trail");
		// Clears activities started while the menu came up, so the null checks below see only what
		// a row tap starts.
		forgetStarted();

		// A second round shows the first dialog did not unlock the item: a second tap must ask
		// again.
		for (int attempt = 0; attempt < 2; attempt++) {
			// The dialog record is reset before each tap, so getLatestAlertDialog returns this
			// round's dialog rather than the previous one.
			ShadowAlertDialog.reset();
			list.performItemClick(null, row, list.getItemIdAtPosition(row));
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue("no purchase dialog", dialog != null && dialog.isShowing());
			assertEquals("Purchase required", shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull("locked item opened", shadowOf(menu).getNextStartedActivity());
		}
	}

	@Test
	public void anOwnedProductOpensWithoutAsking() throws Exception {
		setting("purchasesenabled", "true");
		item(961, "Owned Trail", "Page", "<p>Bought</p>", 2, 0, "/");
		iep(961, "AndroidProductId", "trail.owned");
		// Ownership is registered before the app starts, so it is already in place when the menu
		// and the tap check it.
		IabHelper.addOwnedSkuForTest("trail.owned");
		startApp();
		final MenuActivity menu = launch(Factory.getNavigationManager().getIntentForItemId(2));
		final ListView list = (ListView) menu.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && indexOf(list, "Owned Trail") >= 0);
		int row = indexOf(list, "Owned Trail");
		forgetStarted();
		ShadowAlertDialog.reset();
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		// Waiting for a started activity lets any dialog that was going to appear do so before the
		// null check.
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(PageActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
