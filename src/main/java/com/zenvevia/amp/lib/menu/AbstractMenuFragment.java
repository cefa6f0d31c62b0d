/*
 * Base list fragment for menu screens; storing the items, downloading them and init are all handed
 * to an injected MenuManager, and this class acts as that manager's data source. onCreateView
 * inits the manager on the inflated view, onActivityCreated reads the map id, and onResume or
 * becoming visible starts a download until onFinishedLoading marks it done. setupListAdapter
 * builds the list in order: a leading "header" item is turned into a list header and removed from
 * the items, then the adapter, divider and click listener are set. Subclasses supply the items
 * through populateMenuItems(int) and handle clicks through handleItemClick.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.google.inject.Inject;

import java.util.List;

public abstract class AbstractMenuFragment extends AmpListFragment implements MenuManager.MenuDataSource {
	private final String TAG = "Head-AbstractMenuFragment";
	@Inject private MenuAdapter adapter;
	@Inject private MenuManager menuManager;
	@Inject private HeaderFactory headerFactory;
	@Inject private StaticHeaderManager staticHeaderManager;
	/**
	 * Taken from the "MapId" argument, 0 when absent.
	 */
	private int mapId;
	/**
	 * Set once by onFinishedLoading and never cleared here; it stops any further download being
	 * started.
	 */
	private boolean finishedLoading;
	/**
	 * The scroll header already added to the list, kept so that a later header setup reuses it
	 * instead of adding a second one.
	 */
	private LinearLayout scrollHeaderView;
	public int getRootId() {
		
		return rootId;
	}
	public void setRootId(int rootId) {
		
		this.rootId = rootId;
	}
	
	public int getMapId()
	{
		return mapId;
	}
	
	protected List<Item> getMenuItems(){ 
		
		List<Item> list = menuManager.getMenuItems(); 
		if(list != null){
			Log.d(TAG + "-getMenuItems():", "Entered size="+ menuManager.getMenuItems().size());
		}else{
			Log.d(TAG + "-getMenuItems():", "Entered size=" + "NULL");
		}
		return list;
	}
	
	protected void setMenuItems(List<Item> menuItems){ 
		menuManager.setMenuItems(menuItems);
	}
	
	protected Item getItem(int position){ return menuManager.getItem(position);}
	
	protected MenuManager getMenuManager() {
		return menuManager;
	}
    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	mapId = getArguments().getInt("MapId", 0);
    }
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupBackground();
	}
	@Override
    public void onResume() {
		Log.d(TAG + "-onResume():", "Entered" );
    	super.onResume();
    	// A download starts only while loading is unfinished and the host is not MainActivity; in
    	// every other case the adapter is just refreshed.
    	if(!finishedLoading && !(getActivity() instanceof MainActivity)){
    		menuManager.startMenuDownload();
    	}
    	else if (adapter != null)  adapter.notifyDataSetChanged();
    }
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Stops a running item download, whose views are gone; onResume starts it again.
    	menuManager.onDestroy();
    }
    @Override
    public void setUserVisibleHint (boolean isVisibleToUser)
    {
    	super.setUserVisibleHint(isVisibleToUser);
    	// The item is read only for the log line below.
    	Item item  = ItemManager.getItemForId(getRootId());
    	Log.d(TAG + "-setUserVisibleHint():", "isVisibleToUser=" + isVisibleToUser + " item=" + item);
    	if(isVisibleToUser){
    		// Init runs here only if onCreateView has not already done it.
    		if(!menuManager.isInitialized()){
    			menuManager.init(getActivity(), getArguments().getInt("Id"), this, getArguments());
    		}
    		// Items already present are shown at once; otherwise a download starts unless loading
    		// has finished.
    		if(menuManager.hasMenuItems())
    			menuManager.setListShown(true);
    		else{
    			if (!finishedLoading)
    				menuManager.startMenuDownload();
    		}
    	
    	}
    }
    
    public void setupBackground() {
		View layout = getView().findViewById(R.id.menu_layout);
		setupBackground(layout);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.menu);
    }
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		// The manager is inited on every new view so that it works with this view rather than an
		// earlier one.
		View view = super.onCreateView(inflater, container, savedInstanceState, layout);
		menuManager.init(getActivity(), getArguments().getInt("Id"), this, getArguments());
    	menuManager.onCreateView(view);
		return view;
	}
	protected void setListAdapter(){
    	Log.d("Head-AbstractMenuFragment-setListAdapter():", "getMenuItems().size()=" +  getMenuItems().size());
    	// The adapter is built from the manager's current items, so the header item must already
    	// be gone by this point.
    	adapter.init(getActivity(), getRootItem(), menuManager.getMenuItems(), MenuAdapter.MenuType.ITEM);
        getListView().setAdapter(adapter);
        setListAdapter(adapter);
    }
    public MenuAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(MenuAdapter adapter) {
		this.adapter = adapter;
	}
	/**
	 * The header setup must come before the adapter, because it removes the leading header item
	 * from the list the adapter is given.
	 */
	@Override
	public void setupListAdapter(){
		Log.d(TAG + "-setupListAdapter():", "Entered");
		setupHeaderI();
    	ListView lv = getListView();
    	setListAdapter();	
    	setupDivider(lv);
    	lv.setCacheColorHint(0);
    	lv.setBackgroundColor(0);
    	Log.d("Head-AbstractMenuFragment-setupListAdapter():", "setup onItemClick");
    	setupOnItemClickListener();
    }
 
    @Override
    public Item getHeaderItem(){
    	Item ret = null;
    	// Needs a non-empty list; setupHeaderI checks this before calling. Only index 0 can count
    	// as a header.
    	Item itemHeader =  getMenuItems().get(0); 
		Log.d(TAG + "-setupHeaderI():", "h.getItemType()=" + itemHeader.getItemType());
    	if(itemHeader.getItemType().toLowerCase().equals("header"))
    		ret = itemHeader;
    	return ret;
    }
    
    @Override
    public void setupHeaderI(){
    	List<Item> list = getMenuItems();
    	// A null or empty list, or a list view that does not exist yet, leaves the list without a
    	// header.
    	if(list == null || list.size() == 0){
    		Log.d(TAG + "-setupHeaderI():", "list=" + "NULL or EMPTY");
    		return;
    	}
    	Log.d(TAG + "-setupHeaderI():", "list=" + list.size());
    	ListView lv = getListView();
    	
    	if(lv == null){
    		Log.d(TAG + "-setupHeaderI():", "lv=" + "NULL");
    		return;
    	}
    	// A leading header item is shown as a list header instead of a menu row
    	Item itemHeader = getHeaderItem();
    	if(itemHeader != null){
    		addHeaderItem(itemHeader);
    		// The header item is taken out of the menu rows once it has been shown as a header, so
    		// it does not appear twice.
    		removeHeaderItem(itemHeader);
    	}
    }
    @Override
    public void addHeaderItem(Item itemHeader){
    	ListView lv = getListView();
		
		// A missing "headertype" falls through to the HTML header below.
		String headerType = itemHeader.getItemExtraProps().get("headertype");

		boolean isStatic =  itemHeader.getItemExtraPropertyBool("isStatic", false);
		Log.d(TAG + "-addHeaderItem():", "headerType=" + headerType  + " isStatic=" + isStatic );
		LinearLayout l_header_static = (LinearLayout)getView().findViewById(R.id.l_header_static);

		LinearLayout l_header_scroll = null;
		
		// A count above zero means a scroll header was added on an earlier call, so that view is
		// cleared and reused instead of stacking another header view.
		int hc = lv.getHeaderViewsCount();
		Log.d(TAG + "-addHeaderItem():", "hc=" + hc );
		if(hc> 0 ){
			Log.d(TAG + "-setupHeaderI():", "using EXISTING lv.header" );
			l_header_scroll= scrollHeaderView;
			l_header_scroll.removeAllViews();
		}
		else{
			Log.d(TAG + "-setupHeaderI():", "creating NEW lv.header" );
			l_header_scroll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.header_layout_scroll, null);
			scrollHeaderView = l_header_scroll;
			lv.addHeaderView(l_header_scroll);
		}
		// Exactly one of the two containers is left visible and emptied: the pinned static one or
		// the scroll header that moves with the list.
		if(isStatic){
			Log.d(TAG + "-setupHeaderI():", "using STATIC header" );
			l_header_static.setVisibility(View.VISIBLE);
			l_header_static.removeAllViews();
			l_header_scroll.setVisibility(View.GONE);
		}
		else{
			Log.d(TAG + "-setupHeaderI():", "using SCROLL header" );
			l_header_scroll.setVisibility(View.VISIBLE);
			l_header_scroll.removeAllViews();
			l_header_static.setVisibility(View.GONE);
		}
		Log.d(TAG + "-addHeaderItem():", "headerType=" + headerType  + " isStatic=" + isStatic);
		// The type is compared without regard to case, so "Image" and "IMAGE" both choose the
		// image header.
		if(headerType != null && headerType.equalsIgnoreCase("image")){
			Log.d(TAG + "-addHeaderItem():", "image header" );
			ImageView imageView = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.cell_image_header, null);
			ImageView imageHeader = headerFactory.setupImageHeader(imageView, itemHeader);
			if(isStatic)
				l_header_static.addView(imageHeader);
			else
				l_header_scroll.addView(imageHeader);
		}
		else if(headerType != null && headerType.equalsIgnoreCase("rotatingimage")){
			// This header is built against the list container view before it is placed in the
			// static or scroll container.
			Log.d(TAG + "-addHeaderItem():", "rotatingimage header" );
			LinearLayout parent = (LinearLayout)getView().findViewById(R.id.linear_list_container);
			View rl_header = staticHeaderManager.setupRotatingImageHeader3(parent, getActivity(), itemHeader);
			if(isStatic)
				l_header_static.addView(rl_header);
			else
				l_header_scroll.addView(rl_header);
		}
		else{
			Log.d(TAG + "-addHeaderItem():", "html header" );
			
			WebView webview = (WebView) getActivity().getLayoutInflater().inflate(R.layout.cell_header, null);
			WebView htmlHeader = headerFactory.setupHtmlHeader(getActivity(), webview, itemHeader);
			// The HTML header fills the container's width, and its height follows its content.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			Log.d(TAG + "-addHeaderItem():", "adding content to SCROLL l_header" );
			if(isStatic){
				Log.d(TAG + "-addHeaderItem():", "adding content to STATIC l_header" );
				l_header_static.addView(htmlHeader, lp);
			}
			else{
				Log.d(TAG + "-addHeaderItem():", "adding content to SCROLL l_header" );
				l_header_scroll.addView(htmlHeader, lp);
			}
		}
    }
    
    @Override
    public void removeHeaderItem(Item itemHeader){
		List<Item> li = getMenuItems();
		Log.d(TAG + "-setupHeaderI():", "before li.size()=" + li.size());
		Log.d(TAG + "-setupHeaderI():", "removing FIRST item");
    	// Index 0 is removed whatever item is passed in; the caller passes the item it found at
    	// index 0.
    	getMenuItems().remove(0);
    	Log.d(TAG + "-setupHeaderI():", "after li.size()=" + li.size());
    	
    }
    public void setupOnItemClickListener(){
    	ListView lv = getListView();
    	// Clicks from this listener and from onListItemClick both go to handleItemClick, with the
    	// id first and the position second.
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	handleItemClick(id, position);
            }
          });	
    }
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        handleItemClick(id, position);
    }
    public abstract void handleItemClick(long id, int position);
    /**
     * Fills the menu for the current root id.
     */
    public List<Item> populateMenuItems(){ return populateMenuItems(rootId); }
    @Override
    public abstract List<Item> populateMenuItems(int rootId);
	public boolean isFinishedLoading() {
		return finishedLoading;
	}
	@Override
	public void onFinishedLoading() {
		Log.d(TAG + "-onFinishedLoading():", "Entered");
		this.finishedLoading = true;
	}

	/**
	 * Package-visible constants with the values 1, 2 and 3, readable by subclasses.
	 */
	final int INFO = 1;
	final int SOS = 2;
	final int GPSMAP = 3;
}
