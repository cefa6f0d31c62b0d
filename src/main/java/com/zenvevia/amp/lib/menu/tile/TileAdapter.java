/*
 * Displays menu rows as list cells, each with a left tile and an optional right tile separated by
 * a spacer. init must run before rows appear: it keeps the row list and passes the root item,
 * spacing and formatter to the base class. getView inflates the two-tile layout only for new cells
 * and caches the child views in a holder stored as the view's tag. It then sizes the row and fills
 * each tile through the base class's setupRowHeight and setupTile. MixedContentRow is the plain
 * pair of items that each row is built from.
 */
package com.zenvevia.amp.lib.menu.tile;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

import java.util.List;

public class TileAdapter extends AbstractTileAdapter {
	private static final String TAG = "TileAdapter";
	/**
	 * Null until init runs; getCount treats that as an empty list.
	 */
	private List<MixedContentRow> items;

	@Inject
	public TileAdapter(Activity activity) {
		super(activity);
	}

	/**
	 * Stores the row list by reference and logs its size, so items must not be null here; the
	 * other arguments go to the base class.
	 */
	public void init(Activity activity, Item rootItem,
			List<MixedContentRow> items, int tileSpacing,
			AbstractTileFormatter formatter) {
		super.init(activity, rootItem, tileSpacing, formatter);

		this.items = items;
		Log.d(TAG, "populating items of size:" + items.size());
	}

	@Override
	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Every position reports view type 1, so any recycled cell can be reused for any row.
		MixedContentRow row = items.get(position);
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row must have a left item, because its name is logged before anything else.
		Item leftItem = items.get(position).getLeftItem();
		Item rightItem = items.get(position).getRightItem();
		Log.d(TAG, "left item for row:" + leftItem.getName());

		TileMenuViewHolder menuHolder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.cell_tile_double, null);
			menuHolder = new TileMenuViewHolder();
			menuHolder.tileSpacer = convertView.findViewById(R.id.tile_spacer);
			menuHolder.leftTile = (ViewGroup) convertView
					.findViewById(R.id.left_tile);
			// Both tiles use the same child ids, so each lookup is scoped to its own tile group
			// instead of the whole row.
			menuHolder.leftMenuViewHolder.text = (TextView) menuHolder.leftTile
					.findViewById(R.id.tileTitleView);
			menuHolder.leftMenuViewHolder.icon = (ImageView) menuHolder.leftTile
					.findViewById(R.id.tileBackgroundImage);
			menuHolder.rightTile = (ViewGroup) convertView
					.findViewById(R.id.right_tile);
			menuHolder.rightMenuViewHolder.text = (TextView) menuHolder.rightTile
					.findViewById(R.id.tileTitleView);
			menuHolder.rightMenuViewHolder.icon = (ImageView) menuHolder.rightTile
					.findViewById(R.id.tileBackgroundImage);

			convertView.setTag(menuHolder);
		} else {
			menuHolder = (TileMenuViewHolder) convertView.getTag();
		}

		// setupRowHeight may hand back a different view; the returned one is the view that gets
		// filled and returned.
		convertView = setupRowHeight(convertView, leftItem, menuHolder);

		setupTile(menuHolder.leftMenuViewHolder, leftItem, position);
		// A row with no right item hides the right tile, and a row with one shows it again, as the
		// view may be a recycled one-tile row; the spacer keeps its old width.
		if (rightItem != null) {
			menuHolder.rightTile.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams spacerLayout = (LinearLayout.LayoutParams) menuHolder.tileSpacer
					.getLayoutParams();
			spacerLayout.width = this.getTileSpacing();
			setupTile(menuHolder.rightMenuViewHolder, rightItem, position);
		} else {
			menuHolder.rightTile.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Caches both tiles' views on the row view's tag; getIcon returns null, and each tile's icon
	 * is held in its own nested holder.
	 */
	private class TileMenuViewHolder implements AmpAdapter.RowHolder {
		private View tileSpacer;
		private ViewGroup leftTile;
		private AmpAdapter.MenuViewHolder leftMenuViewHolder;
		private ViewGroup rightTile;
		private AmpAdapter.MenuViewHolder rightMenuViewHolder;

		public TileMenuViewHolder() {
			leftMenuViewHolder = new AmpAdapter.MenuViewHolder();
			rightMenuViewHolder = new AmpAdapter.MenuViewHolder();
		}

		@Override
		public ImageView getIcon() {
			return null;
		}
	}

	/**
	 * Pair of items for one row, built by the menu fragment; a null right item makes a one-tile
	 * row, which isTiled reports.
	 */
	public static class MixedContentRow {
		private Item leftItem;
		private Item rightItem;

		public Item getLeftItem() {
			return leftItem;
		}

		public void setLeftItem(Item leftItem) {
			this.leftItem = leftItem;
		}

		public Item getRightItem() {
			return rightItem;
		}

		public void setRightItem(Item rightItem) {
			this.rightItem = rightItem;
		}

		public boolean isTiled() {
			return (rightItem != null);
		}
	}
}
