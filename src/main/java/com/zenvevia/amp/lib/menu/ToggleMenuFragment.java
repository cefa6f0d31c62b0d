/*
 * Shows the child items of rootId as up to four action-bar tabs, each backed by a ViewPager page.
 * Creating the view starts a DownloadMenuItems task that loads items off the main thread. Its
 * onPostExecute removes a leading header and a trailing footer, adds one tab per qualifying item,
 * and only then sets the pager adapter. Tab selection moves the pager, and page swipes select the
 * matching tab. The task is cancelled in onDestroyView, onDestroy and onDetach.
 */
package com.zenvevia.amp.lib.menu;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.zenvevia.amp.lib.web.WebViewManager;

import java.util.ArrayList;
import java.util.List;

public class ToggleMenuFragment extends AmpFragment implements ActionBar.TabListener{
	private static final String TAG = "ToggleMenuFragment";
	/**
	 * Caps both the number of tabs and the offscreen page limit, so every tab page stays built.
	 */
	private static final int TABS_MAX_ALLOWED = 4;
	private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Filled only in onPostExecute. Tab i and adapter page i refer to the same item.
     */
    private List<Item> menuItems = new ArrayList<Item>();
    private DownloadMenuItems downloadMenuItemsTask;
    private ActionBar actionBar;
    private Item header;
    private Item footer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.toggle_menu);
		setupUIElements(view);
		setupBackground(view.findViewById(R.id.main_layout));
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getActivity().getSupportFragmentManager());
        actionBar = getActivity().getActionBar();
        actionBar.setHomeButtonEnabled(false);
        // Tab navigation mode is required for the tabs added in onPostExecute to be shown.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        mViewPager = (ViewPager) view.findViewById(R.id.toggle_pager);
        mViewPager.setOffscreenPageLimit(TABS_MAX_ALLOWED);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the tab calls onTabSelected, which sets the pager to this same page.
                actionBar.setSelectedNavigationItem(position);
            }
        });
        
		return view;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		cancelDownloadMenuTask();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		cancelDownloadMenuTask();
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		cancelDownloadMenuTask();
	}
	
	private void cancelDownloadMenuTask(){
		// Clearing the field makes later calls do nothing and lets setupUIElements start a fresh
		// task.
		if (downloadMenuItemsTask != null){
			downloadMenuItemsTask.cancel(true);
			downloadMenuItemsTask = null;
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		 // When the given tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	public void setupUIElements(View view){
		setupInfoBar(view);
		
		// Avoids starting a second download while one is still pending.
		if(downloadMenuItemsTask==null){
			downloadMenuItemsTask = new DownloadMenuItems();
			downloadMenuItemsTask.execute();
		}
	}
	
	class DownloadMenuItems extends AsyncTask<Void,Void,Void>{
		List<Item> tempItems;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread. tempItems is read only in onPostExecute, on the main
			// thread.
			tempItems = ItemManager.getMenuItemsNoHeaders(rootId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			
			// getView() is null when the view was destroyed before loading finished, and in that
			// case the loaded items are dropped.
			if(getView() != null){
				// These header and footer checks run on the loaded items before they are
				// appended, so a header or footer is taken out and never becomes a tab.
				if(tempItems.size() > 0 && tempItems.get(0).getItemType().equalsIgnoreCase("header")){
					header = tempItems.remove(0);
					ViewGroup parent = (ViewGroup) getView().findViewById(R.id.main_layout);
					if(parent != null)
						setupStaticHeader(parent, header);
				}
				
				if(tempItems.size() > 0 && tempItems.get(tempItems.size()-1).getItemType().equalsIgnoreCase("footer")){
					footer = tempItems.remove(tempItems.size()-1);
					setupWebview(footer, (WebView) getView().findViewById(R.id.footer));
				}
					
				downloadMenuItemsTask = null;
				int count = 0;
				for (int i = 0; i < tempItems.size(); i++) {
					Intent intent = Factory.getNavigationManager().getIntentForItem(tempItems.get(i));
					// Stops after four tabs. For example, six qualifying items yield tabs for the
					// first four only.
					if (count >= TABS_MAX_ALLOWED) {
						break;
					}
					// Only items that pass checkMenuType become tabs. Other items are skipped
					// without consuming a slot.
					if (checkMenuType(intent.getStringExtra("menutype"), tempItems.get(i).getItemType())) {
						count++;
						menuItems.add(tempItems.get(i));
						// Create a tab with text corresponding to the page title defined by
			            // the adapter. Also specify this fragment, which implements
			            // the TabListener interface, as the callback (listener) for when
			            // this tab is selected.
			                actionBar.addTab(actionBar.newTab().setText(tempItems.get(i).getName()).setTabListener(ToggleMenuFragment.this));
					}
				}
				
				// Set after menuItems is filled, so getCount matches the number of tabs.
				mViewPager.setAdapter(mAppSectionsPagerAdapter);
			}
		}
		
		private boolean checkMenuType(String menuType, String itemType) {
			boolean b = false;
			// A null menu type always rejects the item. Otherwise it qualifies for the "gallery"
			// menu type or for item types "rssfeed" and "page", all compared ignoring case.
			if (menuType != null && (menuType.equalsIgnoreCase("gallery") || itemType.equalsIgnoreCase("rssfeed") || itemType.equalsIgnoreCase("page"))) {
				b = true;
			}
			
			return b;
		}
	}
	
	private void setupWebview(Item item, WebView webview){
		final String content = item.getContent();
		WebViewManager wvMan = new WebViewManager(-1);
		String html = wvMan.reformatHtml(content, item.getItemType());
		// The base URL points at the app's drawable resources, so relative references in the
		// footer HTML resolve there.
		webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
		webview.setVisibility(View.VISIBLE);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setWebViewClient(new WebViewClient() {
	
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {

		        if (url.startsWith("internal")) {
		            String rowId = url.replaceFirst("internal://", "");
		            if (rowId.endsWith("/")) {
		                rowId = rowId.substring(0, rowId.length() - 1);
		            }
		            int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
		            Item item = ItemManager.getItemForId(itemId);
		            Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
		        }
		        else if (url.startsWith("http")){
			        Intent intent = new Intent(ToggleMenuFragment.this.getActivity(), UrlActivity.class);
					String title = ToggleMenuFragment.this.getActivity().getIntent().getStringExtra("Name");
					if(title != null){
						title = "Info - " + title;
					}
					else{
						title = ToggleMenuFragment.this.getString(R.string.information);
					}
					intent.putExtra("Name", title);
					intent.putExtra("Content", url);
					startActivity(intent);
		        }
		        return true;
		    }
		});
	}
	
	 /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one
     * of the sections/tabs/pages.
     */
	 public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		    public AppSectionsPagerAdapter(FragmentManager fm) {
		        super(fm);
		    }

		    @Override
		    public Fragment getItem(int i) {
		            {
		            	// Builds the page fragment from the intent that the navigation manager
		            	// gives for the item.
		            	Intent intent = Factory.getNavigationManager().getIntentForItem(menuItems.get(i));
		            	Fragment fragment = Factory.getNavigationManager().getFragment(intent);
		            	intent.putExtra("IsTopLevel", true);
		            	fragment.setHasOptionsMenu(true);
		            	return fragment;
		            }
		    }

		    @Override
		    public int getCount() {
		        return menuItems.size();
		    }
		}
}
