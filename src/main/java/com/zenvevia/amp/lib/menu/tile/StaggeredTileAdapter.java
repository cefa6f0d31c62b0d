/*
 * Feeds a list of Items to a staggered tile grid. init stores the list and a first-tile offset on
 * top of the base setup. getView inflates cell_tile once per recycled view, keeps its title and
 * image views in a MenuViewHolder tag, and then lets the base class style the tile. With fixed
 * height, the first tile is made shorter by the offset.
 */
package com.zenvevia.amp.lib.menu.tile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

import java.util.List;

public class StaggeredTileAdapter extends AbstractTileAdapter {
	private static final String TAG = "StaggeredTileAdapter";

	private List<Item> items;
	private int offset;

	@Inject
	public StaggeredTileAdapter(Activity activity) {
		super(activity);
	}

	public void init(Activity activity, Item parentItem, List<Item> items,
			int incTileSpacing, int offset, AbstractTileFormatter incFormatter) {
		super.init(activity, parentItem, incTileSpacing, incFormatter);

		this.items = items;
		this.offset = offset;
	}

	@Override
	public int getCount() {
		// Reports no tiles until init has supplied a list.
		return items != null ? items.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuViewHolder menuViewHolder = null;
		Item item = items.get(position);
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.cell_tile, null);
			menuViewHolder = new MenuViewHolder();
			menuViewHolder.text = (TextView) convertView
					.findViewById(R.id.tileTitleView);
			menuViewHolder.icon = (ImageView) convertView
					.findViewById(R.id.tileBackgroundImage);
			convertView.setTag(menuViewHolder);
		} else {
			menuViewHolder = (MenuViewHolder) convertView.getTag();
		}
		
		// Must come before setupTile, which sizes the icon from the cell row height this call
		// stores.
		if (useFixedHeight()) {
			convertView = setupRowHeight(convertView, item, menuViewHolder);
		}
		
		setupTile(menuViewHolder, item, position);

		// Only the first tile is shortened: with a cell row height of 300 and an offset of 40, its
		// icon and minimum height become 260. When that view is recycled for another position,
		// setupRowHeight resets its minimum height.
		if ((useFixedHeight()) && (position == 0)) {
			if (offset > 0) {
				// adjust icon height, so they all fit, if we are using fixed height
				adjustIconHeight(menuViewHolder.icon, 
						getFormatter().getCellRowHeight() - offset);
				convertView.setMinimumHeight(getFormatter().getCellRowHeight()
						- offset);
			}
		}
		return convertView;
	}
}
