/*
 * Shows a menu item's children as tiles in a staggered grid, with an optional header that is
 * either fixed or scrolls inside the grid. onCreateView registers the fragment with MenuManager as
 * its data source, builds a TileFormatter from the root item and sizes the grid. onResume starts
 * the menu download until onFinishedLoading marks loading as done. setupListAdapter sets up the
 * header, then binds StaggeredTileAdapter to MenuManager's items. menuItems, filled by
 * populateMenuItems, is shared by click handling and header removal, and headerScroll holds the
 * single scrolling header container that later header setups reuse.
 */
package com.zenvevia.amp.lib.menu.tile;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.HeaderI;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuManager;
import com.etsy.android.grid.StaggeredGridView;
import com.google.inject.Inject;

import java.util.List;

public class StaggeredTileFragment extends AmpFragment implements
		MenuManager.MenuDataSource, HeaderI {
	private static final String TAG = "Head-StaggeredTileFragment";

	/**
	 * Set by onFinishedLoading and cleared on each onCreateView, so a recreated view downloads
	 * again on resume.
	 */
	private boolean finishedLoading;
	private List<Item> menuItems;
	private Item headerItem;
	/**
	 * Read from the MapId argument, 0 if absent, and passed to navigation with every clicked item.
	 */
	private int mapId;

	@Inject
	private MenuManager menuManager;

	@Inject
	private StaggeredTileAdapter adapter;

	private TileFormatter formatter;

	private TileGridView staggeredGrid;

	/**
	 * The scrolling header container added to the grid; addHeaderItem reuses it once the grid
	 * reports a header view.
	 */
	private LinearLayout headerScroll;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState,
				R.layout.menu_staggered);
		finishedLoading = false;

		// Needs an Id argument. The fragment is passed as the data source so MenuManager can reach
		// its MenuDataSource methods.
		menuManager.init(getActivity(), getArguments().getInt("Id"), this /*
																		 * data
																		 * source
																		 * to
																		 * be
																		 * used
																		 * for
																		 * populating
																		 * items
																		 */,
				getArguments());

		menuManager.onCreateView(v);

		mapId = getArguments().getInt("MapId", 0);

		formatter = new TileFormatter(getRootItem());

		staggeredGrid = (TileGridView) v
				.findViewById(R.id.staggered_grid_view);

		// The spacing is already in pixels, converted by the formatter.
		staggeredGrid.setItemMargin(formatter.getTileSpacing());
		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();
		int width = metrics.widthPixels;
		// Sets the grid to the full screen width in pixels, taken from the display metrics.
		staggeredGrid.getLayoutParams().width = width;

		setupBackground(staggeredGrid);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume until onFinishedLoading has been called.
		if ((finishedLoading == false)) {
			Log.d(TAG, "not main tab");
			menuManager.startMenuDownload();
		}

		// Redraws the tiles, so setupRow checks purchases again for greyed titles. Before
		// setListAdapter runs, the adapter has no list and reports zero tiles.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void setListAdapter() {
		int spacing = formatter.getTileSpacing();
		// The adapter gets MenuManager's list, not menuItems. The offset shortens the first tile
		// when the formatter uses fixed height.
		adapter.init(getActivity(), getRootItem(), menuManager.getMenuItems(),
				spacing, formatter.getOffset(), formatter);
		staggeredGrid.setAdapter(adapter);
		staggeredGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				handleItemClick(id, position);
			}
		});
		staggeredGrid.setItemMargin(spacing);

		Log.d(TAG, "setListAdapter for id:" + rootId);
	}

	public void handleItemClick(final long id, int position) {

		Log.d(TAG + "-handleItemClick():", "id=" + id);
		// An id of -1 opens nothing; any other id is used directly as an index into menuItems.
		if (id != -1) {
			Item item = menuItems.get((int) id);
			Log.d(TAG + "-handleItemClick():", "item=" + item);
			Factory.getNavigationManager().handleItemClickAndLoadActivity(
					getActivity(), mapId, item);
		}
	}

	@Override
	public void setupListAdapter() {
		setupHeaderI();
		setListAdapter();
	}

	@Override
	public List<Item> populateMenuItems(int rootId) {
		Log.d(TAG, "populate menu items");
		menuItems = ItemManager.getMenuItems(rootId);
		return menuItems;
	}

	@Override
	public void onFinishedLoading() {
		finishedLoading = true;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void setMenuVisibility(final boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

	}

	@Override
	public void onShowedAndCreated() {
		super.onShowedAndCreated();
	}



	@Override
	public void setupHeaderI() {
		List<Item> list = getMenuItems();

		// No header is set up when MenuManager has no items, which also keeps removeHeaderItem
		// from reading the first element of an empty list.
		if (list == null || list.size() == 0) {
			Log.d(TAG + "-setupHeaderI():", "list=NULL or EMPTY");
			return;
		}
		Log.d(TAG + "-setupHeaderI():", "list=" + list.size());

		StaggeredGridView lv = staggeredGrid;

		if (lv == null) {
			Log.d(TAG + "-setupHeaderI():", "lv=NULL");
			return;
		}

		Item itemHeader = this.getHeaderItem();
		// Only a first child of type header reaches this point; it is drawn as a header and then
		// removed from menuItems.
		if (itemHeader != null) {
			addHeaderItem(itemHeader);
			removeHeaderItem(itemHeader);
		}

	}

	protected List<Item> getMenuItems() {

		List<Item> list = menuManager.getMenuItems();

		if (list != null) {
			Log.d(TAG + "-getMenuItems():", "Entered size="
					+ menuManager.getMenuItems().size());
		} else {
			Log.d(TAG + "-getMenuItems():", "Entered size=NULL");
		}
		return list;
	}

	private void setupHeader() {
	}

	@Override
	public Item getHeaderItem(){
		// get the children of the parent item
		List<Item> items = ItemManager.getMenuItems(getRootItem().getId());
		Log.d(TAG + "-getHeaderItem():", "items.size()=" + items.size());

		for (Item i : items) {
			Log.d(TAG + "-getHeaderItem():", "item=" + i.getName() + " type="
					+ i.getItemType());
		}

		// get the first child if it is a header
		if (items.size() > 0) {
			Item item = items.get(0);
			if (item.getItemType().equalsIgnoreCase("header")) {
				return item;
			}
		}

		return null;
	}


	private boolean shouldRemoveFirstMenuItem() {
		return true;
	}

	@Override
	public void addHeaderItem(Item itemHeader1){
		StaggeredGridView lv = staggeredGrid;

		getMenuItems();

		// headertype picks the kind of header view, and isStatic, default false, picks its
		// container.
		String headerType = itemHeader1.getItemExtraProps().get(
				"headertype");

		boolean isStatic = itemHeader1.getItemExtraPropertyBool(
				"isStatic", false);

		Log.d(TAG + "-addHeaderItem():", "headerType=" + headerType
				+ " isStatic=" + isStatic);

		LinearLayout l_header_static = (LinearLayout) getView()
				.findViewById(R.id.l_header_static);
		/*
		 * remove previous header components -- scroll is added directly to list
		 * -- static is added to fragment layout
		 */
		int hc = lv.getHeaderViewsCount();

		LinearLayout l_header_scroll;
		// In this fragment only this method adds header views. A count above zero means
		// headerScroll is already in the grid, so it is emptied and reused rather than added a
		// second time.
		if (hc > 0) {
			Log.d(TAG + "-addHeaderItem():", "using EXISTING lv.header");
			l_header_scroll = headerScroll;
			l_header_scroll.removeAllViews();
		} else {
			Log.d(TAG + "-addHeaderItem():", "creating NEW lv.header");
			l_header_scroll = (LinearLayout) getActivity()
					.getLayoutInflater().inflate(R.layout.header_layout_scroll,
							null);
			// add to the list itself
			lv.addHeaderView(l_header_scroll);
			headerScroll = l_header_scroll;
		}

		// Exactly one container stays visible and empty for the new content: the static one in the
		// fragment layout, or the scrolling one inside the grid.
		if (isStatic) {
			Log.d(TAG + "-addHeaderItem():", "using STATIC header");
			l_header_static.setVisibility(View.VISIBLE);
			l_header_static.removeAllViews();
			l_header_scroll.setVisibility(View.GONE);
		} else {
			Log.d(TAG + "-addHeaderItem():", "using SCROLL header");
			l_header_scroll.setVisibility(View.VISIBLE);
			l_header_scroll.removeAllViews();
			l_header_static.setVisibility(View.GONE);
		}

		View rl_header = null;

		Log.d(TAG + "-addHeaderItem():", "headerType=" + headerType
				+ " isStatic=" + isStatic);

		// Matching is case-insensitive; a missing or unknown headertype falls through to the HTML
		// header.
		if ((headerType != null) && (headerType.equalsIgnoreCase("image"))) {
			Log.d(TAG + "-addHeaderItem():", "image header");
			ImageView imageView = (ImageView) getActivity()
					.getLayoutInflater().inflate(R.layout.cell_image_header,
							null);
			ImageView newImageView = headerFactory.setupImageHeader(imageView, itemHeader1);
			if (isStatic) {
				l_header_static.addView(newImageView);
			} else {
				l_header_scroll.addView(newImageView);
			}

		} else if ((headerType != null) && (headerType.equalsIgnoreCase("rotatingimage"))) {
			Log.d(TAG + "-addHeaderItem():", "rotatingimage header");
			LinearLayout parent = ((LinearLayout) getView().findViewById(
					R.id.linear_list_container));

			rl_header = staticHeaderManager.setupRotatingImageHeader3(parent, getActivity(), itemHeader1);
			if (isStatic) {
				l_header_static.addView(rl_header);
			} else {
				l_header_scroll.addView(rl_header);
			}

		} else {
			Log.d(TAG + "-addHeaderItem():", "html header");
			WebView mWebView = (WebView) getActivity()
					.getLayoutInflater().inflate(R.layout.cell_header, null);
			WebView webview = headerFactory.setupHtmlHeader(getActivity(), mWebView, itemHeader1);

			// The web view fills the container's width, and its height wraps its content.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (isStatic) {
				Log.d(TAG + "-addHeaderItem():", "adding content to STATIC l_header");
				l_header_static.addView(webview, lp);
			} else {
				Log.d(TAG + "-addHeaderItem():", "adding content to SCROLL l_header");
				l_header_scroll.addView(webview, lp);
			}
		}
	}


	@Override
	public void removeHeaderItem(Item headerItem) {
		List<Item> parentItems = getMenuItems();
		// The first element of MenuManager's list is checked for type Header, in any case, and
		// that object is removed from menuItems. get(0) needs a non-empty list, which setupHeaderI
		// checks before calling.
		if ((parentItems.get(0) != null)
				&& (parentItems.get(0).getItemType()
						.equalsIgnoreCase("Header"))) {
			// its a header so remove it from list
			menuItems.remove(parentItems.get(0));
		}
	}

}
