/*
 * Shows a searchable list of locations under a root map item, optionally limited to a box around
 * the device's position. onCreate and onNewIntent read the intent extras through
 * handleSearchCriteria, which sets up the "All Locations"/"Near Me" toggle and starts an
 * UpdateListTask. The task runs a SQL query in the background, turns the returned item paths into
 * the root's direct children, sorts them by name and hands them to the injected MenuAdapter.
 * Search submissions relaunch this activity with a query extra. Each loading dialog is kept in a
 * shared list so onDestroy can dismiss any that is still showing.
 */
package com.zenvevia.amp.lib.locations;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationsActivity extends AMPListActivity {
	
    /**
     * Menu item id compared in onOptionsItemSelected; an item whose id is 1 starts a local search.
     */
    private final int SEARCH =1;
    
    private Item rootItem;
	private String searchQuery;
	private boolean nearMe;
    /**
     * Device position passed in by the launcher as "currLocation"; when it is null the near-me
     * toggle stays hidden and the near-me query is never used.
     */
    private Location currentLocation;
    /**
     * Written by UpdateListTask on its background thread and read by onPostExecute and the click
     * listener, which indexes it by list position.
     */
    private List<Item> locationItems;
    /**
     * Each UpdateListTask adds its dialog in onPreExecute and removes it in onPostExecute, so
     * whatever remains here belongs to tasks still running when onDestroy dismisses them.
     */
    private final List<ProgressDialog> loadingDialogs = new ArrayList<ProgressDialog>();
    
    @Inject MenuAdapter adapter;
    private static final String TAG = "LocationsActivity";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG,"onCreate");
        Log.d(TAG,"extras has:");
        if(getIntent().getExtras() != null)
        {
        	for(String key : getIntent().getExtras().keySet()){
        		Log.d(TAG, key + ":" + getIntent().getStringExtra(key));
        	}
        }
        // Fills in a default item type on the intent itself, so later getIntent() readers see
        // "Locations".
        if(getIntent().getStringExtra("ItemType") == null)
        	getIntent().putExtra("ItemType", "Locations");
        nearMe = getIntent().getBooleanExtra("nearMe", false);
        rootId = getIntent().getIntExtra("mapId", 0);
        rootItem = (Item) getIntent().getSerializableExtra("Item");
        // Without an "Item" extra, a bare item with id 0 serves as the adapter's root.
        if(rootItem == null) {
        	rootItem = new Item();
        	rootItem.setId(0);
        }
        Log.d(TAG,"setting rootId to " + rootId);
        setContentView(R.layout.locations);
        
        nearMe = false;
        currentLocation = (Location) getIntent().getParcelableExtra("currLocation");
        
        RelativeLayout locationsLayout = (RelativeLayout) findViewById(R.id.locations_layout);
		setupBackground(locationsLayout);
        
        setupListView();
        
        // Must run after setContentView because it finds the toggle group and its buttons in the
        // layout.
        handleSearchCriteria();
        
    }

	private void setupListView() {
		ListView lv = getListView();
        lv.setDividerHeight(0);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG,"selected location item");
				// While locationItems is empty the list holds only the "NoItems" placeholder row;
				// this check keeps a click on that row from indexing an empty list.
				if(locationItems.size() > 0)
				{
					Item item = locationItems.get((int) id);
					Factory.getNavigationManager().handleItemClickAndLoadActivity(LocationsActivity.this, rootId, item);
				}
				
			}
        });
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so handleSearchCriteria reads the new query and nearMe extras
		// rather than the ones this activity first started with.
		setIntent(intent);
		handleSearchCriteria();
	}

	private void handleSearchCriteria() {
		searchQuery = getIntent().getStringExtra("query");
        // A missing query becomes "", and the LIKE patterns then match every non-null value.
        if(searchQuery == null)
        {
	        searchQuery = "";
        }
        RadioGroup group = (RadioGroup) findViewById(R.id.toggle);
        
        if(currentLocation == null)
        {
        	group.setVisibility(View.GONE);
        	
        }
        else
        {
        	// The extra wins when present; otherwise the current toggle state is kept.
        	nearMe = getIntent().getBooleanExtra("nearMe", nearMe);
        	group.setVisibility(View.VISIBLE);
        	RadioButton leftButton = (RadioButton) findViewById(R.id.leftButton);
        	RadioButton rightButton = (RadioButton) findViewById(R.id.rightButton);
        	
        	Log.d(TAG,"Setting right button to : " + nearMe);
        	// On the first call the listener below is not attached yet, so restoring the state
        	// here does not launch an extra UpdateListTask.
        	if(nearMe)
        		rightButton.toggle();
        	
        	
        	leftButton.setText("All Locations");
        	rightButton.setText("Near Me");
        	group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

    			public void onCheckedChanged(RadioGroup group, int checkedId) {
    				// Each change reruns the whole query on a new task; tasks started in quick
    				// succession each show their own dialog.
    				nearMe = (checkedId == R.id.rightButton);
    				UpdateListTask task = new UpdateListTask();
    				task.execute();
    			}
        	});
        }
        Log.d(TAG,"Updating locations list with search query: " + searchQuery + " and nearMe = " + nearMe);
        // Runs once per call whether or not the toggle is shown.
        UpdateListTask task = new UpdateListTask();
		task.execute();
	}

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.search_menu, menu);
    	SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    	SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
    	
    	searchView.setSubmitButtonEnabled(true);
    	// Links the action-bar search field to the searchable configuration declared for this
    	// activity.
    	searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    	
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
    		
			public boolean onQueryTextSubmit(String query) {
				Log.d(TAG,"text submit");
				
	        	// Relaunches this activity with the query; nearMe false starts each new search in
	        	// "All Locations" mode, while mapId and currLocation carry the current scope and
	        	// position forward.
	        	Intent intent = new Intent(LocationsActivity.this,LocationsActivity.class);
	        	intent.putExtra("nearMe", false);
        		intent.putExtra("query", query);
        		Log.d(TAG,"setting mapId:" + rootId);
	        	intent.putExtra("mapId", rootId);
	        	intent.putExtra("currLocation", currentLocation);
	        	startActivity(intent);
	        	return true;
			}

			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the view's default handling; only submission
				// searches.
				return false;
			}
		});
    	
    	super.onCreateOptionsMenu(menu);
		return true;
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) { 
	        case SEARCH:  
	        		// After this, typed keys also start a local search.
	        		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	        		onSearchRequested();
	                return true;
			default: 
		              return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses dialogs of unfinished tasks, since otherwise only their onPostExecute would
		// dismiss them.
		for(ProgressDialog dialog : loadingDialogs)
		{
			if(dialog.isShowing())
				dialog.dismiss();
		}
		loadingDialogs.clear();
		super.onDestroy();
	}

   class UpdateListTask extends AsyncTask<Void, Void, Void> {
	
	   ProgressDialog loadingDialog;

	   
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	loadingDialog = ProgressDialog.show(LocationsActivity.this, "", " Loading. Please wait ... ", true);
	    	loadingDialogs.add(loadingDialog);
	    }
	    
		protected Void doInBackground(Void... params) {
			// When onCreate found no "mapId", this falls back to the "Id" extra and then re-reads
			// "mapId". If both are absent rootId stays 0 and getLocationResults switches to a
			// global search.
			if(rootId == 0)
			{
				rootId = getIntent().getIntExtra("Id", 0);
			}
			if(rootId == 0) {
				rootId = getIntent().getIntExtra("mapId", 0);
			}
			
			
			
			// Runs off the UI thread; the database lock is taken inside getLocationPaths.
			locationItems = getLocationResults(rootId,searchQuery,currentLocation);
			Log.d(TAG, "sorting");
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
	        // An empty result shows one placeholder row whose text depends on the mode and the
	        // query, e.g. nearMe true with query "" gives "No locations are near you."
	        if(locationItems.size() > 0)
	        {
	        	adapter.init(LocationsActivity.this, rootItem, locationItems, MenuAdapter.MenuType.ITEM);
	        	setListAdapter(adapter);
	        }
	        else
	        {
	        	if(nearMe) 
	        	{
	        		if(searchQuery.equals(""))
	        		{
	        			setupEmptyListAdapter("No locations are near you.");
	        		}
	        		else 
	        		{
	        			setupEmptyListAdapter("No results for locations near you.");
					}
	        	}
	        	else
	        	{
	        		if(searchQuery.equals(""))
	        		{
	        			setupEmptyListAdapter("No locations to display.");
	        		}
	        		else
	        		{
	        			setupEmptyListAdapter("No search results found.");
	        		}
	        	}
	        	
	        }
	        // Removed from the shared list first so onDestroy will not dismiss it again.
	        if(loadingDialog != null)
	        {
	        	loadingDialogs.remove(loadingDialog);
	        	if(loadingDialog.isShowing())
	        		loadingDialog.dismiss();
	        }
	    }
	}
	
	private void setupEmptyListAdapter(String text)
	{
		adapter.init(LocationsActivity.this, rootItem, getNoItemsList(text), MenuAdapter.MenuType.ITEM);
		setListAdapter(adapter);
	}
	
	/**
	 * Builds a one-element list holding an item of type "NoItems" whose name is the message to
	 * show.
	 */
	private ArrayList<Item> getNoItemsList(String text) {
		ArrayList<Item> noItems = new ArrayList<Item>();
        Item noItem = new Item();
        noItem.setItemType("NoItems");
        noItem.setName(text);
        noItems.add(noItem);
		return noItems;
	}

	
	private ArrayList<String> getLocationPaths(int rootId, String searchQuery,Location currentLocation)
	{
		ArrayList<String> paths = new ArrayList<String>();
        String path;
		DatabaseService database = DatabaseManager.getMainDatabase();
        Cursor cursor; 
        try {
        	// The lock is released in finally even if the query throws; the cursor is closed
        	// before unlocking.
        	database.lock();
        	cursor = runSearchQuery(rootId,searchQuery,currentLocation,database);
	        while(cursor.moveToNext())
	        {
	        	// Column 0 is the parent path with the location id and a trailing '/' appended by
	        	// the query.
	        	path=cursor.getString(0);
	        	Log.d(TAG, "found path:" + path);
	        	String newPath = removeMapPrefix(path,rootId);
	        	// Paths with no component equal to rootId come back null and are dropped.
	        	if(newPath != null && newPath.trim().length() > 0)
        			paths.add(newPath);
	        }
	        cursor.close();
        }finally {
        database.unlock();
        }
        return paths;
	}

	private Cursor runSearchQuery(int rootId, String searchQuery,Location currentLocation, DatabaseService database) {
		String query;
		// The near-me search needs both the toggle on and a known position; otherwise the broader
		// query below runs.
		if(nearMe && currentLocation != null) {
			
			if(searchQuery == null)
				searchQuery = "";

			// Doubling single quotes keeps the text inside the SQL string literals, e.g. O'Hare
			// becomes O''Hare.
			searchQuery = searchQuery.replaceAll("'", "''");

			String whereClause="";
		    if(rootId != 0)
		    {
		    	// Substring match on the digits of rootId; removeMapPrefix later keeps only paths
		    	// with a component exactly equal to rootId.
		    	whereClause = " AND Path LIKE '%" + rootId + "%'";
		    }
		    
		    // The two settings are offsets added to and subtracted from the position; for latitude
		    // 40.0 and NearMeLat 0.5 the latitude window is 39.5 to 40.5.
		    double nearMeLat = Double.parseDouble(LibraryApplication.getAppDomainSetting("NearMeLat"));
		    double nearMeLon = Double.parseDouble(LibraryApplication.getAppDomainSetting("NearMeLon"));
		    double westBound = currentLocation.getLatitude() - nearMeLat;
		    double eastBound = currentLocation.getLatitude() + nearMeLat;
		    double southBound = currentLocation.getLongitude() - nearMeLon;
		    double northBound = currentLocation.getLongitude() + nearMeLon;	
		    		
		      
			Log.d(TAG, "using query 2");
			
			// Unions three sets of location ids: locations linked through ItemLocation to matching
			// pages, matching menu items, and matching location items, with keywords starting with
			// '$' never matched. Each id is joined to its parent path through ItemSubItem and kept
			// only if its Location coordinates fall inside the box.
			query = "SELECT Path || MatchingLocationId || '/' FROM (" +
					
					"SELECT DISTINCT ItemLocation.LocationId AS MatchingLocationId FROM (" +
				
					"SELECT Item._id AS MatchingItemId " +
					"FROM Item " +
					"LEFT JOIN ItemKeywords ON ItemKeywords.ItemID = Item._id " +
					"LEFT JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID " +
					"WHERE " +	
						"(" +
							"Item.Name LIKE '%%" + searchQuery + "%%' " +
							"OR Item.Content LIKE '%%" + searchQuery + "%%' " +
							"OR (keywords.keyword LIKE '%%" + searchQuery + "%%' AND Keywords.Keyword NOT LIKE '$%%')" +
						") " + 
					
					"AND Item.ItemType = 'page') " +
					
					"INNER JOIN ItemLocation ON ItemLocation.ItemId = MatchingItemId "+
				
					"UNION" +
				
					" SELECT Item._id AS MatchingLocationId FROM Item " +
					
					"LEFT JOIN ItemKeywords ON ItemKeywords.ItemID = Item._id " +
					"LEFT JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID " +
					
					"WHERE " +
					"(" +
						"Item.Name LIKE '%%" + searchQuery + "%%' " +
						"OR Item.Content LIKE '%%" + searchQuery + "%%' "+
						"OR (Keywords.Keyword LIKE '%%" + searchQuery + "%%' AND Keywords.Keyword NOT LIKE '$%%')) " +
					"AND Item.ItemType = 'menu' " +
					
					" UNION" +
					" SELECT Item._id AS MatchingLocationId FROM Item " +
					
					"LEFT JOIN ItemKeywords on ItemKeywords.ItemID = Item._id " +
					"LEFT JOIN Keywords on Keywords._id = ItemKeywords.KeywordID " +
					"WHERE (Item.Name LIKE '%%" + searchQuery + "%%' " +
						"OR Item.Content LIKE '%%" + searchQuery + "%%' " +
						"OR (Keywords.Keyword LIKE '%%" + searchQuery + "%%' AND Keywords.Keyword NOT LIKE '$%%')) "+
					"AND Item.ItemType = 'location') " +
					
					"INNER JOIN ItemSubItem on ItemSubItem.ChildId = MatchingLocationId " +
					"inner join Location on MatchingLocationId = Location.ItemId " +
					
					"WHERE" +
					" (Location.Latitude BETWEEN " + westBound + " AND " + eastBound + ") " +
					"AND (Location.Longitude BETWEEN "+ southBound + " AND " + northBound + ")" + 
					 whereClause + " ORDER BY Path";
		}
		else
		{
			if(searchQuery == null)
				searchQuery = "";
			
			searchQuery = searchQuery.replaceAll("'", "''");
			
			String whereClause="";
		    if(rootId != 0)
		    {
		    	// Same substring filter as in the near-me branch, but here it is the query's only
		    	// WHERE clause because there are no coordinate conditions.
		    	whereClause = " WHERE Path LIKE '%" + rootId + "%'";
		    }
			
			Log.d(TAG, "using query 1");
			
			// Unions the location ids of matching events, matching location items and locations
			// linked to matching pages, then joins each id to its parent path through ItemSubItem,
			// ordered by path.
			query = "SELECT Path || MatchingLocationId || '/' " +
					"FROM (" +

						"SELECT DISTINCT Event.LocationIds AS MatchingLocationId " +
						"FROM (" +
							
							"SELECT Item._id AS MatchingItemId " +
							"FROM Item" + 
							" LEFT JOIN ItemKeywords ON ItemKeywords.ItemID = Item._id " +
							" LEFT JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID " +
							" WHERE " +
								"(Item.Name LIKE '%%" + searchQuery + "%%' OR Item.Content LIKE '%%" + searchQuery + "%%'" +
								" OR (Keywords.Keyword LIKE '%%" + searchQuery + "%%' AND Keywords.Keyword NOT LIKE '$%%'))" +
							" AND Item.ItemType = 'event')" +
						" INNER JOIN Event on Event.ItemId = MatchingItemId" +
	
						 " UNION" +
						
						" SELECT Item._id AS MatchingLocationId " +
						"FROM Item " +
						" LEFT JOIN ItemKeywords ON ItemKeywords.ItemID = Item._id " +
						" LEFT JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID " +
						" WHERE " +
							"(Item.Name LIKE '%%" + searchQuery + "%%' OR Item.Content LIKE '%%" + searchQuery + "%%'" +
							" OR (Keywords.Keyword LIKE '%%" + searchQuery + "%%' AND Keywords.Keyword NOT LIKE '$%%'))" +
						" AND Item.ItemType = 'location'" +
						" UNION " +
						
						" SELECT DISTINCT ItemLocation.LocationId AS MatchingLocationId " +
						"FROM " +
						" (SELECT Item._id AS MatchingItemId " +
						"FROM Item " + 
						" LEFT JOIN ItemKeywords ON ItemKeywords.ItemID = Item._id " +
						" LEFT JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID " +
						" WHERE " +
							"(Item.Name LIKE '%%" + searchQuery + "%%' OR Item.Content LIKE '%%" + searchQuery + "%%'" +
							" OR (Keywords.Keyword LIKE '%%" + searchQuery + "%%' "+
							" AND Keywords.Keyword NOT LIKE '$%%')) " +
						"AND Item.ItemType = 'page') " +
					" INNER JOIN ItemLocation ON ItemId = MatchingItemId) " +
				
					" INNER JOIN ItemSubItem ON ItemSubItem.ChildId = MatchingLocationId" +
					
					whereClause+ " ORDER BY Path";
		}
		Log.d(TAG, "query is " + query);
		Cursor cursor =  database.rawQuery(query);
		return cursor;
	}
	

	// Returns the part of the path after the last component equal to rootId, or null if it is not found.
	private String removeMapPrefix(String path,int rootId) {
		Log.d(TAG,"map id is " + rootId);
		// For path "3/12/45/" and rootId 12 the split gives 3, 12, 45 (the trailing empty piece is
		// dropped); scanning from the end, 12 matches and the result is "/45/". A path ending in
		// rootId yields "/".
		String[] pathComponents = path.split("/");
		String lastComponent = "";
		String newPath = "";
		Log.d(TAG,"split path into " + pathComponents.length + " pieces");
		
		for(int i = pathComponents.length-1; i >= 0; i--)
		{
			lastComponent = pathComponents[i];
			Log.d(TAG,"looking at component:" + lastComponent);
			
			try
			{
				int lastComponentInt = Integer.parseInt(lastComponent);
				if(lastComponentInt == rootId)
				{
					newPath = "/";
					for(int j= i+1; j < pathComponents.length; j++)
					{
						newPath += pathComponents[j] + "/";
					}
					Log.d(TAG,"removed prefix:"+newPath);
					return newPath;
				}
			}catch(NumberFormatException e)
			{
				// Non-numeric pieces, such as the empty leading piece of "/3/12/", are logged and
				// the scan continues.
				Log.e(TAG,"removeMapPrefix: " + pathComponents[i] + " is not a number");
			}
		}
		return null;
	}

	private Collection<Item> getChildren(List<String> paths) {
		
		String[] pathComponents;
		Item item;
		Integer key;
		Map<Integer,Item> items = new HashMap<Integer,Item>();
		
		for(String path : paths)
		{
			if(path != null){
			
				// Trims one slash at each end, so "/45/78/" becomes "45/78" and its first
				// component, 45, is the root's direct child. A path of "/" becomes "", which fails
				// to parse and is skipped.
				if(path.startsWith("/"))
					path = path.substring(1);
				if(path.endsWith("/"))
					path = path.substring(0, path.length()-1);
				
				pathComponents = path.split("/");
				
				try
				{
					key = Integer.valueOf(pathComponents[0]);
					// Reuses the item already built for this key, so several paths through the
					// same child merge into one entry, each path adding its next component as a
					// sub-item.
					item = items.get(key); 
					if(item == null)
					{
						item = ItemManager.getItemForId(key);
					}
					
					// Items without a name are left out, which keeps comparatorItemName free of
					// null names.
					if(item.getName() != null)
					{
						if(pathComponents.length >= 2)
							item.addSubItem(Integer.valueOf(pathComponents[1]));
						items.put(key, item);
					}
				}catch(NumberFormatException e) {
					Log.e(TAG,"Not a number");}
			}
		}
		return items.values();
	}
	
	private List<Item> getLocationResults(int rootId, String searchQuery,Location currentLocation) {
		List<Item> locations;
		if(rootId == 0)
		{
			// rootId 0 means no map scope, so the item-wide search replaces the path-based query
			// and its results are not re-sorted here.
			locations = ItemManager.getGlobalSearchResults(searchQuery);
		}
		else
		{
			ArrayList<String> locationPaths = getLocationPaths(rootId, searchQuery,currentLocation);
			locations = new ArrayList<Item>(getChildren(locationPaths));
			Collections.sort(locations, comparatorItemName);
		}
		return locations;
	}
	
	/**
	 * Orders by name ignoring case; relies on getChildren having dropped unnamed items.
	 */
	Comparator<Item> comparatorItemName = new Comparator<Item>()
	{
		public int compare(Item obj1, Item obj2) {
			return obj1.getName().compareToIgnoreCase(obj2.getName());
		}
	};

}
