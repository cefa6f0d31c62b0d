/*
 * Hosts one content fragment inside a drawer layout and sets up what surrounds it: the action bar,
 * the side drawer, sponsor and ad views, the analytics session and the post-launch work. onCreate
 * picks the fragment from a class-name tag, a fragment passed in, or an item named by the
 * launching intent. It attaches that fragment to R.id.layout, then sets up the drawer and, on a
 * fresh launch, a revision check and a post-launch task. The launching intent's extras act as
 * shared state: IsTopLevel, Name, Id, Item and others are read by many methods and rewritten when
 * handleItemSelected swaps fragments. Lifecycle callbacks forward to the injected helper, and
 * onPostLaunchCompleted chains an ad refresh, a data-collection form and subscription setup.
 */
package com.zenvevia.amp.lib.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.CheckRevisionTask;
import com.zenvevia.amp.lib.Constants;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.PostLaunchTask;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ServiceManager;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.datacollection.DataCollectionFormManager;
import com.zenvevia.amp.lib.datacollection.DataCollectionFragment;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.messaging.DownloadMessagesCallable;
import com.zenvevia.amp.lib.slider.DrawerHandledListener;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.subscriptions.TaskPushRegistration;
import com.zenvevia.amp.lib.subscriptions.Topic;
import com.zenvevia.amp.lib.subscriptions.TopicUtils;
import com.zenvevia.amp.lib.sync.SyncNowHelper;
import com.zenvevia.amp.lib.util.AsyncPreferenceUtil;
import com.zenvevia.amp.lib.util.Utils;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.inject.Inject;

import java.util.List;

/**
 * Registered with the slide menu as its DrawerHandledListener (see onCreate), so the menu can call
 * handleItemSelected and closeDrawer. Passed to the post-launch task so that onPostLaunchCompleted
 * runs when the task finishes.
 */
public class AmpFragmentActivity extends RoboSherlockFragmentActivity implements DrawerHandledListener, PostLaunchTask.PostLaunchCompletedListener {
	
	/**
	 * Preference file and key for automatic drawer opening: SHOW_DRAWER reads as true until the
	 * drawer is first opened, and onDrawerOpened then stores false.
	 */
	public static final String DRAWER_PREFS = "DrawerPrefs";
	public static final String SHOW_DRAWER = "ShowDrawerOnLaunch";
	
	private static final String TAG = "Map-AmpFragmentActivity";

	/**
	 * Set by the revision check callback; when true, onCreateOptionsMenu uses the alert variant of
	 * the refresh icon.
	 */
	private boolean updatesAvailable;
	private DrawerLayout drawerLayout;
	/**
	 * The fragment currently shown in R.id.layout; it stays null when onCreate resolves nothing.
	 * onSaveInstanceState saves it, and handleItemSelected replaces it.
	 */
	private Fragment fragment;
	/**
	 * Only created by setupDrawerMenu for top-level screens under slider navigation, so every use
	 * checks it for null.
	 */
	private ActionBarDrawerToggle drawerToggle;

	@Inject
    private SyncCallableService callableSvc;
	@Inject
    private DownloadMessagesCallable downloadMessageCallable;
	@Inject
    private BillingManager billingManager;
	
	@Inject
	CheckRevisionTask checkRevisionTask;
	
	@Inject
	PostLaunchTask postTask;
	
	@Inject
	SponsorService sponsorService;
	
	@Inject
	ServiceManager serviceManager;
	
	@Inject
	HostProvider hostProvider;
	
	@Inject
	BaseActivityHelper helper;
	private SlideMenuFragment sliderFragment;
	/**
	 * True once the fragment has come from saved state; the FragmentManager has already
	 * re-attached it, so adding it again would show two copies.
	 */
	private boolean alreadyAdded;
	
	public void onStart()
	{
	    super.onStart();
	    // The analytics session opened here is closed in onStop, so each visible period forms one
	    // session.
	    FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	    helper.startWeatherAlerts();
	}
	
