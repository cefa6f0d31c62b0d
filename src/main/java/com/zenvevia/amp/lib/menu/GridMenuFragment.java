/*
 * Shows a grid of menu items for the current rootId. An AsyncTask loads the items off the UI
 * thread. Back on the UI thread, a trailing footer item is split off into a WebView, a leading
 * header item is moved into a static header layout, and the rest feed the injected
 * ImageMenuAdapter. The fragment's menuItems list is shared with the adapter and with the click
 * listener, which indexes it by the adapter's item id. The load task starts in onCreateView and is
 * cancelled on destroy, view teardown or detach; when purchases are enabled, each completed
 * purchase refreshes the grid.
 */
package com.zenvevia.amp.lib.menu;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.HeaderI;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.billing.Purchase;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

public class GridMenuFragment extends AmpFragment implements MenuManager.MenuDataSource, HeaderI{
	private static final String TAG = "Head-GridMenuFragment";
   
	/**
	 * Filled by the load task on a background thread. Once the header and footer are removed, it
	 * is the same list object the adapter shows, so grid positions line up with click ids.
	 */
	private List<Item> menuItems;
     
    private Item header;
    /**
     * Set in onPostExecute when the last loaded item has type footer, after it is taken out of
     * menuItems.
     */
    private Item footer;
   
    @Inject private MenuManager menuManager;
    @Inject private BillingManager billingManager;

    @Inject public ImageMenuAdapter adapter;
  
