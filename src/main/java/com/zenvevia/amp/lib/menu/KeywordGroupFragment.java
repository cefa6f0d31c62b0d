package com.zenvevia.amp.lib.menu;

import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.List;

/**
 * Menu rows of the items carrying one of the root's FilterKeywords (comma list), or of the root's
 * children when it has none.
 */
public class KeywordGroupFragment extends AbstractMenuFragment
{
	private final static String TAG = "KeywordGroupFragment";

	@Override
	public void handleItemClick(long id, int position)
	{
		Item item = getMenuItems().get((int) id);
		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), getMapId(), item);
	}

	@Override
	public List<Item> populateMenuItems(int rootId)
	{
		String keywordString;
		DatabaseService svc = DatabaseManager.getMainDatabase();
		try
		{
			svc.lock();
			keywordString = svc.getItemExtraProperty(rootId, "FilterKeywords");
		} finally
		{
			svc.unlock();
		}
		Log.d(TAG, "rootId:" + rootId + " keywords:" + keywordString);
		if (keywordString == null || keywordString.trim().length() == 0)
			return ItemManager.getMenuItems(rootId);
		return ItemManager.getItemsForKeywords(getActivity(), keywordString.split(","));
	}
}