	public void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	    helper.stopWeatherAlerts();
	}
		
	/**
	 * Default entry with neither a fragment nor a tag, so the content comes from the item in the
	 * intent. Subclasses can call the public overloads to supply their own fragment or class name;
	 * all three lead to the private onCreate.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    
	    onCreate(savedInstanceState, null, null);
	}
	
	public void onCreate(Bundle savedInstanceState, Fragment fragment)
	{
	    onCreate(savedInstanceState, fragment, null);
	}

	public void onCreate(Bundle savedInstanceState, String fragmentTag)
	{
	    onCreate(savedInstanceState, null, fragmentTag);
	}
	    
	/**
	 * The content source is chosen in this order: a tag (a class name created by reflection, or
	 * the saved fragment on recreation), then a fragment passed in, then an item from the intent.
	 * If none yields a fragment, nothing is attached, but the drawer, action bar and launch tasks
	 * are still set up.
	 */
	private void onCreate(Bundle savedInstanceState, Fragment fragment, String fragmentTag) {
		// We call onCreate before we do any of our initialization code
	    super.onCreate(savedInstanceState);
	    
	    // Must come before any findViewById use, including the ll_adview lookup in updateDFP just
	    // below.
	    setContentView(R.layout.activity_menu);
	    
	    helper.onCreate();
	    
	    // 0 means no item id was passed; a positive id makes the item path look the item up
	    // instead of reading a serialized one.
	    int itemIdToLoad = getIntent().getIntExtra("ItemIdToLoad", 0);
	    
	    // Called here with ItemIdToLoad and again at the end with "Id" when that id differs;
	    // updateDFP does nothing for ids of 0 or less.
	    updateDFP(itemIdToLoad);

	    if(fragmentTag != null) { //if we have a fragment tag, use reflection to load the fragment.
	        Log.d(TAG, "looking for fragment with key:" + fragmentTag);
	        if( savedInstanceState != null){
	            // Looks up the fragment under the key that onSaveInstanceState stored in
	            // savedFragmentName.
	            this.fragment = getSupportFragmentManager().getFragment(savedInstanceState, savedInstanceState.getString("savedFragmentName"));
	            alreadyAdded = true;
	        } else {
	            Class<?> fragmentClass;
	            try {
	                // The tag must be a fully qualified class name with a public no-argument
	                // constructor. If it is not found or cannot be created, the stack trace is
	                // printed and this.fragment stays null.
	                fragmentClass = Class.forName(fragmentTag);
	                this.fragment = (Fragment) fragmentClass.newInstance();
	                // Passes the intent extras straight through as the fragment's arguments.
	                this.fragment.setArguments(getIntent().getExtras());
	            } catch (ClassNotFoundException e) {
	                e.printStackTrace();
	            } catch (InstantiationException e) {
	                e.printStackTrace();
	            } catch (IllegalAccessException e) {
	                e.printStackTrace();
	            }    
	        }
	    } else if(fragment != null) { //if provided fragment, set.
	        this.fragment = fragment;
	        Bundle extras = getIntent().getExtras();
	        // Uses an empty Bundle when the intent has no extras, so the fragment's getArguments
	        // never returns null.
	        this.fragment.setArguments((extras == null ? new Bundle() : extras));
	    } else { //launch the fragment for the delivered item if there is one.
	        Item item;
	        // With no id, the item comes from a serialized Item extra; otherwise it is looked up
	        // by id. Either way it may be null, and then no fragment is created.
	        if(itemIdToLoad == 0) {
	            item = (Item)getIntent().getSerializableExtra("Item");    
	        } else {
	            item = ItemManager.getItemForId(itemIdToLoad);
	        }
	        
	        if(item != null) {
	            // Builds the intent the navigation manager would use for this item and hosts its
	            // fragment here. Its extras are merged into this activity's intent, so later reads
	            // such as Name for the title take the item's values.
	            Intent intent = Factory.getNavigationManager().getIntentForItem(item);
	            this.fragment = Factory.getNavigationManager().getFragment(intent);
	            getIntent().putExtras(intent.getExtras());
	        }
	    }
	    
	    this.setTitle(getIntent().getStringExtra("Name"));
	    
	    // Restores the fragment on recreation for the fragment and item paths. The tag path set
	    // alreadyAdded above and is skipped here.
	    if(!alreadyAdded && savedInstanceState != null && savedInstanceState.getString("savedFragmentName") != null) {
	        this.fragment = getSupportFragmentManager().getFragment(savedInstanceState, savedInstanceState.getString("savedFragmentName"));
	        alreadyAdded = true;
	    }
	    
	    if(this.fragment != null && !alreadyAdded){
    		  // Lets the hosted fragment add its own action bar items.
    		  this.fragment.setHasOptionsMenu(true);
    		  FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		  ft.add(R.id.layout, this.fragment);
    		  ft.commit();  
	    }
	    
  	    boolean isTopLevel = getIntent().getBooleanExtra("IsTopLevel", false);
	    if(!isTopLevel) { //its an activity so we add the app icon
		  ActionBar actionBar = getSupportActionBar();
		  if(actionBar != null) {
			 actionBar.setDisplayHomeAsUpEnabled(true);
		  }
	   }

	    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout); 

	    // JustLaunched gates three things below: the revision check, the automatic drawer opening
	    // and the post-launch task.
	    final boolean justLaunched = getIntent().getBooleanExtra("JustLaunched", false);
	    final boolean includeSyncNow = LibraryApplication.getAppDomainSettingBoolean(Constants.ADS_INCLUDE_SYNC_NOW, false);
	    
	    if(justLaunched && includeSyncNow) {

	        // The callback stores the result and invalidates the menu, so onCreateOptionsMenu runs
	        // again and can switch the refresh icon.
	        checkRevisionTask.setRevisionCheckListener(new CheckRevisionTask.RevisionCheckListener() {
                
                @Override
                public void revisionCheckComplete(boolean updatesAvailable)
                {
                    AmpFragmentActivity.this.updatesAvailable = updatesAvailable;
                    
                    supportInvalidateOptionsMenu(); 
                }
            });	        
	        checkRevisionTask.execute();
	    }

	    if(LibraryApplication.isSliderNavigation()) {
	        // Assumes the layout holds a SlideMenuFragment with the id R.id.drawer whenever slider
	        // navigation is on.
	        sliderFragment = (SlideMenuFragment)getSupportFragmentManager().findFragmentById(R.id.drawer);
	        sliderFragment.setDrawerListener(this);
	        
	        setupDrawerMenu(savedInstanceState);
	       
	        // Opens the drawer automatically only when no item id was passed, the stored flag is
	        // still true (its default) and the app has just launched. For example, opening the
	        // drawer once stores false, so later launches keep it closed.
	        if(itemIdToLoad == 0) {
    	        SharedPreferences drawerPrefs = getSharedPreferences(DRAWER_PREFS, 0);
    	        boolean shouldShowDrawer = drawerPrefs.getBoolean(SHOW_DRAWER, true);
    
    	        if(shouldShowDrawer && justLaunched) {
    	            drawerLayout.openDrawer(Gravity.LEFT);
    	        }
	        }
	        
	    } else {
	        // Without slider navigation the drawer stays closed and cannot be swiped open.
	        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	    }
	    
	    if(justLaunched) {
	        // postTask gets this activity as its listener and later calls onPostLaunchCompleted.
	        postTask.execute(this);
	    }
	    
	    // Runs updateDFP a second time only when Id differs from ItemIdToLoad. For example,
	    // ItemIdToLoad 0 and Id 12: the first call did nothing and this one loads ads for 12. If
	    // both are 12, no second interstitial request is made.
	    int id = getIntent().getIntExtra("Id", 0);
	    if(id != itemIdToLoad) {
	        updateDFP(id);
	    }
	}	

	@Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        
        // Brings the toggle icon in line with the drawer's restored open or closed state.
        if(LibraryApplication.isSliderNavigation() && drawerToggle != null) {
            drawerToggle.syncState();
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if(LibraryApplication.isSliderNavigation() && drawerToggle != null) {
	        drawerToggle.onConfigurationChanged(newConfig);
	    }
	}
	/**
	 * Restores the content title and rebuilds the menu, which onCreateOptionsMenu left empty while
	 * the drawer was open.
	 */
	private void onDrawerClosed() {
        
		supportInvalidateOptionsMenu();
        setTitle(getIntent().getStringExtra("Name"));
	}
	
	/**
	 * Shows the app name while the drawer is open and stores SHOW_DRAWER as false, so the drawer
	 * is not opened automatically on later launches.
	 */
	private void onDrawerOpened() {
		
		supportInvalidateOptionsMenu();
        setTitle(getString(R.string.app_name));

        AsyncPreferenceUtil apu = new AsyncPreferenceUtil(DRAWER_PREFS);
        apu.saveValue(SHOW_DRAWER, false);
        
        Log.d(TAG, "drawer opened!!!!");
	}
	
	/**
	 * Top-level screens get an ActionBarDrawerToggle with the drawer icon; other screens get a
	 * plain listener. Both route open and close to the same title and menu handlers, and both
	 * enable the home button.
	 */
	private void setupDrawerMenu(Bundle savedInstanceState) {
	    boolean isTopLevel = getIntent().getBooleanExtra("IsTopLevel", false);
	    
	    if(isTopLevel) {//setup the ActionBarDrawerToggle
	        drawerToggle = new ActionBarDrawerToggle(
	                this,                  
	                drawerLayout,         
	                R.drawable.ic_drawer,  //nav menu toggle icon
	                R.string.open_drawer, 
	                R.string.close_drawer 
	                ) {
	            public void onDrawerClosed(View view) {
	                AmpFragmentActivity.this.onDrawerClosed();
	            }
	            
	            public void onDrawerOpened(View drawerView) {
	                AmpFragmentActivity.this.onDrawerOpened();
	            }
	        };

	        drawerLayout.setDrawerListener(drawerToggle);
	    } else {    //setup a drawer listener that will be able to refresh the onCreateOptionsMenu()
	        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                
                @Override
                public void onDrawerStateChanged(int arg0)
                {
                }
                
                @Override
                public void onDrawerSlide(View arg0, float arg1)
                {
                }
                
                @Override
                public void onDrawerOpened(View arg0)
                {
                    AmpFragmentActivity.this.onDrawerOpened();
                }
                
                @Override
                public void onDrawerClosed(View arg0)
                {
                    AmpFragmentActivity.this.onDrawerClosed();
                }
            });
	    }

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

   @Override
    protected void onResume()
        {
        Log.d( "Map-AmpFragmentActivity-onResume():", "Entered");
        super.onResume();
        
        // any activity that calls onResume() should call helper.onResume()
        helper.onResume();
        
        // The sponsor bar is optional in the layout, and the hidesponsor extra suppresses it.
        // onSponsorsLoaded repeats this check so the bar can still appear when sponsors arrive
        // after resume.
        final View sponsorButton = findViewById(R.id.sponsor_bar);
        boolean hidesponsor = getIntent().getBooleanExtra("hidesponsor", false);
        if (sponsorButton!=null && (!hidesponsor))
            {
            sponsorService.checkSponsorBarAndShow(sponsorButton, this, getIntent().getIntExtra("Id", 0));
            }
        }

	protected void onPause() {
	    super.onPause();
	    
	    // any avtivity that calls onPause() should call helper.onPause()
	    helper.onPause();
	    // Pairs with the sponsor bar check made in onResume.
	    sponsorService.pauseSponsorBar();
	}
	
	 @Override
	    protected void onSaveInstanceState(Bundle outState) {
	    	 outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    	 super.onSaveInstanceState(outState);
	    	 
	    	 // Saved only when a fragment was attached during onCreate; if no fragment was resolved
	    	 // (no tag, no fragment, no item), this.fragment is null and nothing is saved.
	    	 if(fragment != null) {
	    	 // The fragment is stored under its class name, and that name is also stored under
	    	 // savedFragmentName so onCreate can find it. Example: a fragment of class a.B is put
	    	 // under "a.B", and savedFragmentName holds "a.B".
	    	 Log.d(TAG, "saving fragment with key " + fragment.getClass().getName());    	 
	    	 getSupportFragmentManager().putFragment(outState, fragment.getClass().getName(), fragment);
	    	 outState.putString("savedFragmentName", fragment.getClass().getName());
	    	 }
	    }

	 @Override
	 public void onBackPressed() {
	     // A c2dm extra marks a launch from a push message; back then starts the helper's main
	     // intent before finishing, so the user lands on the main screen.
	     boolean launchedByC2dm = getIntent().hasExtra("c2dm");
	     if(!launchedByC2dm) {
	         finish();
	     } else {
	         startActivity(helper.getMainIntent());
	         finish();
	     }
	 }
	 
	 /**
	  * Starts the system search with app data: nearMe set to false, plus the current map id for
	  * location searches.
	  */
	 private void handleSearch() {
		 
		 Bundle searchData = new Bundle();
		 searchData.putBoolean("nearMe", false);
		 
		 // The MapId that will be used in a location search
		  int mapId = LocationInfoManager.getMapId();	 
		  Log.d(TAG, "have mapId:" + mapId);
		  searchData.putInt("mapId", mapId);
		  
		  startSearch(null, false, searchData, false);
	}

	@Override
	public boolean onSearchRequested() {
		
		boolean handled;
		
		// If the IncludeSearchButton setting is off, an unavailable alert is shown and the default
		// handling still decides the result.
		boolean showSearchButton = LibraryApplication.getAppDomainSettingBoolean("IncludeSearchButton", false); 
		if(showSearchButton) {
			handleSearch();
			handled = true;
		} else {
			AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
			handled = super.onSearchRequested();
		}
		
		return handled;
	}
	
    @Override
    public void closeDrawer()
    {
        // Called by the slide menu; closes any open drawer.
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    { 
        boolean handled = false;
        View drawerView = findViewById(R.id.drawer);
        
        // While the slider drawer is open, no items are added and false is returned, so the
        // content's menu is hidden. The drawer open and close handlers invalidate the menu to
        // switch between the two states.
        if(!LibraryApplication.isSliderNavigation() || drawerLayout == null || drawerView == null || 
           !drawerLayout.isDrawerOpen(drawerView)) 
        {
	        boolean isTopLevel = getIntent().getBooleanExtra("IsTopLevel", false);
	        boolean includeSyncNow = false;
	        
	        if(isTopLevel) 
	        {
	            
	            int imageId = R.drawable.navigation_refresh;
	            
	            // Icon choice: IncludeSyncNow true and updatesAvailable true gives
	            // navigation_refresh_alert; IncludeSyncNow true alone gives navigation_refresh;
	            // false adds no refresh item.
	            includeSyncNow = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncNow", false);
	            Log.d(TAG, "show sync now:" + includeSyncNow);
	            if(includeSyncNow) {
	                if(updatesAvailable) {
	                    imageId = R.drawable.navigation_refresh_alert;
	                }
    	       
    	            MenuItem mi = menu.add(Menu.NONE, MainActivity.REFRESH_ID, 0, "Refresh").setIcon(imageId);
    	            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            }
	        }
	        
	        // The helper is called first, so its items are always added; the menu counts as shown
	        // if the helper reports one or the refresh item was added.
	        handled = helper.onCreateOptionsMenu(menu) || includeSyncNow;
        }
        
        return handled; 
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    boolean handled = false;
	    
	    boolean isSlider = LibraryApplication.isSliderNavigation();
	    
	    // The home button toggles the drawer only on top-level slider screens. Elsewhere it falls
	    // through to the helper and the superclass.
	    if(item.getItemId() == android.R.id.home && isSlider && getIntent().getBooleanExtra("IsTopLevel", false) && drawerLayout != null) {
	        View drawerView = findViewById(R.id.drawer);
	        if(drawerView != null && drawerLayout.isDrawerOpen(drawerView)) {
	           drawerLayout.closeDrawer(drawerView);
	        } else if (drawerView != null) {
	            drawerLayout.openDrawer(drawerView);
	        }
	        handled = true;
	    } else if(item.getItemId() == MainActivity.REFRESH_ID) {
	        SyncNowHelper.showSyncAlert(this);
	        handled = true;
	    } else {
	        // The helper's result is only logged; the superclass result alone is returned.
	        boolean helperO = helper.onOptionsItemSelected(item);
	        Log.i(TAG, "helperO=" + helperO);
            boolean superO = super.onOptionsItemSelected(item);
            Log.i(TAG, "superO=" + superO);
            handled = superO;
        }
	    	    
	    return handled;
	}
	
	public Intent getMainIntent() {
		return helper.getMainIntent();
	}

	@Override
	public void handleItemSelected(Item item)
	{
		// Three outcomes. A mapType of cartesian or Gps (any case) opens the navigation intent as
		// a new top-level screen. On a top-level screen, the fragment is swapped in place.
		// Otherwise a new AmpFragmentActivity is opened with the Item extra, and its onCreate
		// resolves the content.
		Intent intent = Factory.getNavigationManager().getIntentForItem(item);
		
		String mapType = item.getItemExtraProperty("mapType");
		if(mapType != null && (mapType.equalsIgnoreCase("cartesian") || mapType.equalsIgnoreCase("Gps"))) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("IsTopLevel", true);        
		    startActivity(intent);
		} else if (getIntent().getBooleanExtra("IsTopLevel", false)) {
    		Fragment f = Factory.getNavigationManager().getFragment(intent);
    		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    		trans.remove(this.fragment);
    		trans.add(R.id.layout, f);
    		trans.commit();
    		
    		// Merges the new fragment's arguments and the item into this intent, so the title,
    		// back handling and sponsor lookups read the new item's extras.
    		getIntent().putExtras(f.getArguments());
    		getIntent().putExtra("Item", item);
    		
    		setTitle(f.getArguments().getString("Name"));

    		// Keeps the field in step with what is attached, so onSaveInstanceState saves the new
    		// fragment.
    		this.fragment = f;  
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("IsTopLevel", true);
			intent.putExtra("Item", item);
	    	// Overrides the navigation manager's target class, so the item opens inside this host
	    	// activity.
	    	intent.setClass(this, AmpFragmentActivity.class);
	    	startActivity(intent);
		}
	
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       
        boolean handled = false;
        
    	// The billing helper gets the first chance at the result; the superclass sees it only if
    	// billing did not handle it.
    	if( billingManager.getBillingHelper() != null) {
    		handled = billingManager.getBillingHelper().handleActivityResult(requestCode, resultCode, data);
    	}

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        
        // Cancelling the data collection form started in onPostLaunchCompleted closes this
        // activity as well.
        if(requestCode==DataCollectionFragment.FORM_REQUEST_CODE && resultCode == DataCollectionFragment.FORM_RESULT_CANCELLED)
			finish();        
    }

    /**
     * Acts only for the DFP sponsor type and a positive id. The banner uses ItemManager's ad unit:
     * null empties ll_adview, otherwise the sponsor service fills it. If the item has an
     * interstitialadunitid extra, each call builds, loads and shows a new interstitial.
     */
    protected void updateDFP(int _itemId)
        {
        Log.d( "Map-AmpFragmentActivity-updateDFP():", "_itemId="+_itemId);
        SponsorService.SPONSOR_TYPE s_type = sponsorService.getSponsorType();
        Log.d( "Map-AmpFragmentActivity-updateDFP():", "s_type="+s_type);
        if(  s_type!=SponsorService.SPONSOR_TYPE.DFP ) {
            Log.d( "Map-AmpFragmentActivity-updateDFP():", "NOT DFP - return");
            return;
        }
        
       
        if( _itemId > 0 ) 
                {
                // Get the AdUnitId for this activity screen...
                String ad = ItemManager.getAdUnit(ItemManager.getItemForId(_itemId));
                
                Log.d( "Map-AmpFragmentActivity-updateDFP():", "ItemManager.getItemForId(itemId).getParentId()="+ItemManager.getItemForId(_itemId).getParentId());
                
                Log.d( "Map-AmpFragmentActivity-updateDFP():", "ad="+ad);
                
                if( ad==null )
                    {
                    LinearLayout adView = (LinearLayout) this.findViewById(R.id.ll_adview);
                    adView.removeAllViews();
                    }
                else
                    {
                    LinearLayout adView = (LinearLayout) this.findViewById(R.id.ll_adview);
                    String _adUnitId = ad;
                    Log.d( "Map-AmpFragmentActivity-updateDFP():", "_adUnitId="+_adUnitId);
                    sponsorService.checkDFPBarAndShow(adView, this, _adUnitId);
                    }
                
                final String inters = ItemManager.getItemForId(_itemId).getItemExtraProperty("interstitialadunitid");
                Log.d( "Map-AmpFragmentActivity-updateDFP():", "inters="+inters);
                if( inters != null )
                    {
                    final PublisherInterstitialAd interstitialAd;
                    interstitialAd = new PublisherInterstitialAd(this);
                    interstitialAd.setAdUnitId(inters);
                    
                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.d( "Map-AmpFragmentActivity-onAdLoaded():", "Entered");
                            // The interstitial is shown as soon as loading finishes, with no
                            // further check.
                            interstitialAd.show();
                            }
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                             super.onAdFailedToLoad(errorCode);
                             Log.d( "Map-AmpFragmentActivity-onAdFailedToLoad():", "errorCode="+errorCode);
                             String err = inters;
                             // The toast text is the ad unit id followed by ERROR_CODE_NO_FILL for
                             // a no-fill error, or by the raw error code for any other failure.
                             if (errorCode == PublisherAdRequest.ERROR_CODE_NO_FILL)
                                 err = err+" ERROR_CODE_NO_FILL";
                             else
                                 err = err+" " + errorCode;
                             Toast.makeText(  getApplicationContext(), err, Toast.LENGTH_LONG ).show();
                             
                        }
                        });

                    } // if inters != null 
                }       
            
        }

    @Override
    public void onPostLaunchCompleted() {
        // Runs three steps in order: an ad refresh for ItemIdToLoad, the primary data-collection
        // form, then subscription setup.
        Log.d( "Map-AmpFragmentActivity-onPostLaunchCompleted():", "Entered");
        
        SponsorService.SPONSOR_TYPE s_type = sponsorService.getSponsorType();
        if(  s_type==SponsorService.SPONSOR_TYPE.DFP )
            {
            // Refreshes ads for ItemIdToLoad once the launch work is done. The ad unit looked up
            // just below is only logged; updateDFP looks it up again.
            int itemIdToLoad = getIntent().getIntExtra("ItemIdToLoad", 0);
            Log.d( "Map-AmpFragmentActivity-onPostLaunchCompleted():", "itemIdToLoad="+itemIdToLoad);
            int _itemId = itemIdToLoad;
            if( _itemId > 0 )
                {
                // Get the AdUnitId for this activity screen...
                String ad = ItemManager.getAdUnit(ItemManager.getItemForId(_itemId));
                
                Log.d( "Map-AmpFragmentActivity-onPostLaunchCompleted():", "ad="+ad);
                updateDFP( _itemId );
                 
                }
            }
        
        
        // The form opens only when the PrimaryUserDataFormId setting is positive and the form
        // manager agrees. It is started with FORM_REQUEST_CODE so onActivityResult can recognise
        // its result.
        int formId = LibraryApplication.getAppDomainSettingInt("PrimaryUserDataFormId", 0);
        Log.i(TAG, "formId=" + formId);
        if(formId > 0 && DataCollectionFormManager.showForm(formId)) {
            Intent intent = Factory.getNavigationManager().getIntentForItemId(formId);
            Log.i(TAG, "intent.getExtras()=" + intent.getExtras());
            startActivityForResult(intent, DataCollectionFragment.FORM_REQUEST_CODE);
        }
        
        // handleSubscriptions checks the same setting again before acting.
        int subsId = LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0);
        if(subsId > 0) {
            Log.i(TAG, "starting Subscription");
            handleSubscriptions();
        }
    }

    @Override
    public void onSponsorsLoaded()
    {
		final View sponsorButton = findViewById(R.id.sponsor_bar);
		boolean hidesponsor = getIntent().getBooleanExtra("hidesponsor", false);
		if (sponsorButton!=null && (!hidesponsor))
		    sponsorService.checkSponsorBarAndShow(sponsorButton, this, getIntent().getIntExtra("Id", 0));
		
    }
	/**
	 * Sets app-wide static state (IS_TOPIC_APP and Topic.ROOT_ID) whenever a subscription item id
	 * is set. Only on first launch does it also register each required or auto-subscribed topic
	 * for push, turn on its RSS and event filters, and possibly open the subscription screen.
	 */
	private void handleSubscriptions() {
		int subsId = LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0);
        if(subsId > 0) {
            Log.i(TAG, "subsId=" + subsId);
            
            LibraryApplication.IS_TOPIC_APP = true;
            Topic.ROOT_ID = subsId;
            
            // The stored FirstLaunch value is only logged; the first-launch decision uses
            // LibraryApplication.IS_FIRST_LAUNCH.
            int firstLaunch = Utils.getPrefInt(this, "LaunchPrefs", "FirstLaunch", -1);
            Log.i(TAG, "firstLaunch=" + firstLaunch);
            Log.i(TAG, "LibraryApplication.IS_FIRST_LAUNCH=" + LibraryApplication.IS_FIRST_LAUNCH);
            
            if(LibraryApplication.IS_FIRST_LAUNCH) { //set all required subs, required for all children.
                // Stores FirstLaunch as 0 before subscribing.
                Utils.setPrefInt(this, "LaunchPrefs", "FirstLaunch", 0);
                //get all the subscriptions that are required and autosubscribe
                List<Item> l_raas = TopicUtils.getRequiredAndAutoSubscribed();
                Log.i(TAG, "l_raas=" + l_raas);
                if(l_raas != null && l_raas.size() > 0) {
                    for(Item item : l_raas) {
                        Topic t = new Topic(item);
                        Log.i(TAG, "req/auto t=" + t);
                        // Starts a separate registration task for each topic, passing the topic
                        // and true.
                        new TaskPushRegistration(  this, 
                                hostProvider, 
                                downloadMessageCallable, 
                                callableSvc
                                ).execute(t, true);
                        
                        // initialize these filter values
                        TopicUtils.setFilteredRSS(t,true);
                        TopicUtils.setFilteredEvents(t,true);
                    }
                }
                
                Log.i(TAG, "TopicUtils.getFilteredEvents()=" + TopicUtils.getFilteredEvents());
                
                // shouldShowSubScreen decides whether the subscription management item opens after
                // registration starts.
                if(TopicUtils.shouldShowSubScreen()) {
                    Intent intent = Factory.getNavigationManager().getIntentForItemId(subsId);
                    startActivity(intent);
                }
            }
        }
	}

}
