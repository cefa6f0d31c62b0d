/*
 * Supplies grid cells for a list of items, choosing between header views and square image cells by
 * each item's type. init must run before the grid asks for views, because it stores the list, the
 * column count and the inflater, and it sets the formatter's image size to one column's share of
 * the screen width. Image cells load their picture through the injected image loader, with the
 * cell's progress bar handed to the load listener. They reuse a view holder kept in the cell's
 * tag.
 */
package com.zenvevia.amp.lib.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.image.AnimateWithBusyListener;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GalleryAdapter extends AmpAdapter {

	public static final String TAG = "GalleryAdapter";

	@Inject protected Provider<ImageLoader> providerForImageLoader;

	private LayoutInflater mInflater;
	private List<Item> menuItems;
	private int imagesPerRow;
	private int iconWidth;
	
	@Inject
	public GalleryAdapter(Activity context) {
		super(context);
	}
	
	public void init(Activity context, Item parent, List<Item> items, int contextHash, int numIconsPerRow) {
		// Integer division: a 1080-pixel-wide screen with 3 icons per row gives 360. A count of
		// zero throws ArithmeticException.
		iconWidth = LibraryApplication.getScreenWidth() / numIconsPerRow;
		super.init(parent);
		setupAdapter(context, items, numIconsPerRow);
		
		// Width and height are both iconWidth, so requested images are square.
		getFormatter().setParams(iconWidth, iconWidth, true);
	}
	
	private void setupAdapter(Activity context, List<Item> items, int numIconsPerRow) {
		menuItems = items;
		imagesPerRow = numIconsPerRow;
		
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return menuItems.size();
	}
	
	@Override
	public int getViewTypeCount() {
		// Two view types keep recycled views from crossing kinds: 0 for headers and 1 for image
		// cells. This count must agree with getItemViewType.
		return 2;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Item, so callers that need the Item must index the
		// list.
		return position;
	}
	
	@Override
	public int getItemViewType (int position) {
		Item row = menuItems.get(position);
		return row.getItemType().equalsIgnoreCase("Header") ? 0 : 1;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		Item row = menuItems.get(position);
		
		// Header rows are built by base-class helpers. A headertype of "image" selects the image
		// variant, and a missing or different value selects the plain one.
		if (row.getItemType().equalsIgnoreCase("Header")) {
			String headerType = row.getItemExtraProps().get("headertype");
			if (headerType != null && headerType.equalsIgnoreCase("image")) {
				vi = setupImageHeader(vi, row, parent);
			} else {
				vi = setupHeader(vi, row);
			}
		} else {
			GalleryViewHolder viewHolder;
			// A recycled convertView here is always an image cell, because getItemViewType keeps
			// headers apart.
			if (convertView == null) {
				vi = mInflater.inflate(R.layout.cell_gallery, null);
				viewHolder = new GalleryViewHolder();
				viewHolder.imageView = (ImageView) vi.findViewById(R.id.imageView);
				viewHolder.progress = (ProgressBar) vi.findViewById(R.id.progressBar);
				
				// Assumes the parent is a GridView whose layout params are margin params.
				GridView gridView = (GridView) parent;
				android.view.ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gridView.getLayoutParams();
				int horizontalSpacing = (int) PxConverter.convertDpToPixel(3);
				// With a 1080-wide screen, a left margin of 0, 3 per row and 3 dp = 9 px, this
				// gives (1080 - 0 - 27) / 3 = 351.
				int dimension = (LibraryApplication.getScreenWidth() - params.leftMargin - imagesPerRow * horizontalSpacing) / imagesPerRow;
				vi.setLayoutParams(new AbsListView.LayoutParams(dimension, dimension));
				viewHolder.imageView.setLayoutParams(new FrameLayout.LayoutParams(dimension, dimension));
				vi.setTag(viewHolder);
			} else {
				viewHolder = (GalleryViewHolder) vi.getTag();
			}
			this.setupImageCell(row, viewHolder);
		}
		
		return vi;
	}
	
	public void setupImageCell(Item item, GalleryViewHolder viewHolder) {
		// "NoItems" placeholders clear any image left from a recycled cell instead of loading one.
		if(item.getItemType().equalsIgnoreCase("NoItems")) {
			viewHolder.imageView.setImageDrawable(null);
		} else {
			providerForImageLoader.get().displayImage(item.getContent(), viewHolder.imageView, getFormatter().getOptions(iconWidth), new AnimateWithBusyListener(viewHolder.progress));
			viewHolder.imageView.setContentDescription(item.getItemExtraProperty("AccessibilityCaption"));
		}
	}
	
	/**
	 * Holds the two child views looked up once at inflate time, so recycled cells skip
	 * findViewById.
	 */
	private class GalleryViewHolder {
		ImageView imageView;
		ProgressBar progress;
	}	
	
}
