/*
 * Builds a tile menu. Items loaded by root id are paired into rows of up to two non-header tiles
 * and handed to the injected TileAdapter. setListAdapter drives setup in a fixed order:
 * setupHeaderI, then setupDivider, which attaches the adapter and applies tile spacing to the
 * list's divider and side margins, then adapter init with freshly built rows. The formatter is
 * created lazily and supplies the spacing while tileSpacing stays -1. Clicks map back to a row by
 * rebuilding the rows.
 */
package com.zenvevia.amp.lib.menu.tile;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class TileMenuFragment extends AbstractMenuFragment {
	
	private static final String TAG = "Head-TileMenuFragment";
	/**
	 * -1 means unset; getTileSpacing then falls back to the formatter's spacing.
	 */
	private int tileSpacing = -1;
	@Inject
	private TileAdapter adapter;
	private AbstractTileFormatter formatter;
	
	
	@Override
	public void handleItemClick(long id, int position) {
		Log.d("Head-TileMenuFragment-handleItemClick():","id="+id);
		if(id != -1){
			// The click id is the row index; the row's left tile is the item opened. -1 means no
			// item and is ignored.
			Item item = getRows().get((int)id).getLeftItem();
			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), getMapId(), item);
		}
	}

	@Override
	public List<Item> populateMenuItems(int rootId) {
		Log.d(TAG, "populate menu items");
		return ItemManager.getMenuItems(rootId);
	}
	
	/**
	 * Walks the menu items in order. Outside banner menus, with items [header H, tile A, tile B,
	 * tile C]: H gets its own row and the count stays 0; A starts a row and sets the count to 1; B
	 * fills A's right side and resets the count; C starts a new row. The result is [H], [A, B],
	 * [C]. In a banner menu every item gets its own row.
	 */
	private List<TileAdapter.MixedContentRow> getRows(){
		List<TileAdapter.MixedContentRow> rows = new ArrayList<TileAdapter.MixedContentRow>();
		TileAdapter.MixedContentRow currentRow = null;
		int tilesInCurrentRow = 0;
		// The menutype property must be present, since equalsIgnoreCase is called on it directly.
		String menuType = getRootItem().getItemExtraProperty("menutype");
		boolean bannerMenu = false;
		if (menuType.equalsIgnoreCase("banner")) {
			bannerMenu = true;
		}
		for(Item item : getMenuItems()){
			// a non-header tile following a single tile fills the right side of that row
			if(!bannerMenu && !item.getItemType().equalsIgnoreCase("header") && tilesInCurrentRow != 0){
				currentRow.setRightItem(item);
				tilesInCurrentRow = 0;
				continue;
			}
			currentRow = new TileAdapter.MixedContentRow();
			tilesInCurrentRow = 0;
			currentRow.setLeftItem(item);
			rows.add(currentRow);
			if(!item.getItemType().equalsIgnoreCase("header")){
				tilesInCurrentRow++;
			}
		}
		Log.d(TAG, "returning rows of size " + rows);
		return rows;
	}

	private int getTileSpacing() {
		return (tileSpacing != -1) ? tileSpacing : getFormatter().getTileSpacing();
	}
	
	@Override
	public void setListAdapter() {
		Log.d("Head-TileMenuFragment-setListAdapter():", "Entered getRootId()="+getRootId());
		
		// getRows rebuilds the list on every call, so this log and the init call below each build
		// their own copy.
		Log.d("Head-TileMenuFragment-setListAdapter():", "Entered getRows().size()="+getRows().size());
		setupHeaderI();
		setupDivider(getListView());
		adapter.init(getActivity(), getRootItem(), getRows(), tileSpacing, getFormatter());
	}

	
	/**
	 * Created on first use from the root item; every menu type gets a BannerFormatter.
	 */
	private AbstractTileFormatter getFormatter(){
		if(formatter == null){
			formatter = new BannerFormatter(getRootItem());
		}
		return formatter;
	}

	@Override
	public void setupDivider(ListView lv) {
		// Attaches the adapter before init has given it rows. The layout params cast only holds
		// when the list sits in a LinearLayout.
		setListAdapter(adapter);
		getListView().setDividerHeight(getTileSpacing());
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) (getListView().getLayoutParams());
		layout.leftMargin = getTileSpacing();
		layout.rightMargin = getTileSpacing();
	}
}
