/*
 * Styles menu rows from two layers of settings read from the menu's root item: values for this
 * menu win over app-wide values, which win over built-in defaults. init must run first to load
 * both layers. The row setup methods then set height, background, text colour, icon and disclosure
 * arrow, loading images asynchronously through the injected image loader. Colour and image choices
 * depend only on the menu, never on the row's item.
 */
package com.zenvevia.amp.lib.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuFormatter.MenuSettings;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Row styling for the menu adapters. A value set on the menu item (children* properties, read by
 * MenuFormatter) wins over the app-wide cell setting, which wins over the defaults here.
 */
public class AdapterFormatter {

	private static final String TAG = "AdapterFormatter";
	/**
	 * Marker for a setting that was not given, which pick passes over.
	 */
	private static final int NOT_SET = MenuSettings.NOT_SET;
	/**
	 * Row height in dp when neither layer sets one.
	 */
	private static final int DEFAULT_ROW_HEIGHT = 50;
	/**
	 * Pressed and selected colour when neither layer sets one.
	 */
	private static final int DEFAULT_SELECTED_COLOR = 0xFFCCCCCC;

	@Inject private Provider<ImageLoader> providerForImageLoader;
	@Inject private BillingManager billingManager;

	private MenuSettings globalSettings = new MenuSettings();
	/**
	 * Both layers start empty and are replaced by init.
	 */
	private MenuSettings menuSettings = new MenuSettings();
	/**
	 * Only stored and returned here; no styling method reads it.
	 */
	private int cellRowHeight = NOT_SET;
	/**
	 * Image options set by setParams, reused by getOptions only for a matching width.
	 */
	private ImageParams params;

	/**
	 * Reads both setting layers from the root item; call it before any styling method.
	 */
	public void init(Item root) {
		MenuFormatter menuFormatter = new MenuFormatter(root);
		globalSettings = menuFormatter.getGlobalSettings();
		menuSettings = menuFormatter.getMenuSettings();
	}

	/**
	 * Takes the first value that is set: menu NOT_SET, app 60 and default 50 gives 60.
	 */
	private static int pick(int menuValue, int globalValue, int defaultValue) {
		if (menuValue != NOT_SET) return menuValue;
		if (globalValue != NOT_SET) return globalValue;
		return defaultValue;
	}

	/**
	 * Only null falls through to the app value; strings have no built-in default here.
	 */
	private static String pick(String menuValue, String globalValue) {
		return menuValue != null ? menuValue : globalValue;
	}

	public View setupRowStyling(View row, Item item, AmpAdapter.MenuViewHolder holder) {
		// Height is set before the background, and setBackground may replace the background again
		// once its image loads.
		row = setupRowHeight(row, item, holder.getIcon());
		return setBackground(item, row);
	}

	public int getTextColor(Item item) {
		// The item is not read, so every row of one menu shares the text colour, black by default.
		return pick(menuSettings.getChildrenTextColor(), globalSettings.getChildrenTextColor(), Color.BLACK);
	}

	public void setTextColor(Item item, TextView text) {
		text.setTextColor(getTextColor(item));
	}

	/**
	 * A product the user has not bought shows greyed out.
	 */
	public void setupInAppProductRow(Item item, TextView text) {
		// Only rows carrying a product id are checked; an unbought product's text turns
		// translucent grey.
		String productId = item.getItemExtraProperty("AndroidProductId");
		if (productId != null && !billingManager.isPurchased(productId)) {
			text.setTextColor(Color.argb(200, 136, 136, 136));
		}
	}

	public void setupRowImages(Item item, ImageView icon, ImageView nextarrow, int position) {
		// A NoItems placeholder row hides both images and skips icon loading.
		if ("NoItems".equalsIgnoreCase(item.getItemType())) {
			setupNoItemsRow(icon, nextarrow);
			return;
		}
		setupIcon(item.getImageUrl(), icon, position);
		setDisclosureInd(item, nextarrow);
	}

	/**
	 * The row is at least the menu's row height (dp); the icon is kept within it.
	 */
	public View setupRowHeight(View row, Item item, ImageView icon) {
		// The dp height from getRowHeight is converted to pixels for the view.
		int height = (int) PxConverter.convertDpToPixel(getRowHeight(item));
		return setupRowHeight(row, icon, height, true);
	}

	/**
	 * @param limitIcon when true the icon is scaled to fit the given height
	 */
	public View setupRowHeight(View row, ImageView icon, int heightPx, boolean limitIcon) {
		// A minimum, so taller content can still grow the row.
		row.setMinimumHeight(heightPx);
		if (icon != null && limitIcon) {
			// Adjusting view bounds keeps the icon's aspect ratio while the maximum height
			// applies.
			icon.setAdjustViewBounds(true);
			icon.setMaxHeight(heightPx);
		}
		return row;
	}