    private GridView gridView;
	/**
	 * The pending load task, or null when none is running; setupUIElements starts a new one only
	 * while this is null.
	 */
	private DownloadMenuItems downloadMenuItemsTask;


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.grid_menu);
        
        setupBackground(view.findViewById(R.id.main_layout));
        
        gridView = (GridView)view.findViewById(R.id.grid_view);
        
        // gridView must already be assigned here, because the load task started inside
        // setupUIElements builds the grid into it when it finishes.
        setupUIElements(view);
        setupOnItemClickListener();

        return view;
    }

    @Override
    public void onPause() {
    	super.onPause();

    	// getChildAt covers only the child views currently attached, so indices past them return
    	// null, hence the null check. Clearing each drawable's callback means it no longer calls
    	// back into its ImageView while the fragment is paused.
    	int count = gridView.getCount();
    	for (int i = 0; i < count; i++) {
    	    View obj = gridView.getChildAt(i);
    	    if (obj != null) {
    	    	ImageView imageView = (ImageView)obj.findViewById(R.id.image);
    	    	if (imageView != null && imageView.getDrawable() != null) {
    	    		imageView.getDrawable().setCallback(null);
    	    	}
    	    }
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Re-binds visible cells on return, so state read during binding, such as purchase status
    	// shown by text colour, is current.
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	cancelDownloadMenuTask();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	cancelDownloadMenuTask();
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	cancelDownloadMenuTask();
    }
    
    /**
     * Called from onDestroy, onDestroyView and onDetach. Nulling the field makes later calls
     * no-ops, and a cancelled AsyncTask does not run onPostExecute.
     */
    private void cancelDownloadMenuTask() {
    	if (downloadMenuItemsTask != null) {
    		downloadMenuItemsTask.cancel(true);
    		downloadMenuItemsTask = null;
    	}
    }
    
    private void setupGridView(List<Item> items) {
    	// Must run before adapter.init: setupHeaderI removes the header from menuItems, and items
    	// is that same list, so the adapter never receives the header.
    	setupHeaderI();
        adapter.init(getActivity(), getRootItem(), items, rootId);
        gridView.setAdapter(adapter);
        
        /*
         * If purchases are enabled, refresh the adapter whenever a purchase completes.
         */
        if (LibraryApplication.getAppDomainSettingBoolean("purchasesenabled", false)){
        	billingManager.setPurchaseListener(new BillingManager.OnPurchaseListener() {
				@Override
				public void onPurchaseComplete(Purchase purchase) {
					adapter.notifyDataSetChanged();
				}
        	});
        }
    }
    
	public void setupOnItemClickListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// id comes from the adapter's getItemId, which returns the position, so it indexes
            	// menuItems directly.
            	Item row = menuItems.get((int)id);
            	Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, row);
            }
        });
	}
	
	public void setupUIElements(View view) {
		Log.d("Head-GridMenuFragment-setupUIElements():", "view=" + view);
		
		setupInfoBar(view);

    	// Guards against a second load while one is pending. The field is cleared in onPostExecute
    	// only when a view exists, and also by cancelDownloadMenuTask.
    	if (downloadMenuItemsTask == null) {
			downloadMenuItemsTask = new GridMenuFragment.DownloadMenuItems();
			downloadMenuItemsTask.execute(new Void[] {});
    	}
    }
    
    /**
     * Renders an item's HTML content, here the footer, into the given WebView after WebViewManager
     * reformats it for the item's type.
     */
    private void setupWebview(Item row, WebView v) {
    	String content = row.getContent();
    	WebViewManager wvMan = new WebViewManager(-1);
    	String data = wvMan.reformatHtml(content, row.getItemType());
    	
		// With the drawable resource folder as base URL, relative image references in the HTML
		// resolve against the app's drawables.
		v.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "UTF8", null);
		v.setVisibility(View.VISIBLE);
		v.setVerticalScrollBarEnabled(false);
		v.setHorizontalScrollBarEnabled(false);
		v.getSettings().setJavaScriptEnabled(true);
		v.setBackgroundColor(0);
		
		v.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("internal")) {
					url = url.replaceFirst("internal://", "");
					// if it ends with a slash remove slash
					if(url.endsWith("/")) {
						url = url.substring(0, url.length() - 1);
					}
					int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(url));
					Item item = ItemManager.getItemForId(itemId);
					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
				}
				else if(url.startsWith("http")) {
					// http and https links open in UrlActivity, titled "Info - " plus the host
					// activity's Name extra, or the information string when that extra is absent.
					Intent i = new Intent(getActivity(), UrlActivity.class);
					String title = getActivity().getIntent().getStringExtra("Name");
					if (title != null) {
						title = "Info - " + title;
					}
					else {
						title = getString(R.string.information);
					}
					i.putExtra("Name", title);
					i.putExtra("Content", url);
					startActivity(i);
				}
				
				// Returning true for every URL means the WebView itself never navigates; links
				// with any other scheme are simply dropped.
				return true;
			}
			
		});
    }
    
    /**
     * Loads menu items for rootId off the UI thread, then builds footer and grid on the UI thread.
     */
    class DownloadMenuItems extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            menuItems = ItemManager.getMenuItems(rootId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
              super.onPostExecute(result);

              // A null view means the fragment's view was torn down meanwhile, so nothing is built
              // and the task field is left as it is.
              if (getView() != null) {
	              // Only the last entry is checked for type footer, ignoring case; it is removed
	              // so the grid never shows it.
	              if (menuItems.size() > 0 && menuItems.get(menuItems.size() - 1).getItemType().equalsIgnoreCase("footer")) {
	            	  footer = menuItems.remove(menuItems.size() - 1);
	            	  setupWebview(footer, (WebView)getView().findViewById(R.id.footer));
	              }
	              setupGridView(menuItems);
	              downloadMenuItemsTask = null;
              }
        }
    }

	/**
	 * These MenuDataSource callbacks do nothing here, because this fragment loads its items
	 * through DownloadMenuItems instead.
	 */
	@Override
	public List<Item> populateMenuItems(int level) {
		return null;
	}

	@Override
	public void setupListAdapter() {
		
	}

	@Override
	public void onFinishedLoading() {
	}

	@Override
	public void setupHeaderI() {
        // Returns early when no items are loaded or the grid is not set up. Otherwise it adds the
        // view of a leading header item first and then removes that item from menuItems.
        List<Item> li = menuItems;
        if (li == null || li.size() == 0) {
            Log.d("Head-GridMenuFragment-setupHeaderI():", "list=NULL or EMPTY");
        	return;
        }

    	Log.d("Head-GridMenuFragment-setupHeaderI():", "list=" + li.size());
    	
    	GridView lv = gridView;
    	if (lv == null) {
            Log.d("Head-GridMenuFragment-setupHeaderI():", "lv=NULL");
    		return;
    	}
    	
        Item itemHeader = getHeaderItem();
        
      if (itemHeader != null) {
      	addHeaderItem(itemHeader);
      	removeHeaderItem(itemHeader);
      }
	}
	
	/*
	 * Get Header Item from ListItems
	 */
   @Override
	public Item getHeaderItem ()
	{
    	// Only index 0 is considered: it is the header when its type is header in any case,
    	// otherwise null is returned. items must be non-null, as setupHeaderI checks; the loop
    	// only logs.
    	List<Item> items = menuItems;
    	Item result = null;
    	
        Log.d ("Head-GridMenuFragment-getHeaderItem():", "items.size()=" + items.size());
        for (Item item : items) {
            Log.d ("Head-GridMenuFragment-getHeaderItem():", "item="+item.getName()+ " type="+item.getItemType());
		}

        if (items.size() > 0) {
        	Item item = items.get(0);
        	if (item.getItemType().equalsIgnoreCase("header")) {
        		result = item;
        	}
           }		
		return result;
	}// getHeaderItem()

	protected List<Item> getMenuItems() {
		return menuItems;
	}

	/*
	 * Add the header item's view to the static header layout.
	 */ 
	@Override
	public void addHeaderItem (Item itemHeader)
	{
		GridView gridView = this.gridView;
    	List<Item> li = getMenuItems();

    	// headertype chooses the widget. image gives an ImageView, rotatingimage a rotating header
    	// built inside linear_list_container, and anything else, including a missing value, an
    	// HTML WebView.
    	String headerType = itemHeader.getItemExtraProps().get("headertype");
    	boolean isStatic = itemHeader.getItemExtraPropertyBool("isStatic", false);
    	Log.d("Head-GridMenuFragment-addHeaderItem():", "headerType=" + headerType + " isStatic="+isStatic);
    	
    	// The isStatic property is read and logged but overridden here, so every header goes into
    	// l_header_static and the scroll branches below are not taken.
    	isStatic = true; // header always acts as a static one
    	
        LinearLayout l_header_static = (LinearLayout)getView().findViewById(R.id.l_header_static);
        LinearLayout l_header_scroll = null;
    	
        if (isStatic) {
            Log.d("Head-GridMenuFragment-setupHeaderI():", "using STATIC header");
        	l_header_static.setVisibility(View.VISIBLE);
        } else {
            Log.d("Head-GridMenuFragment-setupHeaderI():", "using SCROLL header");
        	l_header_static.setVisibility(View.GONE);
        }
    	
		Log.d("Head-GridMenuFragment-setupHeaderI():", "li.size()=" + li.size());
		for (int i=0; i < li.size(); i++) {
			Item item = li.get(i);
			Log.d("Head-GridMenuFragment-setupHeaderI():", "i="+i + " name=" + item.getName() + " type=" + item.getItemType());
		}
		Log.d("Head-GridMenuFragment-setupHeaderI():", "headerType=" + headerType + " isStatic="+isStatic);
        
        if (headerType != null && headerType.equalsIgnoreCase("image")) {
            Log.d("Head-GridMenuFragment-setupHeaderI():", "image header");
        	// create simple ImageView
        	ImageView iv = (ImageView)getActivity().getLayoutInflater().inflate(R.layout.cell_image_header, null);
			ImageView i_header = headerFactory.setupImageHeader(iv, itemHeader);
			
			if (isStatic) {
				l_header_static.addView(i_header);
			} else {
				l_header_scroll.addView(i_header);
			}
        }
        else if (headerType != null && headerType.equalsIgnoreCase("rotatingimage")) {
            Log.d("Head-GridMenuFragment-setupHeaderI():", "rotatingimage header");

            LinearLayout linear_list_container = (LinearLayout) getView().findViewById(R.id.linear_list_container);
            View rl_header = staticHeaderManager.setupRotatingImageHeader3(linear_list_container, getActivity(), itemHeader);
            
            if (isStatic) {
            	l_header_static.addView(rl_header);
            } else {
            	l_header_scroll.addView(rl_header);
            }
        }
        else { 
            Log.d("Head-GridMenuFragment-setupHeaderI():", "html header");

            // create simple WebView
            WebView v = (WebView)getActivity().getLayoutInflater().inflate(R.layout.cell_header, null);
            WebView w_header = headerFactory.setupHtmlHeader(getActivity(), v, itemHeader);
            // The header fills the layout's width, with its height wrapping the content.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //width, height  
            
            if (isStatic) {
                Log.d("Head-GridMenuFragment-setupHeaderI():", "adding content to SCROLL l_header");
            	l_header_static.addView(w_header, lp);
            } else {
            	l_header_scroll.addView(w_header, lp);
            }
        }
	}


	@Override
	public void removeHeaderItem(Item headerItem) {
    	List<Item> parentItems = menuItems;
		// Removes index 0 when its type is Header in any case. An empty list would make get(0)
		// throw, but setupHeaderI only calls this after getHeaderItem found a header.
		if (parentItems.get(0) != null && (parentItems.get(0).getItemType().equalsIgnoreCase("Header"))) {
               // the header is always the first entry, so remove it
                    parentItems.remove(parentItems.get(0));
        }
	}

}
