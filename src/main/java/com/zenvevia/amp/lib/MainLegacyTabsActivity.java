/*
 * Builds the main tabbed screen from menu items stored in the main database. getTabBar takes the
 * child of ParentId 0 as the root, loads that root's menu items, and adds one tab per item; each
 * tab's content is an activity intent run by a LocalActivityManager. The lifecycle methods forward
 * resume, pause and destroy to that manager, bind and unbind services around the foreground
 * period, and keep the sponsor bar matched to the current tab, whose tag starts with the item id.
 * onResume also uses up intent extras that select a tab or open a pushed item. In connected mode,
 * an AsyncTask downloads updated images and then follows static friends.
 */
package com.zenvevia.amp.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageManager;
import com.zenvevia.amp.lib.image.ImageService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainLegacyTabsActivity extends RoboSherlockFragmentActivity implements AbstractWebviewManager.WebviewManagerDelegate{
	
	private final String TAG = "DFP-MainLegacyTabsActivity";
	
	// These HEIGHT constants are used in hiding or showing the Android
	// status bar.
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	
	/**
	 * Tab icon edge in density-independent units: getTabBar multiplies it by the display density,
	 * so 32 at density 1.5 gives a 48-pixel square icon.
	 */
	private static final int TAB_IMAGE_HEIGHT = 32;
	
	/**
	 * Read again on every onResume from the HandlePush extra; a push page loads only when this is
	 * true and ItemIdToLoad is positive.
	 */
	private boolean handledPush = false;
	
	private TabHost tabHost;
	/**
	 * Menu items in tab order, so index i here is tab index i; loadPushPage relies on this to turn
	 * an item id into a tab index.
	 */
	private List<Item> tabItems;
	// Runs the tabs' activities; it follows this activity's resume, pause and destroy.
	private LocalActivityManager mLocalActivityManager;
	
	@Inject SponsorService sponsorService;
	@Inject ServiceManager serviceManager;
	@Inject FriendFinderManager ffManager;
	
	/**
	 * Filled only by loadMessageSettings from the LiteProPrefs preferences; each is false when
	 * unset.
	 */
	boolean dontShowPro;
	boolean dontShowDelete;
	private static final String PREFS_NAME = "LiteProPrefs";
	
    DatabaseService database;
    
    /**
     * Set by getTabBar when exactly one menu item exists; onCreate checks it after getTabBar and
     * then hides the tab widget.
     */
    private boolean mHideTabs = false;
    
    /**
     * Shows a dialog for each alert broadcast it receives, but only while SevereWeatherActivity
     * reports alerts as enabled.
     */
    private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Log.d(TAG, "onReceive: " + intent);
	        if (SevereWeatherActivity.isAlertsEnabled()) {
	            showWeatherAlert(context, intent);
	        }
	    }
	};
	
	/**
	 * Matches the alert action only for intents whose data URI uses the scheme added in the
	 * initializer below; showWeatherAlert reads the scheme-specific part of that URI.
	 */
	private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
	
	{
		filter.addDataScheme("alert");
	}
	
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The analytics session runs from onStart to onStop and is keyed by the flurry_key string
    	// resource.
    	FlurryAgent.onStartSession(this, 
    			getResources().getString(R.string.flurry_key));
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	FlurryAgent.onEndSession(this);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// Replaces the stored intent so the next onResume reads TabSelected, HandlePush and
    	// ItemIdToLoad from the latest launch, not the first one.
    	setIntent(intent);
    }
	
    @Override
    public void onResume() {
    	Log.d(TAG + "-onResume():", "Entered");
    	
        super.onResume();
        mLocalActivityManager.dispatchResume();
        serviceManager.resumeServices(this);
        
		// Check if we need to switch tabs because of a passed-in tab index
		int tabSelected = getIntent().getIntExtra("TabSelected", -1);
		
		Log.d(TAG, "tabSelected is " + tabSelected);
		
		// -1 means no tab was requested; resetting the extra after switching keeps later resumes
		// from forcing the user back to this tab.
		if (tabSelected != -1) {
			tabHost.setCurrentTab(tabSelected);
			tabHost.requestLayout();
			
			// Set extra back to -1
			getIntent().putExtra("TabSelected", -1);
		}
	   	
    	// Tab tags are the item id, an underscore, then a type, so a tag beginning "12_" gives id
    	// 12 for the sponsor bar; a prefix that is not a number leaves id 0.
    	String tabTag = tabHost.getCurrentTabTag();
    	int id = 0;
    	
    	if (tabTag != null) {
	    	String[] tabTagSplit = tabTag.split("_");
			
			try {
				id = Integer.parseInt(tabTagSplit[0]);
			} catch (NumberFormatException nfe) {
				Log.e(TAG, tabTagSplit[0] + " is not a number");
			}	
    	}
    	
    	Log.d(TAG, "handle sponsor1");
    	
    	sponsorService.handleSponsorBar(
    			findViewById(R.id.sponsor_bar), 
    			this, 
    			id);

    	// Registered here and unregistered in onPause, so weather alerts show only while this
    	// activity is in the foreground; the two calls must stay paired. Alerts are sent through
    	// the LocalBroadcastManager.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mAlertsReceiver, filter);
    	
    	// Paired with unbindServices in onPause, so binds and unbinds stay one-to-one across each
    	// resume and pause.
    	serviceManager.bindServices(this);
    	
    	Log.d(TAG, "about to look at push stuff");
    	
		handledPush = getIntent().getBooleanExtra("HandlePush", false);

        // Defaults to 0, and the push branch needs a positive id, so an intent without this extra
        // never loads a push page.
        int idToLoad = getIntent().getIntExtra("ItemIdToLoad", 0);
        
        Log.d(TAG, "onresume handled push:" + handledPush);
        Log.d(TAG, "onresume push id:" + idToLoad);

         if(handledPush && idToLoad > 0)
         {
        	 // Handled once; a later resume does not open it again.
        	 getIntent().removeExtra("HandlePush");
        	 loadPushPage(idToLoad);
         }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// isFinishing tells the child tab activities whether this pause comes before the activity
    	// finishes.
    	mLocalActivityManager.dispatchPause(isFinishing());
    	
    	sponsorService.pauseSponsorBar();
    	
    	serviceManager.pauseServices(this);
    	serviceManager.unbindServices(this);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mAlertsReceiver);
    }

    
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	Log.d(TAG, "start onCreate");
    	
    	Log.d(TAG, "about to bind startup services");

    	Log.d(TAG, "startup services were bound");
    	
        setContentView(R.layout.main_legacy);
        
        // Above Gingerbread, the main thread's StrictMode policy permits everything, so disk work
        // on it, such as the database queries in getTabBar, raises no violation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		    }
        
    	// Must follow setContentView, since it finds android.R.id.tabhost in the inflated layout;
    	// it also fills tabItems and mHideTabs, which the later code reads.
    	tabHost = getTabBar(savedInstanceState);
    	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				
				Log.d(TAG, "Tab Changed: " + tabId);

		    	// Tab ids built in getTabBar begin with the integer item id, so the text before
		    	// the first underscore parses to that id.
		    	String[] tabIdSplit = tabId.split("_");
		    	int id = Integer.parseInt(tabIdSplit[0]);
		    	
		    	Log.d(TAG, "handle sponsor bar - onTabChanged");

		    	sponsorService.handleSponsorBar(
		    			findViewById(
		    					R.id.sponsor_bar), 
		    			MainLegacyTabsActivity.this, 
		    			id);
			}
		});
    	
		// The image refresh runs only when the connection mode is CONNECTED_MODE; postLoadingSetup is reached
		// only through that task's completion.
		if (Factory.getConnectionMode().getCurrentMode() == ConnectionModeService.CONNECTED_MODE) {
			new DownloadImageTask().execute();
		}

		if (mHideTabs) {
			tabHost.getTabWidget().setVisibility(View.GONE);
		}
		
        Log.d(TAG, "startup completed:" + System.currentTimeMillis());
    }
    
    @Override
    protected void onDestroy() {
    	
        super.onDestroy();
        // Child tab activities are destroyed with this one.
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }
    
    /**
     * Switches to the tab holding the item with this id. If no tab matches, it opens the item's
     * own activity marked with c2dm and finishes this one; if that intent is null, nothing
     * happens. When two tabs share the id, the loop keeps the last match.
     */
    private void loadPushPage(int id) {
		
		Log.d(TAG, "start activity at id " + id);
		
		int mainTabIndex = -1;
		
		for (int i = 0; i < tabItems.size(); i++) {
			Item item = tabItems.get(i);
			if (item.getId() == id) {
				mainTabIndex = i;
			}
		}
		
		if (mainTabIndex != -1) {
			tabHost.setCurrentTab(mainTabIndex);
		} else {
			Intent i = Factory.getNavigationManager().getIntentForItemId(id);
    		
    		if (i != null) {
    			i.putExtra("c2dm", true);
    			
    			startActivity(i);
    			finish();
    		}
		}
	}
    
    public void loadMessageSettings() {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        dontShowPro = settings.getBoolean("dontShowPro", false);
        dontShowDelete = settings.getBoolean("dontShowDelete", false);
    }
    
	private TabHost getTabBar(Bundle savedInstanceState) {
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        
	    // density is a ratio to 160 dpi, so density 1.5 logs 240 dpi.
	    float dpi = metrics.density * 160f;
	    Log.d(TAG, "android phone resolution: " + dpi + "dpi");
		
		Log.d(TAG, "start getTabBar");
		
		// singleMode false lets the manager hold each tab's activity, not only the current one.
		mLocalActivityManager = new LocalActivityManager(this, false);
		
		// Gets the saved state before any tab is added, since every tab activity is started
		// through this manager.
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		
		final TabHost newTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// Setup with the manager is needed for tabs whose content is set with setContent(Intent)
		// to run their activities.
		newTabHost.setup(mLocalActivityManager);
		newTabHost.setup();
		Log.d(TAG, "is tabHost null?" + (newTabHost == null));
		
		// Each ChildId row under ParentId 0 overwrites root, so the last row returned wins; with
		// no rows, root stays 0.
		int root = 0;
		
        DatabaseService database = DatabaseManager.getMainDatabase();
        
        try {
        	// The lock is held across the query and released in finally even if the query throws.
        	database.lock();
        	
        	Cursor cursor = database.query("ItemSubItem", new String[]{ "ChildId" }, "ParentId=?", Integer.toString(0));
        	
        	while (cursor.moveToNext()) {
        		root = cursor.getInt(0);
        		Log.d(TAG, "resetting root to " + root);
        	}
        
        	cursor.close();
        } finally {
        	database.unlock();
        }
        
        Log.d(TAG, "root is " + root);
        
        tabItems = ItemManager.getMenuItems(root);
		
		if (tabItems.size() == 1) {
			mHideTabs = true;
		}
		
		TabWidget tabWidget = newTabHost.getTabWidget();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tabWidget.setDividerDrawable(null);
		}
		
		for (int i = 0; i < tabItems.size(); i++) {
			
			// create Tab
			Item item = tabItems.get(i);
			
			String imageFileName = item.getImageFileName();
			Log.d(TAG, "image name is " + imageFileName);
			
			String itemType = item.getItemType();
			// Map items are tagged with the navigation manager's map type rather than the plain
			// item type.
			if (itemType.equalsIgnoreCase("Map")) {
				itemType = Factory.getNavigationManager().getMapType(item);
			}
			
			String tabId = item.getId() + "_" + itemType;
			
			TabHost.TabSpec tabSpec = newTabHost.newTabSpec(tabId);
			
	        // Tab icon size in pixels for the current density
	        int TAB_WIDTH = (int)(TAB_IMAGE_HEIGHT * getResources().getDisplayMetrics().density);
	        Log.d(TAG, "requesting tab icon with image of size:" + TAB_WIDTH);
	        
			// The drawable is requested at TAB_WIDTH pixels; a non-null bitmap is then redrawn as
			// an exact TAB_WIDTH square with filtering, after being tagged with the screen's
			// density.
			BitmapDrawable bd = (BitmapDrawable)ImageFinder.getDrawable(imageFileName,
																		item.getImageUrl(),
																		TAB_WIDTH);
			// supports high res images
			if(bd != null){
				Bitmap original = bd.getBitmap();
				if(original != null){
					original.setDensity(getResources().getDisplayMetrics().densityDpi);
					bd = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(original, TAB_WIDTH, TAB_WIDTH, true));
				}
			}
			
			// Optional string resources tab1, tab2 and so on override the item name as the label;
			// getIdentifier returns 0 when a resource is absent, and the indicator methods then
			// use the item name.
			String tabNum = "tab" + (i + 1);
			int resId = getResources().getIdentifier(tabNum, "string", getPackageName());
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setupHoneycombIndicator(resId, bd, item, tabSpec);
			} else {
				setupStandardIndicator(resId, bd, item, tabSpec);
			}
			
			// add onto Activity
			Intent intentTab = Factory.getNavigationManager().getIntentForItem(item);
			intentTab.putExtra("isTab", true);
			// When the is_pbn flag is set, only the first tab's activity gets showSOS.
			if(getResources().getBoolean(R.bool.is_pbn) && i == 0){
				intentTab.putExtra("showSOS", true);
			}
			
			// The intent becomes tab content, which mLocalActivityManager starts when the tab is
			// shown.
			tabSpec.setContent(intentTab);
			
			newTabHost.addTab(tabSpec);
		}

		tabWidget.setStripEnabled(true);
	    
    	return newTabHost;
	}
	
	/**
	 * Because super is skipped, the framework stores no view or fragment state, and onCreate
	 * always rebuilds the tabs from the database.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Intentionally saves no state
	}
	
	/**
	 * On Honeycomb and later, the indicator is a tab_indicator layout: the drawable goes into its
	 * icon view and the label into its title view.
	 */
	private void setupHoneycombIndicator(int resId, Drawable bd, Item item, TabHost.TabSpec tabSpec) {
		
		View tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		ImageView iv = (ImageView)tabIndicator.findViewById(R.id.icon);
		TextView tv = (TextView)tabIndicator.findViewById(R.id.title);
		iv.setImageDrawable(bd);
		if (resId != 0) {
			tv.setText(getString(resId));
		} else {
			tv.setText(item.getName());
		}
		
		tabSpec.setIndicator(tabIndicator);
	}

	/**
	 * Before Honeycomb, the label and icon are set on the tab spec directly, and a null drawable
	 * is passed through unchanged.
	 */
	private void setupStandardIndicator(int resId, Drawable bd, Item item, TabHost.TabSpec tabSpec) {
		
		if (resId != 0) {
			tabSpec.setIndicator(getString(resId), bd);
		} else {
			tabSpec.setIndicator(item.getName(), bd);
		}
	}
	
	/**
	 * Hides the Android bar at the top of the window
	 */
	public void hideStatusBar() {
		
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// FLAG_FULLSCREEN hides the bar, and the tab host's top padding is cleared because no bar
		// space remains.
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		
		if (tabHost != null) {
			tabHost.setPadding(0, 0, 0, 0);
		}
	}
	
	/**
	 * Displays the Android bar at the top of the window
	 */
	public void showStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		
		if (tabHost != null) {
			// The literal 25 equals the medium-density height, not the value getStatusBarHeight
			// gives for this screen.
			tabHost.setPadding(0, 25, 0, 0);
		}
	}
	
	/**
	 * Returns a fixed height for each density rather than a measured one; for example,
	 * DENSITY_HIGH returns 38.
	 */
	public int getStatusBarHeight() {
		
		int statusBarSize = 0;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		
		// Only low, medium and high dpi are mapped; every other density reports the medium height.
		switch(displayMetrics.densityDpi) {
		
			case DisplayMetrics.DENSITY_LOW:
				statusBarSize = LOW_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				statusBarSize = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				statusBarSize = HIGH_DPI_STATUS_BAR_HEIGHT;
				break;				
			default:
				// default to MEDIUM
				statusBarSize = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
		}
		
		return statusBarSize;
	}
	
	/**
	 * Runs on the UI thread, called only from the image task's onPostExecute.
	 */
	private void postLoadingSetup() {
		ffManager.followStaticFriends(this);
	}

	/**
	 * Returns the Value of the first SponsorBarPath row in AppDomainSettings, or an empty string
	 * when there is none; the database lock is released in finally.
	 */
	public String getSponsorBarPath() {
		String returnString = "";
		
        DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			
			String sqlQuery = "SELECT Value FROM AppDomainSettings WHERE Name = 'SponsorBarPath'";
			Cursor sqlCursor = database.rawQuery(sqlQuery);
			if (sqlCursor.moveToNext()){
				returnString = sqlCursor.getString(sqlCursor.getColumnIndex("Value"));
			}
			sqlCursor.close();
		} finally {
			database.unlock();
		}

		return returnString;
	}

    @Override
    public void reloadWebview(String initialURL) {
		
	}
    
    /**
     * Only intents with a data URI in the filter's scheme reach the receiver, so getData is
     * non-null here. The message is built from the phenomena extra and the URI's scheme-specific
     * part, and the view button passes the details extra on to SevereWeatherActivity.
     */
    private void showWeatherAlert(Context context, Intent intent) {
	    Log.d(TAG, "SHOW ALERT");
	    
	    final String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
	    final String alertDetails = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
	    String scheme = intent.getData().getEncodedSchemeSpecificPart();
	    Log.d(TAG, "phenom:" + phenom);
	    Log.d(TAG, "scheme:" + scheme);
	    
	    String message = null;
	    
    	message = context.getString(R.string.dialog_text_weatheralert, phenom, scheme);
	    
	    new AlertDialog.Builder(MainLegacyTabsActivity.this)
	    		.setTitle(R.string.dialog_title_weatheralert)
		        .setMessage(message)
		        .setNegativeButton(R.string.dialog_button_dismiss, null)
		        .setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                // start new Activity with weather alert
		                Intent intent = new Intent(MainLegacyTabsActivity.this, SevereWeatherActivity.class);
		                intent.putExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS", alertDetails);
		                startActivity(intent);
		            }
		        })
		        .show();
	}
    
    /**
     * Saves each image in the updated list off the UI thread and keeps only the ones saved;
     * onPostExecute records those in the database on the UI thread, then calls postLoadingSetup.
     * It returns the full list size so failures equal size minus successes; for example, 10 listed
     * and 7 saved logs 3 failed.
     */
    private class DownloadImageTask extends AsyncTask<Void, HashMap<String, Object>, Integer> {

        List<ImageManager.ImageUrl> imagesToSave;
        ImageService imageManager = new ImageManager();
        
		@Override
		protected Integer doInBackground(Void... arg0) {
			ArrayList<ImageManager.ImageUrl> images = new ImageManager().getUpdatedImageList();
        	imagesToSave = new ArrayList<ImageManager.ImageUrl>();
            for (int i = 0; i < images.size(); i++) {
            	ImageManager.ImageUrl curImage = images.get(i);
            	if (!imageManager.saveImage(curImage)) {
            		Log.e(TAG, "Failed to save " + curImage.getImageName());
            	} else {
            		imagesToSave.add(curImage);
            	}
            }
			return images.size();
		}
		
		@Override
		protected void onPostExecute(Integer imageListSize) {
			imageManager.updateDbForSavedImages(imagesToSave);
			
			Log.d(TAG, "Downloaded " + imagesToSave.size() + " images. Failed to download:" + (imageListSize - imagesToSave.size()));
			postLoadingSetup();
		}
	}

	@Override
	public void onCompleteImageDownload() {
		
	}

	@Override
	public void onStartImageDownload() {
		
	}
}