	/**
	 * Item bar cells take the cell background images; other cells the background colours.
	 */
	public View setBackground(Item item, View row) {
		String imagePath = pick(menuSettings.getChildrenBkgImagePath(), globalSettings.getChildrenBkgImagePath());
		// Only item-bar cells with an image path take a background image; every other row gets the
		// colour pair.
		if (getCellType(item).equalsIgnoreCase("itembar") && imagePath != null) {
			final View view = row;
			final int width = LibraryApplication.getScreenWidth();
			// The image loads asynchronously; until it arrives the row keeps its current
			// background.
			providerForImageLoader.get().loadImage(imagePath, getOptions(width), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
					// The loaded image is the normal state, with the selected image or colour for
					// pressed and selected.
					setBackgroundDrawable(view, new BitmapDrawable(view.getResources(), loadedImage),
							getSelectedBackgroundDrawable(null, width));
				}
			});
		} else {
			setBackgroundColor(row, getBkgColor(item), getSelectedBkgColor(item));
		}
		return row;
	}

	public void setBackgroundColor(View view, int color, int selectedColor) {
		setBackgroundDrawable(view, new ColorDrawable(color), new ColorDrawable(selectedColor));
	}

	public void setBackgroundDrawable(View view, Drawable drawable, Drawable selectedDrawable) {
		StateListDrawable states = new StateListDrawable();
		// Without a selected drawable, the row shows its normal background in every state.
		if (selectedDrawable != null) {
			states.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
			states.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
		}
		// StateListDrawable uses the first matching entry and the empty state set matches
		// everything, so it must go last or pressed and selected would never show.
		states.addState(new int[] {}, drawable);
		DrawableWrapper.setBackgroundDrawable(view, states);
	}

	public Drawable getSelectedBackgroundDrawable(Item item, int width) {
		String path = pick(menuSettings.getChildrenSelectedBkgImagePath(), globalSettings.getChildrenSelectedBkgImagePath());
		Drawable d = null;
		if (path != null && path.trim().length() > 0) {
			// The image name passed is the part of the path after the last slash.
			d = ImageFinder.getDrawable(path.substring(path.lastIndexOf("/") + 1), path, width);
		}
		// Falls back to the selected colour when no path is set or no drawable is found.
		return d != null ? d : new ColorDrawable(getSelectedBkgColor(item));
	}

	public int getSelectedBkgColor(Item item) {
		return pick(menuSettings.getChildrenSelectedBkgColor(), globalSettings.getChildrenSelectedBkgColor(), DEFAULT_SELECTED_COLOR);
	}

	public int getBkgColor(Item item) {
		return pick(menuSettings.getChildrenBkgColor(), globalSettings.getChildrenBkgColor(), Color.TRANSPARENT);
	}

	public String getCellType(Item item) {
		String type = pick(menuSettings.getCellType(), globalSettings.getCellType());
		// With no cell type in either layer the row counts as standard.
		return type != null ? type : "standard";
	}

	/**
	 * In dp.
	 */
	public int getRowHeight(Item item) {
		return pick(menuSettings.getChildrenRowHeight(), globalSettings.getChildrenRowHeight(), DEFAULT_ROW_HEIGHT);
	}

	/**
	 * No URL or a spacer image shows no picture: the icon is gone when the app sets donotusespacer,
	 * else it keeps its room empty.
	 */
	public void setupIcon(String imageUrl, ImageView icon, int position) {
		// Blank URLs and spacer.gif images are treated as no icon.
		if (imageUrl != null && imageUrl.trim().length() > 0 && !imageUrl.contains("spacer.gif")) {
			icon.setVisibility(View.VISIBLE);
			// The icon width comes only from the app-wide layer, in dp; otherwise the layout's
			// width stands.
			int width = globalSettings.getChildrenMenuIconWidth();
			if (width != NOT_SET) {
				icon.getLayoutParams().width = (int) PxConverter.convertDpToPixel(width);
			}
			// The icon's layout width is what getOptions compares with the width given to
			// setParams.
			loadIcon(position, imageUrl, icon.getLayoutParams().width, icon);
		} else if (LibraryApplication.getAppDomainSettingBoolean("donotusespacer", false)) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(null);
		}
	}

	public void loadIcon(int position, String imageUrl, int maxHeight, ImageView icon) {
		providerForImageLoader.get().displayImage(imageUrl, icon, getOptions(maxHeight), new AnimateFirstDisplayListener());
	}

	/**
	 * The menu's disclosure image replaces the layout's arrow when one is set.
	 */
	public void setDisclosureInd(Item item, ImageView nextarrow) {
		// Layouts without an arrow view are allowed.
		if (nextarrow == null) return;
		// Made visible even without a custom image, so the layout's own arrow shows.
		nextarrow.setVisibility(View.VISIBLE);
		String url = pick(menuSettings.getChildrenDiscInd(), globalSettings.getChildrenDiscInd());
		if (url != null) {
			int width = globalSettings.getChildrenDiscWidth();
			if (width != NOT_SET) {
				nextarrow.getLayoutParams().width = (int) PxConverter.convertDpToPixel(width);
			}
			providerForImageLoader.get().displayImage(url, nextarrow, getOptions(nextarrow.getLayoutParams().width));
		}
	}

	public void setupNoItemsRow(ImageView icon, ImageView nextarrow) {
		// icon must not be null here, while the arrow may be.
		icon.setVisibility(View.GONE);
		if (nextarrow != null) nextarrow.setVisibility(View.GONE);
	}

	public int getCellRowHeight() {
		return cellRowHeight;
	}

	public void setCellRowHeight(int cellRowHeight) {
		this.cellRowHeight = cellRowHeight;
	}

	public void setParams(int width, int height, boolean fullScreen) {
		params = new ImageParams(width, height, fullScreen);
	}

	public DisplayImageOptions getOptions(int width) {
		// After setParams(320, 200, false), getOptions(320) uses those params, while
		// getOptions(480) builds new ones for width 480.
		if (params != null && params.getWidth() == width) {
			return params.createNewOptions();
		}
		return new ImageParams(width, -1, false).createNewOptions();
	}

	public ImageLoader getImageLoader() {
		return providerForImageLoader.get();
	}
}
