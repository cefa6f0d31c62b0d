/*
 * Base list adapter that holds a root item and shared injected helpers, and builds recyclable
 * header rows for subclasses. init records the root item and its id, hands the item to the
 * formatter and refreshes the list. The count, item and view methods return empty defaults, so a
 * subclass that does not override them shows no rows. The two header builders reuse a recycled
 * view only when its tag is the matching holder type; otherwise they inflate a fresh layout and
 * let the header factory fill its WebView or ImageView.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.AdapterFormatter;
import com.zenvevia.amp.lib.menu.HeaderFactory;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.google.inject.Inject;

public abstract class AmpAdapter extends BaseAdapter {

	private static final String TAG = "Head-" + AmpAdapter.class.getSimpleName();

	private int rootId;

	private Item rootItem;

	private Activity activity;

	private LayoutInflater mInflater;

	@Inject
	private HeaderFactory headerFactory;

	@Inject
	protected AmpWebViewClient webClient;

	@Inject
	AdapterFormatter formatter;


	public static class HeaderViewHolder {
		public WebView webview;
	}

	public static class ImageHeaderViewHolder {
		public ImageView imageView;
	}

	public AmpAdapter(Activity activity) {
		// The inflater comes from the application context, not from the activity passed in;
		// setInflater can replace it.
		mInflater = LayoutInflater.from(LibraryApplication.context);
		this.activity = activity;
	}

	public void init(Item item) {
		this.rootId = item.getId();
		this.rootItem = item;
		// formatter is injected and used without a null check, so injection must have happened
		// before init is called.
		formatter.init(item);
		// Tells any attached list to redraw with the new root.
		notifyDataSetChanged();
	}

	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	/**
	 * The position itself serves as the id, so ids are not stable when rows move.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * @return the formatter
	 */
	protected AdapterFormatter getFormatter() {
		return formatter;
	}

	protected View setupHeader(View convertView, Item row) {
		HeaderViewHolder headerHolder;

		// A recycled view may belong to a different row type; only a view tagged with a
		// HeaderViewHolder is reused, so a wrong cast cannot happen.
		if (convertView != null
				&& convertView.getTag() instanceof HeaderViewHolder) {
			headerHolder = (HeaderViewHolder) convertView.getTag();
		} else {
			// Inflated with a null parent, so layout parameters from the root of the layout file
			// are not applied; the image header passes the parent with attachToRoot false instead.
			convertView = mInflater.inflate(R.layout.cell_header, null);
			headerHolder = new HeaderViewHolder();
			headerHolder.webview = (WebView) convertView
					.findViewById(R.id.webview);
			convertView.setTag(headerHolder);
		}
		// The factory's returned WebView is kept in the holder, so the next reuse of this cell
		// works on that instance.
		headerHolder.webview = headerFactory.setupHtmlHeader(activity,
				headerHolder.webview, row);
		return convertView;
	}

	protected View setupImageHeader(View convertView, Item row, ViewGroup parent) {
		ImageHeaderViewHolder headerHolder;
		if (convertView != null
				&& convertView.getTag() instanceof ImageHeaderViewHolder) {
			headerHolder = (ImageHeaderViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.cell_image_header, parent,
					false);
			headerHolder = new ImageHeaderViewHolder();
			headerHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			convertView.setTag(headerHolder);
		}
		headerHolder.imageView = headerFactory.setupImageHeader(
				headerHolder.imageView, row);
		return convertView;
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.mInflater = inflater;
	}

	public Context getContext() {
		return activity;
	}

	public int getRootId() {
		return rootId;
	}

	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

	public Item getRootItem() {
		return rootItem;
	}
	
	/**
	 * Lets code get the icon of any row holder without knowing its concrete type.
	 */
	public static interface RowHolder {
		public ImageView getIcon();
	}

	
	public static class MenuViewHolder implements RowHolder {
		public TextView text;
		public TextView link;
		public ImageView icon;
		public ImageView nextarrow;
		public ToggleButton favorite;
		/* (non-Javadoc)
		 * @see com.zenvevia.amp.lib.base.AmpAdapter.RowHolder#getIcon()
		 */
		@Override
		public ImageView getIcon() {
			return icon;
		}
	}

}
