/*
 * Shows a menu that a two-button radio toggle switches between the full item list, with its
 * alphabetical range buttons from the parent fragment, and a favorites list made of the items
 * flagged as favorite. populateMenuItems loads the items and rebuilds favoritesList, so it must
 * run before any favorites view or toggle. A single injected adapter is re-initialised with
 * whichever list is current. Tapping a row's star flips the item's flag, saves it through
 * ItemManager, adds or removes it in the sorted favoritesList, and refreshes the adapter.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritableMenuFragment extends MenuFragment {	
	private List<Item> items;
	private List<Item> favoritesList;
	private final String TAG = "FavoritableMenuFragment";
	/**
	 * True while the right-hand (favorites) button is checked; it decides which list a row
	 * position indexes in toggleFavorite and handleItemClick.
	 */
	private boolean viewingFavorites;
	/**
	 * Only one adapter instance exists; getNewAdapter re-initialises it rather than creating a new
	 * one.
	 */
	@Inject FavoritableMenuAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_favoritable);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupToggle reads views from getView(), so it can only run once the layout from
		// onCreateView exists.
		setupToggle();
		viewingFavorites = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() instanceof MainActivity) {
			initiateView();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser) {
			initiateView();
		}
	}
	
	/**
	 * In favorites mode the alpha bar is hidden; otherwise it is shown only when allButton exists,
	 * and is left as it is when the alphabet buttons were never set up.
	 */
	public void initiateView() {
		//change the alpha bar after returning from a menu
		if(getView() != null) {
			LinearLayout alphaBar = (LinearLayout)getView().findViewById(R.id.alpha_bar);
			if(viewingFavorites ) {
				alphaBar.setVisibility(View.GONE);			
			} else if(allButton != null) {
				alphaBar.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	public void showInitialList() {
		Log.d(TAG, "show all favorite menu");
		if(viewingFavorites) {
			setListAdapter(getNewAdapter(favoritesList));
		} else {
			setListAdapter(getNewAdapter(getMenuItems()));
		}
	}
	
	@Override
	public void setSelectedButton() {
		if(viewingFavorites) {
			setListAdapter(getNewAdapter(favoritesList));
		} else {
			super.setSelectedButton();
		}
	}
	
	@Override
	protected List<Item> getSubMenu(int start, int end) {
		Log.d(TAG, "getSubMenu: " + start + " / " + end);
		// items must hold at least one element here, because the first one is read before any
		// range is taken.
		Item firstItem = items.get(0);
		boolean addHeader = false;
		if(firstItem.getItemType().equalsIgnoreCase("header")) {
			addHeader = true;
		}

		// The range is copied so that inserting the header does not change the menu list; for
		// example, start 5 and end 12 with a header first gives the header plus 7 items, 8 in all.
		List<Item> menu =  new ArrayList<Item>(getMenuItems().subList(start, end));
		// A range starting at 0 already contains the header, so it is only added for later ranges.
		if(addHeader && start > 0){
			menu.add(0, firstItem);
		}
		return menu;
	}
	
	@Override
	public List<Item> populateMenuItems(int id) {
		Log.d(TAG, "populate menu items with id " + id);
		// An explicit "SubItems" id array takes priority over loading the menu by id.
		int[] subItems = getArguments().getIntArray("SubItems");
		if(subItems != null) {
			items = ItemManager.getItemsForIds(toList(subItems));
		} else {
			items = ItemManager.getMenuItemsWithFavoriteStatus(id);
		}		
		// favoritesList is rebuilt from scratch on every load, so it always reflects the freshly
		// loaded flags.
		populateFavorites();
		return items;
	}
	
	private void populateFavorites() {
		favoritesList = new ArrayList<Item>();
		Log.d(TAG, "populating favorites, have " + items.size() + " items");
		for(Item item: items) {
			if(item.isFavorite()) {
				favoritesList.add(item);
			}
		}
		sortFavorites();
	}
	
	private void addToFavorites(Item item) {
		favoritesList.add(item);
		sortFavorites();
	}
	
	private void sortFavorites() {
		Collections.sort(favoritesList, new Comparator<Item>() {
			@Override
			public int compare(Item item1, Item item2) {
				// Headers sort ahead of everything else, and the other items sort by name ignoring
				// case, so "apple" comes before "Banana".
				return item1.getItemType().equalsIgnoreCase("header") ? -1
						: item2.getItemType().equalsIgnoreCase("header") ? 1
						: item1.getName().compareToIgnoreCase(item2.getName());
			}
		});
	}
	
	private void setupToggle() {
		// setup the radiogroup
		RadioButton leftButton = (RadioButton) getView().findViewById(R.id.leftButton);
		RadioButton rightButton = (RadioButton) getView().findViewById(R.id.rightButton);

		// The left button is labelled with the menu's "Name" argument, and the right one with the
		// favorites header string.
		leftButton.setText(getArguments().getString("Name"));
		rightButton.setText(R.string.favorites_header);

		RadioGroup toggle = (RadioGroup) getView().findViewById(R.id.toggle);
		toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the left button counts as favorites.
				if (checkedId == R.id.leftButton) {
					viewingFavorites = false;
				} else {
					viewingFavorites = true;
				}
				if (viewingFavorites) {
					setListAdapter(getNewAdapter(favoritesList));
				} else {
					// Going back to the full menu restores whichever letter range was selected
					// before.
					setSubAdapter();
				}
				//change the alpha bar
				LinearLayout alphaBar = (LinearLayout)getView().findViewById(R.id.alpha_bar);
				if(viewingFavorites) {
					alphaBar.setVisibility(View.GONE);
				} else {
					if(allButton != null) {
						alphaBar.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	@Override
	public void setupListAdapter() {
		setListAdapter(getNewAdapter(getMenuItems()));
		ListView lv = getListView();
		lv.setDividerHeight(0);

		// The looked-up resource id is only logged; the hint is always set to fully transparent.
		int cch = AppDomain.getResID(LibraryApplication.context, "cache_color_hint", "drawable");
		Log.d("MenuActivity", "Cache color hint is " + cch);
		lv.setCacheColorHint(Color.argb(0, 0, 0, 0));

		setupOnItemClickListener();
	}
	
	private void toggleFavorite(int position) {
		//get the item associated with list position
		Item row;
		// The position must be read against the same list the adapter shows: favorites, the
		// current letter range when one is selected, or the whole menu.
		if(viewingFavorites) {
			row = favoritesList.get(position);
		} else if(allButton != null && !allButton.isSelected()) {
			row = subMenu.get(position);
		} else {
			row = getMenuItems().get(position);
		}

		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		// getChildAt takes an index among the visible rows, so position 12 with first visible row
		// 10 gives child 2; rows scrolled off screen give null and no view is toggled.
		View eventCell = getListView().getChildAt(position - firstVisiblePosition);
		if (eventCell != null) {
			ToggleButton favoriteToggle = (ToggleButton) eventCell.findViewById(R.id.favorite);
			favoriteToggle.toggle();
		}

		//favorite or unfavorite the item, and update the star
		row.setFavorite(!row.isFavorite());
		ItemManager.setFavorite(row.getId(), row.isFavorite());
		Log.d(TAG, "set " + row.getName() + " to favorite status:" + row.isFavorite());

		//add, reorder, or remove from the favorites list
		if(!row.isFavorite()) {
			Log.d(TAG, "removing from favorites list");
			favoritesList.remove(row);
		} else {
			Log.d(TAG, "add to favorites");
			addToFavorites(row);
		}

		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void showAll() {
		setListAdapter(getNewAdapter(getMenuItems()));
		// setSubAdapter comes here also when the alpha buttons were never set up (items loaded
		// after resume, no alphabetical sections).
		if (allButton != null)
			allButton.setSelected(true);
	}

	@Override
	protected void showAF() {
		// gStart is where the G–L group begins, so 0 means the A–F range is empty and only a
		// leading header, if there is one, is shown.
		if (gStart != 0) {
			Log.d(TAG, "show af: " + gStart);
			subMenu = getSubMenu(0, gStart);
			setListAdapter(getNewAdapter(subMenu));
		} else {
			ArrayList<Item> emptyList = new ArrayList<Item>();
			Item firstItem = getMenuItems().get(0);
			if(firstItem.getItemType().equalsIgnoreCase("header")){
				emptyList.add(0, firstItem);
			}
			setListAdapter(getNewAdapter(emptyList));
		}
		afButton.setSelected(true);
	}

	@Override
	protected void showGL() {
		// A next group with no names starts at the end of the menu, so the range runs to the end.
		if (gStart < mStart) {
			Log.d(TAG, "show gl: " + gStart + " " + mStart);
			subMenu = getSubMenu(gStart, mStart);
		} else {
			subMenu = new ArrayList<Item>();
		}
		setListAdapter(getNewAdapter(subMenu));
		glButton.setSelected(true);
	}

	@Override
	protected void showMR() {
		// An empty or inverted range gives an empty list rather than calling getSubMenu.
		if (mStart < sStart) {
			subMenu = getSubMenu(mStart, sStart);
		} else {
			subMenu = new ArrayList<Item>();
		}
		setListAdapter(getNewAdapter(subMenu));
		mrButton.setSelected(true);
	}

	@Override
	protected void showSZ() {
		// The S–Z range runs from sStart to the end of the menu.
		if (sStart < getMenuItems().size()) {
			subMenu = getSubMenu(sStart, getMenuItems().size());
		} else {
			subMenu = new ArrayList<Item>();
		}
		setListAdapter(getNewAdapter(subMenu));
		szButton.setSelected(true);
	}

	private void setSubAdapter() {
		Log.d(TAG, "favorites sub adapter");
		// The range buttons are consulted only when they exist and "all" is not selected;
		// otherwise the full menu is shown.
		if (allButton != null && !allButton.isSelected()) {
			if (afButton.isSelected()) {
				showAF();
			} else if (glButton.isSelected()) {
				showGL();
			} else if (mrButton.isSelected()) {
				showMR();
			} else {
				showSZ();
			}
		} else {
			showAll();
			setListAdapter(getNewAdapter(getMenuItems()));
		}
	}
	
	private FavoritableMenuAdapter getNewAdapter(List<Item> list) {
		// Passing the current viewingFavorites value lets the adapter choose the delete or star
		// drawable for every row.
		adapter.init(getActivity(), this, list, viewingFavorites);
		return adapter;
	}
	
	@Override
	public void handleItemClick(long id, int position) {
		if(viewingFavorites) {
			// In favorites mode the row id is used directly as the index into favoritesList.
			Item item = favoritesList.get((int)id);
			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), getMapId(), item);
		} else {
			super.handleItemClick(id, position);
		}
	}
	
	/**
	 * Renders cell_favorite rows whose toggle shows a delete drawable in favorites mode, or a
	 * check-arrow whose checked state mirrors the item's favorite flag.
	 */
	public static class FavoritableMenuAdapter extends MenuAdapter {
		private final String TAG = "FavoritableMenuAdapter";
		@Inject protected Provider<ImageLoader> providerForImageLoader;
		private boolean isFavorites;
		private FavoritableMenuFragment fragment;
		
		@Inject
		public FavoritableMenuAdapter(Activity activity) {
			super(activity);
		}
		
		public void init(Activity activity, FavoritableMenuFragment fragment, List<Item> items, boolean isFavorites) {
			super.init(activity, fragment.getRootItem(), items, MenuType.FAVORITE, R.layout.cell_favorite);
			this.isFavorites = isFavorites;
			this.fragment = fragment;
			// Refreshing right after init makes the list redraw with the new items and mode.
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			view = super.getView(position, convertView, parent);
			final AmpAdapter.MenuViewHolder menuHolder = (AmpAdapter.MenuViewHolder) view.getTag();
			
			if (isFavorites) {
				Log.d(TAG, "looking at my favorites");
				menuHolder.favorite.setButtonDrawable(R.drawable.delete_btn);
			} else {
				menuHolder.favorite.setVisibility(View.VISIBLE);
				menuHolder.favorite.setButtonDrawable(LibraryApplication.context.getResources().getDrawable(R.drawable.event_checkarrow));
				// The checked state is set both ways because recycled row views may carry the
				// state of another item.
				Item row = items.get(position);
				Log.d(TAG, "is row " + row.getName() + " favorited?: "+ row.isFavorite());
				if (row.isFavorite()) {
					menuHolder.favorite.setChecked(true);
				} else {
					menuHolder.favorite.setChecked(false);
				}

			}
			
			// The listener is attached again on every getView call, so a recycled view always
			// reports its current position to toggleFavorite.
			menuHolder.favorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "clicked delete");
					menuHolder.favorite.toggle();
					// toggle the favorite status of the corresponding item
					fragment.toggleFavorite(position);
				}
			});
			
			return view;
		}
	}	
}
