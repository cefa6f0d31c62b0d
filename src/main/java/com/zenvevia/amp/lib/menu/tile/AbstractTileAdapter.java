/*
 * Base adapter that styles each grid tile from an AbstractTileFormatter and an Item. init stores
 * the spacing and formatter and reads the title height and alignment once. Subclasses implement
 * getView and call setupRowHeight and then setupTile, which sets the icon height, text colors,
 * title, icon image and title background in that order. Icon images load through the formatter's
 * image loader. When the formatter does not use fixed height, each finished image resizes its view
 * and the view's parent to keep the bitmap's aspect ratio.
 */
package com.zenvevia.amp.lib.menu.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.assist.FailReason;

public abstract class AbstractTileAdapter extends AmpAdapter {
	private static final String TAG = "AbstractTileAdapter";

	private int tileSpacing;
	private AbstractTileFormatter formatter;
	private int titleHeight;
	private boolean titleAlignTop;

	/**
	 * Read in setupRow to grey out the titles of items whose AndroidProductId has not been
	 * purchased.
	 */
	@Inject
	private BillingManager billingManager;

	@Inject
	public AbstractTileAdapter(Activity activity) {
		super(activity);
	}

	@Override
	public abstract int getCount();

	/**
	 * Returns the position itself, boxed as an Integer, not the Item at that position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Must run before any tile is set up, because setupRow and setupTitleBackground read the
	 * formatter and the title values cached here. A later change to the item's settings therefore
	 * takes effect only on the next init.
	 */
	public void init(Activity activity, Item item, int incTileSpacing,
			AbstractTileFormatter incFormatter) {
		super.init(item);
		this.tileSpacing = incTileSpacing;
		this.formatter = incFormatter;
		setTitleProperties();
	}

	private void setTitleProperties() {
		this.titleHeight = formatter.getTitleHeight();
		this.titleAlignTop = formatter.alignTitleTop();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public abstract int getItemViewType(int position);

	@Override
	public abstract View getView(int position, View view, ViewGroup parent);

	protected int getTileSpacing() {
		return tileSpacing;
	}

	/**
	 * The icon height comes from the formatter's cell row height, so a subclass using fixed height
	 * calls setupRowHeight first to store it. setupRow runs after setTextColor and sets the title
	 * color again, so its color is the one that shows.
	 */
	protected void setupTile(MenuViewHolder menuViewHolder, Item item,
			int position) {
		adjustIconHeight(menuViewHolder.icon, getFormatter()
				.getCellRowHeight());
		getFormatter().setTextColor(item, menuViewHolder.text);
		setupRow(item, menuViewHolder, position);
		setupTitleBackground(menuViewHolder.text, item);
	}

	protected void adjustIconHeight(ImageView icon, int cellRowHeight) {
		// adjust icon height, so they all fit
		ViewGroup.LayoutParams params = icon.getLayoutParams();
		// Only the layout params object is changed, and the new height applies when the view is
		// next laid out.
		params.height = cellRowHeight;
	}

	private void setupTitleBackground(TextView text, Item item) {
		text.setBackgroundColor(formatter.getTitleBackgroundColor());
		text.setHeight(titleHeight);

		// Moves the title to the top of the tile by adding ALIGN_PARENT_TOP and clearing the
		// bottom rule with the value 0. A view aligned to both parent edges would be stretched
		// between them.
		if (titleAlignTop == true) {
			// override the android:layout_alignParentBottom="true"
			android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) text
					.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		}
	}

	/**
	 * Stores the tile height as the formatter's cell row height for later setupTile and offset
	 * calls. It also applies that height as the row's minimum height unless the height equals
	 * -124. The value is in pixels, already converted by getTileHeight, and the holder and menu
	 * item are not read.
	 */
	protected View setupRowHeight(View row, Item menuItem, RowHolder holder) {
		int height = formatter.getTileHeight();
		getFormatter().setCellRowHeight(height);

		if (height != -124) {
			row.setMinimumHeight(height);
		}
		return row;
	}

	protected void setupRow(Item row, MenuViewHolder menuHolder, int position) {
		MenuViewHolder viewHolder = menuHolder;
		/*
		 * Sets the menu title
		 */
		viewHolder.text.setText(row.getName());
		viewHolder.text.setTextColor(formatter.getTitleColor());

		// Without an AndroidProductId property the title keeps the formatter's color. Otherwise an
		// unpurchased product gets a translucent grey title with alpha 200 of 255.
		String productId = row.getItemExtraProperty("AndroidProductId");
		if (productId != null) {
			if (!billingManager.isPurchased(productId)) {
				viewHolder.text.setTextColor(Color.argb(200, 136, 136, 136));
			}
		}

		/*
		 * Sets up the appropriate icon
		 */
		if (row.getItemType().equalsIgnoreCase("NoItems")) {
			getFormatter().setupNoItemsRow(viewHolder.icon, viewHolder.nextarrow);
		} else {
			String imageUrl = row.getImageUrl();
			setupIcon(imageUrl, viewHolder.icon, position);
		}
	}

	public void setupIcon(String imageUrl, ImageView icon, int position) {
		if ((imageUrl != null) && (imageUrl.trim().length() > 0)
				&& (!imageUrl.contains("spacer.gif"))) { // don't load image if
															// it is no url or
															// if it is a
															// spacer image
			icon.setVisibility(View.VISIBLE);
			// The icon's layout width is passed on as the maximum height for the loader options.
			int iconHeight = icon.getLayoutParams().width;
			int maxDPHeight = iconHeight;
			loadIcon(position, imageUrl, maxDPHeight, icon);
		} else {
			// If this is used with a spacer empty image then the "if" will kick
			// in (so if we don't want
			// to show images at all then we need to set the visibility of the
			// image to GONE, otherwise they will all
			// be forced to show the same size and we don't want that either.
			if (LibraryApplication.getAppDomainSettingBoolean("donotusespacer", false)) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageDrawable(null);
			}

		}
	}


	public void loadIcon(final int position, String imageUrl, int maxDPHeight,
			final ImageView imageView) {
		getFormatter().getImageLoader().displayImage(imageUrl,
				imageView,
				getFormatter().getOptions(maxDPHeight),
				new AnimateFirstDisplayListener() {
					@Override
					public void onLoadingStarted(String imageUri, View v) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View v,
							FailReason f) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View v,
							Bitmap b) {
						// Scales the height to the view's width while keeping the bitmap's aspect
						// ratio. For example, a 300 px wide view showing a 600 x 400 bitmap gives
						// a ratio of 0.5 and a height of 200. The parent gets the same height so
						// the tile fits the image.
						if (formatter.useFixedHeight() == false) {
							int targetWidth = v.getWidth();
							int sourceWidth = b.getWidth();
							double aspectRatio = (double) targetWidth
									/ (double) sourceWidth;
							int targetHeight = (int) (b.getHeight() * aspectRatio);

							ViewGroup.LayoutParams vlp = v.getLayoutParams();
							vlp.height = targetHeight;

							ViewGroup vg = (ViewGroup) v.getParent();
							ViewGroup.LayoutParams vglp = vg.getLayoutParams();
							vglp.height = targetHeight;
						}
						// The base listener's onLoadingComplete runs whether or not the view was
						// resized.
						super.onLoadingComplete(imageUri, v, b);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View v) {
					}
				});
	}


	protected boolean useFixedHeight() {
		return formatter.useFixedHeight();
	}

}
