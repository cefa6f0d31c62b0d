/*
 * Builds a tiled menu. The items are either those matching comma-separated keywords stored on the
 * root item or, if no keywords are stored, the root's menu items. getRows packs the items into
 * rows of at most two. setListAdapter applies the tile spacing as the list's divider height and
 * side margins, then initialises the adapter with the rows and a lazily built BannerFormatter. A
 * click rebuilds the rows and navigates to the left item of the clicked row.
 */
package com.zenvevia.amp.lib.menu;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.tile.AbstractTileFormatter;
import com.zenvevia.amp.lib.menu.tile.BannerFormatter;
import com.zenvevia.amp.lib.menu.tile.TileAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class KeywordGroupBannerFragment extends AbstractMenuFragment
{
	@Inject private TileAdapter adapter;
	private AbstractTileFormatter formatter;
	private final static String TAG = "KeywordGroupFragment";
	private String[] keywords;
	/**
	 * -1 means unset, so getTileSpacing falls back to the formatter's spacing while the field
	 * stays -1.
	 */
	private int tileSpacing =  -1;


	@Override
	public void handleItemClick(long id, int position)
	{
		// The id indexes the rebuilt rows, not the menu items, and only the row's left item is
		// navigated to.
		Item item = getRows().get((int) id).getLeftItem();
		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), getMapId(), item);
	}

	@Override
	public List<Item> populateMenuItems(int rootId)
	{
		List<Item> result;
		Log.d(TAG, "populate menu items");
		keywords = getKeywords();
		if (keywords == null)
			result = ItemManager.getMenuItems(rootId);
		else
		{
			result = ItemManager.getItemsForKeywords(getActivity(), keywords);
			// Stores the keyword matches as the menu items as well as returning them.
			setMenuItems(result);

		}

		return result;
	}

	/**
	 * A new row starts for every item in a banner menu, for each header, and whenever the last row
	 * already holds two tiles. Any other item fills the right slot. Example: tile, tile, header,
	 * tile gives [t1,t2], [header], [t3]. A header resets the count, so it never gets a right
	 * item.
	 */
	private List<TileAdapter.MixedContentRow> getRows()
	{
		List<TileAdapter.MixedContentRow> rows = new ArrayList<TileAdapter.MixedContentRow>();
		TileAdapter.MixedContentRow currentRow = null;
		int tilesInCurrentRow = 0;
		// The "menutype" argument must be present, because it is compared without a null check.
		String menuType = getArguments().getString("menutype");
		
		boolean isBannerMenu = menuType.equalsIgnoreCase("banner"); 
		
		for (Item item : getMenuItems())
		{
			if (isBannerMenu || item.getItemType().equalsIgnoreCase("header") || tilesInCurrentRow == 0)
			{
				currentRow = new TileAdapter.MixedContentRow();
				currentRow.setLeftItem(item);
				rows.add(currentRow);

				if (!item.getItemType().equalsIgnoreCase("header"))
					tilesInCurrentRow++;
				else
					tilesInCurrentRow = 0;
			} else
			{
				currentRow.setRightItem(item);
				tilesInCurrentRow = 0;
			}
			
			
		}

		Log.d(TAG, "returning rows of size " + rows);
		return rows;
	}

	private int getTileSpacing()
	{
		return tileSpacing != -1 ? tileSpacing : getFormatter().getTileSpacing();
	}

	@Override
	public void setListAdapter()
	{
		Log.d(TAG, "setListAdapter");
		setupDivider(getListView());
		adapter.init(getActivity(), getRootItem(), getRows(), tileSpacing, getFormatter());
	}

	private AbstractTileFormatter getFormatter()
	{
		if (formatter == null)
			formatter = new BannerFormatter(getRootItem());
		return formatter;
	}

	// set the adapter and use the tile spacing for the divider height and side margins
	@Override
	public void setupDivider(ListView lv)
	{
		// This is the ListFragment overload that takes an adapter, not the no-argument override
		// above. The adapter is therefore attached before setListAdapter calls init on it.
		setListAdapter(adapter);
		getListView().setDividerHeight(getTileSpacing());
		// The cast requires the list's parent to be a LinearLayout. The margins are written into
		// the list's existing params object.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getListView().getLayoutParams();
		params.leftMargin = getTileSpacing();
		params.rightMargin = getTileSpacing();
	}

	private String[] getKeywords()
	{
		DatabaseService svc = DatabaseManager.getMainDatabase();
		String[] keywords = null;
		try
		{
			svc.lock();
			String keywordString = svc.getItemExtraProperty(rootId, "FilterKeywords");
			Log.d(TAG, "rootId:" + rootId);
			Log.d(TAG, "have keywords:" + keywordString);
			// A blank or whitespace-only value leaves keywords null, so populateMenuItems falls
			// back to the root's menu items. split does not trim, so "a, b" yields " b".
			if (keywordString != null && keywordString.trim().length() > 0)
				keywords = keywordString.split(",");
		} finally
		{
			svc.unlock();
		}
		return keywords;
	}

}
