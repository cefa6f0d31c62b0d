/*
 * Declares the navigation operations that turn menu items, item ids and item types into intents or
 * fragments, plus click handlers that launch an item's activity. The
 * handleItemClickAndLoadActivity overloads differ by whether the target opens as a tab and by an
 * extra bundle. MainLegacyTabsActivity gets an instance from Factory and uses getIntentForItem for
 * tab content, getMapType for Map tab tags and getIntentForItemId for pushed items.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.item.Item;

import java.util.Calendar;

public interface NavigationManager {
	public Fragment getFragment(Intent intent);
	public Intent getIntentForItemType(String itemType);
    public Intent getCachedMapsIntent();
    public Intent getSubScheduleIntentForItem(Item item, int parentId, boolean isPBN, Calendar calendar);
	/**
	 * MainLegacyTabsActivity treats a null result as no page to open.
	 */
	public Intent getIntentForItemId(int itemId);
	public Intent getIntentForItem(Item item);
	public Intent getIntentForItem(int itemId);
    public Intent setGpsMapClass(Intent intent);
    public String getMapType(Item m);
	public String[] getItemTypes();
    public Intent getScheduleForCategory(Item item, int parentId, boolean isPBN, Calendar calendar, int id);
	public int getIdForSchedule();
    public int getIdForSN();
	public Intent getIntentForGpsMapButton(int buildingId);
	public void handleItemClickAndLoadActivity(Activity context, int parentId, Item item);
	public void handleItemClickAndLoadActivity(Activity context, int parentId, Item item, boolean isTab);
	public void handleItemClickAndLoadActivity(Activity context, int parentId, Item item, boolean isTab, Bundle extras);
	public void handleItemClickAndLoadActivity(Activity context, int parentId, Item item, Bundle extras);
	public Intent loadActivityHelper(Activity activity, int parentId, Item item);
	public void showLoadingDialog(String msg, Activity activity);
	public void hideLoadingDialog();
}
