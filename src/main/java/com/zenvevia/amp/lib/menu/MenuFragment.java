/*
 * Shows a list of menu items and, when the "hasalphabeticalsections" argument is "true", an
 * alphabet bar whose five buttons narrow the list to All, A-F, G-L, M-R or S-Z. populateMenuItems
 * loads items from a "SubItems" id array or as the given id's children. After loading,
 * setupAlphaFilter sorts them, markAlphaSections records range boundaries, and setupAlphaButtons
 * wires the buttons and reapplies the selected range. gStart, mStart and sStart index the sorted
 * list, so they must be recomputed after each sort or reload; subMenu holds the shown slice, which
 * handleItemClick indexes. On is_pbn builds a cached-maps reminder may appear.
 */
package com.zenvevia.amp.lib.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.userguide.UserGuideManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MenuFragment extends AbstractMenuFragment
{
	public static final String PREFS_NAME = "CacheMaps";
	private static final String TAG = "Head-" + MenuFragment.class.getSimpleName();
	/**
	 * Start indexes of the G-L, M-R and S-Z ranges in the sorted list; a range with no names holds
	 * the list size. Only markAlphaSections sets them.
	 */
	protected int mStart, gStart, sStart;
	/**
	 * Filtered slice currently handed to the adapter, with any header included, so its positions
	 * differ from those in getMenuItems().
	 */
	protected List<Item> subMenu;
	protected Button afButton, glButton, mrButton, allButton, szButton;
	
	/**
	 * All five buttons are cleared first so that the show method called next leaves only the
	 * clicked one selected; setSelectedButton relies on there being a single selection.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Log.d(TAG, "CLICK");
			allButton.setSelected(false);
			afButton.setSelected(false);
			glButton.setSelected(false);
			mrButton.setSelected(false);
			szButton.setSelected(false);
			if (v==allButton) {
				showAll();
			} else if (v==afButton) {
				showAF();
			} else if (v==glButton) {
				showGL();
			} else if (v==mrButton) {
				showMR();
			} else if (v==szButton) {
				showSZ();
			}
			else {
				Log.d(TAG, "i don't know what button you clicked");
			}
		}	
	};
	
	/* Fragment Lifecycle */
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		
		if (isPbn)
		{
			// The reminder only appears when LocationInfoManager maps rootId to an id above 0.
			int mapId = LocationInfoManager.getLocationIdForId(rootId);
			if (mapId > 0) {
				showCacheReminder();
			}
		}
	}

	@Override
	public void onResume() 
	{
		Log.d(TAG + "-onResume():", "Entered");
		
		super.onResume();

		// setupAlphaButtons needs the view and all five buttons to exist; it reapplies whichever
		// range was selected, or All the first time.
		if (getMenuItems() != null && getMenuItems().size() > 0) { setupAlphaButtons(); }

        // With billing enabled and an adapter already bound, the list is reloaded through
        // populateMenuItems and rebound, then setupAlphaFilter sorts it and recomputes the
        // boundaries for the new contents.
        if (getActivity().getResources().getBoolean(R.bool.has_billing))
        {
        	ListView lv = (ListView) getActivity().findViewById(android.R.id.list);

            if (lv != null)
            {
            	 Log.d(TAG, "lv is not null");
            	lv.invalidate();
            	lv.invalidateViews();
            	ListAdapter mAdapter = lv.getAdapter();
            	if (mAdapter != null){
            		 Log.d(TAG, "mAdapter not null items.size=" + getMenuItems().size());
            		 setMenuItems(populateMenuItems(rootId));
	            	 setupHeaderI();
	            	 getAdapter().init(getActivity(), getRootItem(), getMenuItems(), MenuAdapter.MenuType.ITEM);
	            	 setListAdapter(getAdapter());
	            	 if (getMenuItems().size() > 0) { setupAlphaFilter(); }
	            	 lv.getAdapter();
            	}
            }
        }
	}
	
	@Override
	public void onFinishedLoading() {
		super.onFinishedLoading();
		// The item list is complete only at this point, so the sorting and boundary marking happen
		// here.
		setupAlphaFilter();
	}

	/**
	 * 
	 * Alpha marker sliders handle loading of sublists 
	 * when their button is clicked, these methods change
	 * the appearanced and list content to align with what
	 * the button clicked on represents.
	 */
	public void setupAlphaFilter() {
		// Both guards return quietly: without arguments the bar flag can't be read, and without a
		// view the bar can't be found.
		if(getArguments() == null)
		{
			return;
		}
		
		if (getView() == null) {
			return;
		}
		
		String alphaBoolean = getArguments().getString("hasalphabeticalsections");
		
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing argument
		// gives false and hides the bar.
		boolean showAlphaBar = Boolean.parseBoolean(alphaBoolean);
		
		LinearLayout alphaBar = (LinearLayout) getView().findViewById(R.id.alpha_bar);
		
		if(showAlphaBar){
			alphaBar.setVisibility(View.VISIBLE);
			
			// Sorts the fragment's own list in place, so getMenuItems() and every later index into
			// it see the alphabetical order; names compare ignoring case, so "apple" comes before
			// "Banana".
			Collections.sort(this.getMenuItems(), new Comparator<Item>(){
			      @Override
			      public int compare(Item l1, Item l2) {
			    	  // headers sort before everything else
			    	  if(l1.getItemType().equalsIgnoreCase("header")){
			    		  return -1;
			    	  } else if(l2.getItemType().equalsIgnoreCase("header")) {
			    		  return 1;
			    	  } else {
			    		  return l1.getName().compareToIgnoreCase(l2.getName());
			    	  }
			      }});
			
			// Boundaries must follow the sort because they are positions in the sorted list.
			markAlphaSections();
			setupAlphaButtons();
		} else {
            if (alphaBar != null)
            {
                alphaBar.setVisibility(View.GONE);
            }
		}
	}
	
	/**
	 * Records the first index, header left out, whose name starts at or after 'g', 'm' and 's';
	 * a letter range with no name starts at the end of the list. Every boundary is tested on each
	 * item, so with sorted names A, N, T you get gStart=1, mStart=1, sStart=2 (G-L empty), and
	 * with N, T alone gStart=0, mStart=0, sStart=1. An empty name throws at charAt(0).
	 */
	protected void markAlphaSections() {
		int i = 0;
		int size = this.getMenuItems().size();
		gStart = mStart = sStart = size;
		for (Item item : this.getMenuItems()) {
			char first = item.getName().toLowerCase().charAt(0);
			boolean header = item.getItemType().equalsIgnoreCase("header");
			if (gStart == size && first >= 'g' && !header) {
				gStart = i;
			}
			if (mStart == size && first >= 'm' && !header) {
				mStart = i;
			}
			if (sStart == size && first >= 's' && !header) {
				sStart = i;
			}
			
			
			i++;
		}
	}
	
	protected void setupAlphaButtons(){
		
		allButton = (Button) getView().findViewById(R.id.all_button);
		afButton = (Button) getView().findViewById(R.id.af_button);
		glButton = (Button) getView().findViewById(R.id.gl_button);
		mrButton = (Button) getView().findViewById(R.id.mr_button);
		szButton = (Button) getView().findViewById(R.id.sz_button);
		
		allButton.setOnClickListener(mClickListener);
		afButton.setOnClickListener(mClickListener);
		glButton.setOnClickListener(mClickListener);
		mrButton.setOnClickListener(mClickListener);
		szButton.setOnClickListener(mClickListener);

		setSelectedButton();
	}
	
	/**
	 * Reapplies the current selection, checking A-F, G-L, M-R and S-Z in that order; with none
	 * selected All is chosen, which is the state right after the fragment starts.
	 */
	public void setSelectedButton(){
		
		if(afButton.isSelected()){
			showAF();
		}
		else if(glButton.isSelected()){
			showGL();
		}
		else if(mrButton.isSelected()){
			showMR();
		}
		else if(szButton.isSelected()){
			showSZ();
		}
		else {
			allButton.setSelected(true);
			showAll();
		}
	}
	
	protected void showAll() {
		getAdapter().update(getMenuItems());
		allButton.setSelected(true);
	}
	
	protected void showAF() {
		int start = 0;
		// A header at position 0 is skipped so that A-F starts at the first named item; reading
		// index 0 here, as getSubMenu also does, needs a non-empty list.
		if (this.getMenuItems().get(0).getItemType().equalsIgnoreCase("header")) {
			start = 1;
		}
		// gStart equal to start means no name comes before G. Example: [header, Apple, Grape]
		// gives start 1 and gStart 2, so getSubMenu(1, 2) shows [header, Apple], while [header,
		// Grape] gives gStart 1 and shows only the header.
		if (gStart != start){
			Log.d(TAG,"show af: " + gStart);

			subMenu = getSubMenu(start, gStart);
			getAdapter().update(subMenu);
		}
		else{
			List<Item> emptyList = new ArrayList<Item>();
			Item firstItem = this.getMenuItems().get(0);
			if (firstItem.getItemType().equalsIgnoreCase("header")) {

				emptyList.add(0, firstItem);
			}
			getAdapter().update(emptyList);
		}
		afButton.setSelected(true);
	}
	
	protected void showGL() {
		// gStart never exceeds mStart, and the two are equal when no name falls in G-L; the slice
		// is then an empty list, without the header.
		if(gStart < mStart) {
			Log.d(TAG,"show gl: " + gStart + " " + mStart);

			subMenu = getSubMenu(gStart, mStart);
		}
		else {
			subMenu = new ArrayList<Item>();
		}

		getAdapter().update(subMenu);
		glButton.setSelected(true);
	}
	
	protected void showMR() {
		if(mStart < sStart) {
			Log.d(TAG,"show mr: " + mStart + " " + sStart);

			subMenu = getSubMenu(mStart, sStart);
		}
		else {
			subMenu = new ArrayList<Item>();
		}
		getAdapter().update(subMenu);
		mrButton.setSelected(true);
	}
	
	protected void showSZ() {
		// sStart equals the list size when no name starts at S or later.
		if(sStart < this.getMenuItems().size()) {
			Log.d(TAG,"show sz: " + sStart + " " + this.getMenuItems().size());

			subMenu = getSubMenu(sStart, this.getMenuItems().size());
		}
		else {
			subMenu = new ArrayList<Item>();
		}
		getAdapter().update(subMenu);
		szButton.setSelected(true);
	}
	
	/**
	 * Returns getMenuItems() from start inclusive to end exclusive, copied into a new list so that
	 * it is not a view of the main list, which later sorts reorder. A header at position 0 is
	 * prepended, e.g. [header, Apple, Grape, Melon] with start 2 and end 3 gives [header, Grape].
	 */
	protected List<Item> getSubMenu(int start, int end) {
		Item firstItem = this.getMenuItems().get(0);
		boolean addHeader = false;
		if (firstItem.getItemType().equalsIgnoreCase("header")) {
			addHeader = true;
		}
		List<Item> menu = new ArrayList<Item>(this.getMenuItems().subList(start, end));
		if (addHeader) {
			menu.add(0, firstItem);
		}
		
		return menu;
	}

	private void showCacheReminder() {
		// Mode 0 is the private mode; the flag defaults to true until the user chooses not to be
		// reminded.
		SharedPreferences settings = LibraryApplication.context.getSharedPreferences(PREFS_NAME, 0);
		boolean showReminder = settings.getBoolean("showCacheReminder", true);
		
		if (showReminder){
	        String[] items = new String[] { "More Information", "Don't Remind Me Again", "OK"};
	        LayoutInflater factory = LayoutInflater.from(getActivity());
	        View content = factory.inflate(R.layout.dialog_remember_cache, null);
	
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle("");
	        builder.setView(content);
	
	        ListView lv = (ListView) content.findViewById(R.id.list);
	        lv.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
	        final AlertDialog dialog = builder.create();
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                // Row 0 opens the user guide at the cached-maps bookmark and leaves the dialog
	                // open; row 1 stores false with commit, which writes synchronously, so later
	                // calls skip the dialog; row 2 just closes it.
	                if (position == 0) {
	                   Intent intent = UserGuideManager.getUserGuideIntent(getActivity());
	                   intent.putExtra("bookmark", "cached_maps_instructions");
	                   startActivity(intent);
	                } else if (position == 1) {
	                   SharedPreferences settings = LibraryApplication.context.getSharedPreferences(PREFS_NAME, 0);
	              	   SharedPreferences.Editor editor = settings.edit();
	              	   editor.putBoolean("showCacheReminder", false);
	              	   editor.commit();
	              	   dialog.dismiss();
	                } else {
	                	dialog.dismiss();
	                }
	            }
	        });
	        dialog.show();
		}
	}
	
	@Override
	public List<Item> populateMenuItems(int id) 
	{
		Log.d(TAG + "-populateMenuItems():", "ENTER id=" + id);
		// first see if there is a SubItems argument
		int[] subItems = getArguments().getIntArray("SubItems");
		List<Item> list;
		
		// Any non-null array, even an empty one, takes the id-list path; getArguments() must be
		// non-null here, unlike in setupAlphaFilter, which checks.
		if (subItems != null) {
			list = ItemManager.getItemsForIds(toList(subItems));
		} 
		else {
			list = ItemManager.getMenuItems(id);
		}
		
		Log.d(TAG + "-populateMenuItems():", "list.size()=" + list.size());
		return list;
	}
	
	/**
	 * Boxes each int in order; an empty array gives an empty list.
	 */
	protected List<Integer> toList(int[] array) {
		List<Integer> list = new ArrayList<Integer>(array.length);
		for(int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
		return list;
	}

	@Override
	public void handleItemClick(long id, int position) {
		// id -1 is ignored; otherwise id is used as a list index, into subMenu while a letter
		// range is selected, else into the full list; a null allButton, when the buttons were
		// never set up, also picks the full list.
		if (id != -1) {
			if (allButton != null && !allButton.isSelected()) {
				Item i = subMenu.get((int)id);
				Factory.getNavigationManager().handleItemClickAndLoadActivity(this.getActivity(), this.getMapId(), i);
			}
			else {
				Item i = this.getMenuItems().get((int)id);
				Factory.getNavigationManager().handleItemClickAndLoadActivity(this.getActivity(), this.getMapId(), i);
			}
		}
	}
	
}
