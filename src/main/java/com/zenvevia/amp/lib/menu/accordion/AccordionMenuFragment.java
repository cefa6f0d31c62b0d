/*
 * Shows a two-level accordion menu in which top-level items are expandable groups, their sub-items
 * are children, and tapping a child hands it to the navigation manager. The fragment passes itself
 * to MenuManager.init as the menu data source and header handler, and implements the callbacks
 * populateMenuItems, setupListAdapter and onFinishedLoading. populateMenuItems fills the
 * item-to-children map, and every later step reads that map. setupListAdapter first renders and
 * strips a leading header item, then styles the group indicator, then builds matching group and
 * child lists from the map for MenuAdapter, wrapped for animated expansion.
 */
package com.zenvevia.amp.lib.menu.accordion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.HeaderI;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.base.AmpExpandableListFragment;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AdapterFormatter;
import com.zenvevia.amp.lib.menu.HeaderFactory;
import com.zenvevia.amp.lib.menu.MenuManager;
import com.zenvevia.amp.lib.menu.StaticHeaderManager;
import com.zenvevia.amp.lib.menu.accordion.ui.AnimatedExpandableListView;
import com.zenvevia.amp.lib.menu.accordion.ui.FloatingGroupExpandableListView;
import com.zenvevia.amp.lib.menu.accordion.ui.WrapperExpandableListAdapter;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccordionMenuFragment extends AmpExpandableListFragment implements MenuManager.MenuDataSource, HeaderI
{
	/**
	 * Provider, so each use fetches the ImageLoader through get() rather than holding one
	 * instance.
	 */
	@Inject protected Provider<ImageLoader> providerForImageLoader;
	/**
	 * Injected adapter; it holds no data until setupListAdapter calls init.
	 */
	@Inject private MenuAdapter adapter;
	@Inject private MenuManager menuManager;
	@Inject private HeaderFactory headerFactory;
	@Inject private StaticHeaderManager staticHeaderManager;

	private static final String TAG = "Head-AccordionMenuFragment";
	/**
	 * Indicator width in dp, converted to pixels in setIndicatorBounds.
	 */
	private static final int INDICATOR_WIDTH = 35;
	/**
	 * Gap in dp between the indicator and the right end of the list's usable width.
	 */
	private static final int INDICATOR_MARGIN = 5;
	/**
	 * Setting key on the root item's extra properties for the expanded-group indicator image URL.
	 */
	private static final String ICON_INDICATOR_EXPANDED = "MenuExpandedIndicator";
	private static final String ICON_INDICATOR_COLLAPSED = "MenuCollapsedIndicator";
	/**
	 * Setting key, read from the fragment arguments, for the list's left and right margin in dp.
	 */
	private static final String SIDE_PADDING_SETTING = "GroupHorizontalPadding";
	private static final int DEFAULT_LIST_PADDING = 10;

	/**
	 * App-domain boolean setting; when true, rows without a usable icon hide the icon view instead
	 * of leaving it empty.
	 */
	public static final String DO_NOT_USE_SPACER_SETTING = "donotusespacer";

	/**
	 * Bitmaps for the custom group indicator, both filled only after their image loads complete.
	 */
	private Drawable expandedDrawable, collapsedDrawable;
	/**
	 * Set by onFinishedLoading; stops onResume and setUserVisibleHint from starting another
	 * download.
	 */
	private boolean finishedLoading;
	/**
	 * Group items and their child lists, index-aligned: childItems.get(i) holds the children of
	 * parentItems.get(i).
	 */
	private List<Item> parentItems;
	private List<List<Item>> childItems;
	/**
	 * Null until populateMenuItems runs; removeHeaderItem and setupListAdapter both dereference
	 * it.
	 */
	private Map<Item, List<Item>> menuItems;
	/**
	 * The scroll header created on the first addHeaderItem call, kept so later calls can clear and
	 * refill it.
	 */
	private LinearLayout scrollHeaderView;
	/**
	 * Position of the most recently expanded group, or -1 before any group has expanded.
	 */
	private int lastExpandedPosition = -1;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    final View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_accordion);
		
		// Reads the menu id from the "Id" argument; the full arguments bundle is also passed on.
		menuManager.init(getActivity(), getArguments().getInt("Id"), this, getArguments());
		menuManager.onCreateView(view);
		setupBackground(view);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		/*
		 * start the menu download if it hasn't finished yet and this isn't hosted in the main activity.
		 */
		if(!finishedLoading && !(getActivity() instanceof MainActivity))
		{
			menuManager.startMenuDownload();
		}
		else if(adapter != null)
		{
			/*
			 * refresh the menu adapter.
			 */
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser)
		{
			// The hint can arrive while the manager is still uninitialized, so it is initialized
			// here with the same arguments as in onCreateView.
			if(!menuManager.isInitialized())
			{
				menuManager.init(getActivity(), getArguments().getInt("Id"), this, getArguments());
			}
			// Items already present are shown at once; otherwise a download starts, unless loading
			// has already finished.
			if(menuManager.hasMenuItems())
			{
				menuManager.setListShown(true);
			}
			else if (!finishedLoading)
			{
				menuManager.startMenuDownload();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		menuManager.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		menuManager.onDestroy();
	}
	
	/*************************** HEADER_ITEM **********************************************/
	@Override
	public Item getHeaderItem()
	{
		// Returns the first menu item when its type is "header" in any letter case, otherwise
		// null. The list must be non-null and non-empty, which setupHeaderI checks before calling.
		Item ret = null;

		Item h = getMenuItems().get(0);

		Log.d(TAG + "-setupHeaderI():", "h.getItemType()=" + h.getItemType());

		if (h.getItemType().toLowerCase().equals("header")) //header
		{
			ret = h;
		}

		return ret;
	}
	
	/**
	 * renders the header item of the menu, if the menu has one.
	 */
	@Override
	public void setupHeaderI()
	{
		List<Item> list = getMenuItems();

		if (list == null || list.size() == 0)
		{
			Log.d(TAG + "-setupHeaderI():", "list=NULL or EMPTY");
		}
		else
		{
			Log.d(TAG + "-setupHeaderI():", "list=" + list.size());

			ListView lv = getExpandableListView();
			if (lv == null)
			{
				Log.d(TAG + "-setupHeaderI():", "lv=NULL");
			}
			else
			{
				// The header is added as a view and then removed from the map, so it is not also
				// shown as a group when setupListAdapter builds its lists.
				Item itemHeader = getHeaderItem();
				if ((itemHeader != null))
				{
					addHeaderItem(itemHeader);
					removeHeaderItem(itemHeader);
				}
			}
		}

	}

	@Override
	public void addHeaderItem(Item itemHeader)
	{
		ListView lv = getExpandableListView();
		List<Item> list = getMenuItems();
		Map<String, String> propMap = itemHeader.getItemExtraProps();

		// Chooses the header content: "image" and "rotatingimage" (any case) have their own
		// branches, and any other value, null included, gives an HTML header.
		String headerType = propMap.get("headertype");
		
		// isStatic defaults to false, so the header scrolls with the list unless the item asks
		// otherwise.
		boolean isStatic = itemHeader.getItemExtraPropertyBool("isStatic", false);
		
		// The static container sits outside the list in the fragment layout and stays fixed while
		// the list scrolls.
		LinearLayout l_header_static = (LinearLayout) getView().findViewById(R.id.l_header_static);

		LinearLayout l_header_scroll;
		// If the list already has a header view, the scroll header made before is reused and
		// cleared, so a repeated setup replaces its content instead of stacking a second header.
		int hc = lv.getHeaderViewsCount();
		if (hc > 0)
		{
			Log.d(TAG + "-setupHeaderI():", "using EXISTING lv.header");
			l_header_scroll = scrollHeaderView;
			l_header_scroll.removeAllViews();
		}
		else
		{
			Log.d(TAG + "-setupHeaderI():", "creating NEW lv.header");
			l_header_scroll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.header_layout_scroll, null);
			scrollHeaderView = l_header_scroll;
			lv.addHeaderView(l_header_scroll);
		}

		// Only one of the two containers is shown; the content below goes into whichever one is
		// visible.
		if(isStatic)
		{
			Log.d(TAG + "-setupHeaderI():", "using STATIC header");
			l_header_static.setVisibility(View.VISIBLE);
			l_header_scroll.setVisibility(View.GONE);
		}
		else
		{
			Log.d(TAG + "-setupHeaderI():", "using SCROLL header");
			l_header_scroll.setVisibility(View.VISIBLE);
			l_header_static.setVisibility(View.GONE);
		}
		
		Log.d(TAG + "-setupHeaderI():", "li.size()=" + list.size());

		for (int i = 0; i < list.size(); i++)
		{
			Item item = list.get(i);

			Log.d(TAG + "-setupHeaderI():",
					"i=" + i + " name=" + item.getName() + " type=" + item.getItemType());
		}

		Log.d(TAG + "-setupHeaderI():", "headerType=" + headerType + " isStatic=" + isStatic);

		if ((headerType != null && headerType.equalsIgnoreCase("image")))
		{
			Log.d(TAG + "-setupHeaderI():", "image header");
			
			ImageView iv = 
					(ImageView) getActivity().getLayoutInflater().inflate(R.layout.cell_image_header, null);

			iv = headerFactory.setupImageHeader(iv, itemHeader);
			
			if(isStatic)
			{
				l_header_static.addView(iv);
			}
			else
			{
				l_header_scroll.addView(iv);
			}
		}
		else if ((headerType != null && headerType.equalsIgnoreCase("rotatingimage")))
		{
			Log.d(TAG + "-setupHeaderI():", "rotatingimage header");
			
			// The rotating header builder also receives the list's container layout.
			LinearLayout llc = (LinearLayout) getView().findViewById(R.id.linear_list_container);
			
			View rl_header = staticHeaderManager.setupRotatingImageHeader3(llc, getActivity(), itemHeader);

			if(isStatic)
			{
				l_header_static.addView(rl_header);
			}
			else
			{
				l_header_scroll.addView(rl_header);
			}
		}
		else
		{
			Log.d(TAG + "-setupHeaderI():", "html header");
			
			WebView html_header = (WebView) getActivity().getLayoutInflater().inflate(R.layout.cell_header, null);

			html_header = headerFactory.setupHtmlHeader(getActivity(), html_header, itemHeader);

			// HTML headers fill the container width and take their content height.
			LinearLayout.LayoutParams lp = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			if(isStatic)
			{
				Log.d(TAG + "-setupHeaderI():", "adding content to STATIC l_header");
				l_header_static.addView(html_header, lp);
			}
			else
			{
				Log.d(TAG + "-setupHeaderI():", "adding content to SCROLL l_header");
				l_header_scroll.addView(html_header, lp);
			}
		}
	}

	@Override
	public void removeHeaderItem(Item headerItem)
	{
		// Acts on the first key of menuItems rather than on the headerItem argument, removing it
		// only when its type equals "Header" ignoring case.
		List<Item> parentItems = new ArrayList<Item>(menuItems.keySet());
		if (parentItems.get(0) != null && parentItems.get(0).getItemType().equalsIgnoreCase("Header"))
		{
			menuItems.remove(parentItems.get(0));
		}
	}

	/**
	 * returns the menu items held by the menu manager.
	 */
	protected List<Item> getMenuItems()
	{
		List<Item> li = menuManager.getMenuItems();

		if (li != null)
		{
			// Logs the size, then returns the manager's list as is, which may be null.
			Log.d(TAG + "-getMenuItems():", "Entered size=" + menuManager.getMenuItems().size());
		}
		else
		{
			Log.d(TAG + "-getMenuItems():", "Entered size=NULL");
		}

		return li;
	}
	/*************************** HEADER_ITEM **********************************************/
	
	@Override
	public void onFinishedLoading()
	{
		finishedLoading = true;
	}

	@Override
	@SuppressLint("NewApi")
	public void setupListAdapter()
	{
		// Must run before parentItems is built below, because it removes the header key from
		// menuItems.
		setupHeaderI();
		setupGroupIndicator();
		final FloatingGroupExpandableListView list = (FloatingGroupExpandableListView)getExpandableListView();
		// Both lists come from the same map, so they rely on keySet and values iterating in the
		// same order to stay index-aligned.
		parentItems = new ArrayList<Item>(menuItems.keySet());
		childItems = new ArrayList<List<Item>>(menuItems.values());
		setupDivider(getExpandableListView());
		adapter.init(getRootItem(), parentItems, childItems);
		//wrap the adapter in order to make use of the animated expandable list view
		final WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(adapter);
		list.setAdapter(wrapperAdapter);
		// Returning true consumes the click, so the list's default expand and collapse do not run
		// and only the animated versions take effect.
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
		         @Override
		         public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
		         {
		        	if(list.isGroupExpanded(groupPosition))
		 				list.collapseGroupWithAnimation(groupPosition);
		 			else
		 			{
		 				list.expandGroupWithAnimation(groupPosition);
		 				lastExpandedPosition = groupPosition;
		 			} 
		        	return true;
		         }
		 });
		// only one group stays expanded at a time
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() 
		{
			@Override
			public void onGroupExpand(int groupPosition) 
			{
				// Collapses the previously expanded group when a different one opens.
				// lastExpandedPosition is not reset on collapse, so it can still point at a closed
				// group.
				if(lastExpandedPosition != -1 && groupPosition != lastExpandedPosition)
					list.collapseGroup(lastExpandedPosition);
				lastExpandedPosition = groupPosition;
			}
		});
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int group, int position, long id) 
			{
				Log.d(TAG, "clicked group:" + group + " child " + position);
				// Maps the clicked position back to its item through parentItems and the map entry
				// for that group.
				Item parentItem = parentItems.get(group);
				Item child = menuItems.get(parentItem).get(position);
				Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, child);
				return true;
			}
		});
	}
	
	private void setupGroupIndicator() 
	{
		// Example: the default 10 dp becomes 30 px on a 3x-density screen, and that value sets
		// both side margins and the indicator bounds.
		int listPadding = SettingsManager.getIntegerSetting(getArguments(), SIDE_PADDING_SETTING, DEFAULT_LIST_PADDING);
		listPadding = (int) PxConverter.convertDpToPixel(listPadding);
		// Margins are set on the list's current params object. A newly built params object, used
		// when the list has none, is not assigned to the list here.
		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) getExpandableListView().getLayoutParams();

		if (params == null)
		{
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		}
		params.setMargins(listPadding, 0, listPadding, 0);
		setIndicatorBounds(listPadding);

		final String collapsedPath = SettingsManager.getStringSetting(getRootItem().getItemExtraProps(), ICON_INDICATOR_COLLAPSED);
		final String expandedPath = SettingsManager.getStringSetting(getRootItem().getItemExtraProps(), ICON_INDICATOR_EXPANDED);

		// the group indicator is only replaced once both the collapsed and the expanded images have loaded
		if(collapsedPath != null && collapsedPath.trim().length() > 0)
		{
			providerForImageLoader.get().loadImage(collapsedPath, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// a download that ends after the fragment has left its activity changes nothing
					if (!isAdded()) {
						return;
					}
					collapsedDrawable = new BitmapDrawable(getResources(), loadedImage);
					if(expandedPath != null && expandedPath.trim().length() > 0){
						providerForImageLoader.get().loadImage(expandedPath, new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								if (!isAdded()) {
									return;
								}
								expandedDrawable = new BitmapDrawable(getResources(), loadedImage);
								StateListDrawable states = new StateListDrawable();
								// ExpandableListView gives every collapsed group state_empty, children or
								// not, so state_empty matches a collapsed group and state_expanded an open
								// one, and the indicator swaps images as groups open and close.
								states.addState(new int[] { android.R.attr.state_empty }, collapsedDrawable);
								states.addState(new int[] { android.R.attr.state_expanded }, expandedDrawable);
								getExpandableListView().setGroupIndicator(states);
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
					}
						
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}

	/**
	 * <p>
	 * Sets the bounds of the group indicator, measured from the right side of the list.
	 * </p>
	 * <p>
	 * The side padding uses GroupHorizontalPadding from the settings. It defaults to 10dp.
	 * </p>
	 * @param listPadding the horizontal padding of the list in pixels
	 */
	@SuppressLint("NewApi")
	private void setIndicatorBounds(int listPadding)
	{
		// Bounds are offsets from the list's left edge. Example at 3x density with a 1080 px
		// screen and 30 px padding: width 1020, indicator 105 px, margin 15 px, so left = 915 and
		// right = 1005.
		int width = DeviceInfo.getScreenWidth() - (listPadding*2);
		int indicatorWidth = (int) PxConverter.convertDpToPixel(INDICATOR_WIDTH);
		int margin = (int) PxConverter.convertDpToPixel(INDICATOR_MARGIN);
		int left = width-indicatorWidth;
		int right = width-margin;
		// From API 18 the relative variant is used, which treats the two values as start and end
		// offsets that follow the layout direction.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getExpandableListView().setIndicatorBounds(left, right);
		} else {
			getExpandableListView().setIndicatorBoundsRelative(left, right);
		}
	}

	/*
	 * This is a different header method that inserts the header into the menu as a list header view.
	 */
	private void setupHeader()
	{
		// Adds the leading "Header" key as a non-selectable list header view built by
		// headerFactory, then removes it from menuItems so it is not also shown as a group.
		List<Item> parentItems = new ArrayList<Item>(menuItems.keySet());
		if (parentItems.get(0) != null && parentItems.get(0).getItemType().equalsIgnoreCase("Header"))
		{
			View headerView = headerFactory.getHeaderView(getActivity(), getExpandableListView(), parentItems.get(0));
			getExpandableListView().addHeaderView(headerView, null, false);
			menuItems.remove(parentItems.get(0));
		}
	}
	

	@Override
	public List<Item> populateMenuItems(int id)
	{
		// Stores the item-to-children map that later header removal and adapter setup read, and
		// returns its keys as the top-level items.
		menuItems = ItemManager.getAccordionMenuItem(id);
		return new ArrayList<Item>(menuItems.keySet());
	}

	public void loadIcon(String imageUrl,int width,ImageView imageView) 
	{
		providerForImageLoader.get().displayImage(imageUrl, imageView);
	}
	
	public void setupIcon(String imageUrl,
			ImageView icon) {
		// A blank URL or one containing "spacer.gif" counts as having no icon.
		if (imageUrl != null && imageUrl.trim().length() > 0
				&& !imageUrl.contains("spacer.gif")) {
			icon.setVisibility(View.VISIBLE);
			int width=icon.getLayoutParams().width;
			loadIcon(imageUrl, width, icon);
		} else {
			// GONE removes the icon from the row layout, while VISIBLE with a null drawable keeps
			// the view in the layout but empty.
			if (LibraryApplication.getAppDomainSettingBoolean(DO_NOT_USE_SPACER_SETTING, false)) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageDrawable(null);
			}
		}
	}

	private static class MenuAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
	{
		private static final String HEADER_BACKGROUND_COLOR_SETTING = "HeaderCellBackgroundColor";
		private static final String HEADER_TEXT_COLOR = "HeaderTextColor";
		private static final String HEADER_ROW_HEIGHT_SETTING = "HeaderRowHeight";
		private LayoutInflater mInflater;
		//parent- current menu, child - subitems
		private List<Item> parentItems;
		private List<List<Item>> childItems;
		private Item rootItem;
		@Inject private AdapterFormatter formatter;


		@Inject
		public MenuAdapter(Activity context)
		{
			// The inflater comes from the application context held by LibraryApplication.
			mInflater = LayoutInflater.from(LibraryApplication.context);
		}


		/**
		 * Must be called before the list queries the adapter, since the lists and the root item
		 * stay null until then and the formatter needs the root item.
		 */
		public void init(Item rootItem, List<Item> parentItems, List<List<Item>> childItems)
		{
			formatter.init(rootItem);
			this.rootItem = rootItem;
			this.parentItems = parentItems;
			this.childItems = childItems;
		}


		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return childItems.get(groupPosition).get(childPosition);
		}


		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are plain positions within the group.
			return childPosition;
		}


		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent)
		{
			final Item item = parentItems.get(groupPosition);
			// Group rows go through the header styling path of setupItem.
			return setupItem(item, convertView, true, false, isExpanded);
		}


		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			final Item item = childItems.get(groupPosition).get(childPosition);
			return  setupItem(item, convertView, false, isLastChild, false);
		}


		private View setupItem(Item item, View convertView, boolean isHeader, boolean isLastChild, boolean isExpanded)
		{
			ExpandableMenuHolder menuHolder;
			// A new row inflates the accordion cell and stores its holder in the view tag. A
			// recycled row reads the holder back, so each cell is inflated once and restyled on
			// every bind.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.cell_accordion, null);
				menuHolder = new ExpandableMenuHolder();
				
				menuHolder.text = (TextView) convertView.findViewById(R.id.name);
				
				menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
				// The arrow is hidden only when the cell is first inflated. Recycled cells keep
				// that state unless the formatter changes it.
				menuHolder.nextarrow.setVisibility(View.GONE); //the arrow is hidden in accordion cells
				
				menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
				menuHolder.main = convertView.findViewById(R.id.mainCell);
				convertView.setTag(menuHolder);
			}
			else 
			{
				menuHolder = (ExpandableMenuHolder) convertView.getTag();
			}

			// HeaderRowHeight is in dp, so it is converted to pixels before use.
			int rowHeight = (int)(PxConverter.convertDpToPixel(getHeaderRowHeight(item)));
			//header rows get their own height, text color and background color
			if (isHeader)
			{
				menuHolder.main = formatter.setupRowHeight(menuHolder.main, menuHolder.getIcon(), rowHeight, false);
				setHeaderTextColor(item, menuHolder);
				menuHolder.main = setupHeaderBackgroundColor(menuHolder.main, item);
			}
			else
			{
				// Child rows take all their styling from the formatter, which can replace the main
				// view reference kept in the holder.
				menuHolder.main = formatter.setupRowStyling(menuHolder.main, item, menuHolder);
			}
			menuHolder.text.setText(item.getName());
			
			Log.i(TAG, "item.getName()=" + item.getName());
			Log.i(TAG, "item.imageID()=" + item.getImageId());
			Log.i(TAG, "item.imageURL()=" + item.getImageUrl());
			
			// Icons are loaded and laid out by the formatter, not by the fragment's setupIcon.
			formatter.setupIcon(item.getImageUrl(),menuHolder.icon, 0); 

			return convertView;
		}


		private class ExpandableMenuHolder extends AmpAdapter.MenuViewHolder
		{
			/**
			 * The cell's main container, restyled and possibly replaced by the formatter on each
			 * bind.
			 */
			View main;
		}

		@Override
		public int getRealChildrenCount(int groupPosition)
		{
			// Child count comes from the index-aligned child list, so an empty list gives a group
			// with no children.
			return childItems.get(groupPosition).size();
		}


		@Override
		public Object getGroup(int groupPosition)
		{
			return parentItems.get(groupPosition);
		}


		@Override
		public int getGroupCount()
		{
			return parentItems.size();
		}


		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}


		@Override
		public boolean hasStableIds()
		{
			return true;
		}


		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}	
		
		private int getHeaderRowHeight(Item row)
		{
			// Reads HeaderRowHeight from the row's and the root item's extra properties, with the
			// formatter's row height as the default value.
			return SettingsManager.getIntegerSetting(row.getItemExtraProps(), rootItem.getItemExtraProps(), HEADER_ROW_HEIGHT_SETTING, formatter.getRowHeight(row));
		}
		
		private View setupHeaderBackgroundColor(View convertView, Item row) 
		{
			convertView.setBackgroundColor(getHeaderBackgroundColor(row));
			return convertView;
		}


		private int getHeaderBackgroundColor(Item row) 
		{
			String color = SettingsManager.getStringSetting(row.getItemExtraProps(), rootItem.getItemExtraProps(), HEADER_BACKGROUND_COLOR_SETTING, null);
			// A null or whitespace-only setting, such as " ", falls back to the formatter's
			// background color for the row.
			return (color != null && color.trim().length() > 0 ? ColorService.getColorInt(color) : formatter.getBkgColor(row));
		}
		
		private int getHeaderTextColor(Item row) 
		{
			String color = SettingsManager.getStringSetting(row.getItemExtraProps(), rootItem.getItemExtraProps(), HEADER_TEXT_COLOR, null);
			Log.d(TAG, "header text color is " + color);
			// Same lookup as the background color; a blank value falls back to the formatter's
			// text color.
			return (color != null && color.trim().length() > 0 ? ColorService.getColorInt(color) : formatter.getTextColor(row));
		}
		
		private void setHeaderTextColor(Item row, AmpAdapter.MenuViewHolder menuHolder) 
		{
			int textColor = getHeaderTextColor(row);
			menuHolder.text.setTextColor(textColor);
		}
	}
}
