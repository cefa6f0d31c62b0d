/*
 * Shows the tour menu as a list: a fixed-text web-view header at row 0, a "My Tour" row at row 1
 * for the user's custom tour, and one row per tour below that. The fragment loads the root item's
 * menu items and rebuilds the injected TourMenuAdapter on each resume once those items exist. Taps
 * on row 1 open CustomTourActivity with this fragment's arguments, taps on row 2 and below go to
 * the navigation manager with the item at position minus 2, and taps on the header do nothing.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

public class TourMenuFragment extends AbstractMenuFragment{
	
	@Override
	public List<Item> populateMenuItems(int currentRootItemId) {
		return ItemManager.getMenuItems(currentRootItemId);
	}
	private final String TAG = this.getClass().getName();

	@Inject TourMenuAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Rebuilt on each resume so the "My Tour" row reflects the current custom tour; the first
		// time, the menu download calls it once the items are in.
		if (getMenuItems() != null) {
			setupListAdapter();
		}
	}
	
	@Override
	public void setupListAdapter() {
		// onResume calls this only when getMenuItems() is not null, since this log line reads its
		// size.
		Log.d(TAG, "setup tour list adapter. numItems:" + getMenuItems().size());
		
		// Fixed intro text for the header; unlike TourFragment, it is not read from the arguments.
		String contentString = "Create your own custom tour of the National Mall and Memorial Parks, or choose one of the many pre-defined tours created by the " +
				"National Park Service.";
		adapter.init(getActivity(), getRootItem(),  getMenuItems(), contentString);
		setListAdapter(adapter);
		
		ListView lv = getListView();
        lv.setDividerHeight(1); 
        
        // important to dither naturally over the painting colors of the screen
        lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		setupOnItemClickListener();
	}

	public void handleItemClick(long id, int position) {
		// Row 0 is the header and falls through both branches.
		if(position == 1){
			Intent intent = new Intent(getActivity(), CustomTourActivity.class);
			// The tour menu's own extras give My Tour its root item, content and tourmapid.
			intent.putExtras(getArguments());
			startActivity(intent);
		}else if(position>=2){
			Log.d(TAG, "onItemClick");
			// Example: position 3 selects menu item 1.
			int realPosition = position - 2;
			Item item = getMenuItems().get(realPosition);
			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
		}
	}

	public static class TourMenuAdapter extends AmpAdapter{
		public static final String TAG = "TourMenuAdapter";

		
		private LayoutInflater mInflater;
		/**
		 * These rows start at list position 2, after the header and My Tour.
		 */
		private List<Item> menuItems;
		/**
		 * While null, item rows show the com_nextarrow drawable.
		 */
		private String indImageName;
		String headerString;

		@Inject
		public TourMenuAdapter(Activity activity) {
			super(activity);
		}
		
		public void init(Activity activity, Item item, List<Item> items, String contentString) {
			super.init(item);
			menuItems = items;
			mInflater = LayoutInflater.from(activity);
			
			headerString = contentString;
		}
		
		public int getCount() {
			// The header and My Tour rows are always present, so an empty menu still has count 2.
			return menuItems.size()+2;
		}

		@Override
		public int getViewTypeCount() {
			// Set count to 2 because there are 2 kinds of views
			// - the special view with the WebView, and the normal menu item views
			return 2;
		}

		public Object getItem(int i) {
			// Returns the position itself, not an Item; handleItemClick reads items from the
			// fragment's list instead.
			return i;
		}
		
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Only the header has its own type; My Tour and the menu rows share type 1 and the
			// same cell layout, so their views are recycled between them.
			if(position == 0){
				return 0;
			}else{
				return 1;
			}
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position==0){
				Log.d(TAG, "setting up header");

				convertView = setupHeader(convertView);
			}else{
				Item row;
				TourMenuAdapter.MenuViewHolder menuHolder;
				
				if(position == 1){
					// The custom tour's first item supplies the icon; without one, a placeholder
					// Item carrying the custom tour image is built.
					row = TourManager.getCustomTourFirstItem();
					
					if(row == null) {
						row = new Item();
						row.setImageFileName("custom_tour_icon.jpg");
						row.setImageUrl("images.example/");
					}
					
					// Name and type are set on whichever object is used, so the row always reads
					// My Tour and never takes the NoItems branch.
					row.setName("My Tour");
					row.setItemType("Tour");
				}else{
					row = menuItems.get(position-2);
				}
		        if (convertView == null) {
					convertView = mInflater.inflate(R.layout.cell_menu, null);
					
					menuHolder = new TourMenuAdapter.MenuViewHolder();
					menuHolder.text = (TextView) convertView.findViewById(R.id.name);
					menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
					menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
							
					convertView.setTag(menuHolder);
				} else {
					menuHolder = (TourMenuAdapter.MenuViewHolder) convertView.getTag();
				}
				
				menuHolder.text.setText(row.getName());
				if (row.getItemType().equalsIgnoreCase("NoItems")) {
					menuHolder.icon.setImageDrawable(null);
					menuHolder.nextarrow.setImageDrawable(null);
				}
				else {

					getFormatter().loadIcon(position, row.getImageUrl(), -1, menuHolder.icon);

					if(indImageName==null){
						menuHolder.nextarrow.setImageResource(R.drawable.com_nextarrow);
					}
					else{
						menuHolder.nextarrow.setImageDrawable(ImageFinder.getDrawable(indImageName, row.getImageUrl()));
					}
				}
			}
	        return convertView;
		}
		
		private View setupHeader(View convertView) {
			TourMenuAdapter.HeaderViewHolder headerHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_header, null);
				
				headerHolder = new TourMenuAdapter.HeaderViewHolder();
				headerHolder.webview = (WebView) convertView.findViewById(R.id.webview);

				convertView.setTag(headerHolder);
			}
			else {
				headerHolder = (TourMenuAdapter.HeaderViewHolder) convertView.getTag();
			}
			headerHolder.webview.setHorizontalScrollBarEnabled(false);
			// consume all touches so the header does not scroll
			headerHolder.webview.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d(TAG, "Touched header. don't move!");
					return true;
				}
			});
		        		
			// The wrapped text is kept apart, so each rebuild of the header wraps headerString once.
			String wrappedHeader = "<div style=\"color:#FFFFFF\"><p>" + headerString +"</p></div>";
			
			Log.d(TAG, "headerString:"+wrappedHeader);
			
			WebViewManager wvMan = new WebViewManager(-1);
			String html = wvMan.reformatHtml(wrappedHeader, "tour");
			
			Log.d(TAG, "setting background color");

			// A transparent page background lets the tour_bar_color resource set next show
			// through.
			headerHolder.webview.setBackgroundColor(0);
			headerHolder.webview.setBackgroundResource(R.color.tour_bar_color);
			// Padding is 10 pixels on each side.
			headerHolder.webview.setPadding(10, 10, 10, 10);
			headerHolder.webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
			
			return convertView;
		}
  
		class MenuViewHolder {
			TextView text;
			ImageView icon;
			ImageView nextarrow;
		}
		
		class HeaderViewHolder {
			WebView webview;
		}
	}
}
