/*
 * Runs the app's main screen: a tab bar built from content items, an optional slide-out drawer,
 * the options menu, sponsor and DFP ads, and a one-off background image download. onCreate reads
 * app-domain settings and, when the settings screen is enabled, sets up the drawer. It then builds
 * the tabs through setupTabBar, which stores each tab's fragment class and arguments in a TabInfo
 * tag that TabsAdapter later turns into a fragment. Switching tabs goes through LoginScreenHelper
 * authorization, and the adapter's auth callbacks move both the pager and the action bar. The tab
 * listener keeps visibleFragment current, and the menu, info and ad code read it.
 */
package com.zenvevia.amp.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.auth.AuthHandler;
import com.zenvevia.amp.lib.auth.LoginScreenHelper;
import com.zenvevia.amp.lib.base.BaseActivityHelper;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.datacollection.DataCollectionFormManager;
import com.zenvevia.amp.lib.datacollection.DataCollectionFragment;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.image.ImageManager;
import com.zenvevia.amp.lib.image.ImageService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.messaging.DownloadMessagesCallable;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.CalendarFragment;
import com.zenvevia.amp.lib.score.RegisterUser;
import com.zenvevia.amp.lib.slider.DrawerHandledListener;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.sync.SyncNowHelper;
import com.zenvevia.amp.lib.uielements.FloatingButtonManager;
import com.zenvevia.amp.lib.uielements.NonSwipeableViewPager;
import com.zenvevia.amp.lib.web.PageActivity;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * This class contains the main tab bar and all tabs functionality.
 */
public class MainActivity extends RoboSherlockFragmentActivity implements DrawerHandledListener, PostLaunchTask.PostLaunchCompletedListener {
	/**
	 * Result code checked only together with REQUEST_SYNC_SETTINGS in onActivityResult, and only
	 * after billing and the helper have declined the result; the pair restarts LoadingActivity
	 * with a database reset.
	 */
	public static final int RESULT_CLEAR_DATA = 100;
	private static final String TAG = "Head-MainActivity";
    public static final int REQUEST_SYNC_SETTINGS = 200;
    /**
     * Menu id of the Refresh action that onCreateOptionsMenu adds when IncludeSyncNow is set;
     * selecting it shows the sync alert. The field is static but not final, so other code can
     * reassign it.
     */
    public static int REFRESH_ID = 111;

	/**
	 * Lifecycle is paired across callbacks: resumed and bound in onResume, unbound and paused in
	 * onPause, destroyed in onDestroy.
	 */
	@Inject private ServiceManager serviceManager;

    @Inject private SponsorService sponsorService;

	@Inject private BillingManager billingManager;

	@Inject private SyncCallableService callableSvc;

	@Inject protected Provider<ImageLoader> providerForImageLoader;

	@Inject private BaseActivityHelper helper;

	@Inject private DownloadMessagesCallable downloadMessageCallable;

    /**
     * Executed only when the sync-now setting is on; its result drives updatesAvailable and so the
     * refresh icon.
     */
    @Inject CheckRevisionTask checkRevisionTask;

    /**
     * Executed at the end of onCreate with this activity as its argument; onPostLaunchCompleted
     * then handles DFP ads and the data collection form.
     */
    @Inject PostLaunchTask postLaunchTask;

	/**
	 * Menu ids matched in onOptionsItemSelected. Of these and REFRESH_ID, this class adds only
	 * REFRESH_ID to the menu itself.
	 */
	private int INFO_ID = 101;
	private int GPS_ID = 106;
	private int CACHE_ID = 107;
	private final int SCHEDULE_ID = 108;
	private final int SEARCH = 301;
    private int ALERT_ID = 110;

	TabsAdapter mTabsAdapter;

	/**
	 * Set by the tab listener's onTabSelected. It stays null until a tab is first selected, and it
	 * is read by getFragmentArgs, the options menu code and the Info action.
	 */
	private Fragment visibleFragment;

	private List<Item> tabItems;

    /**
     * Taken from the launching intent's "Id" extra. 0 means the tab bar shows the root items; any
     * other value means a drilled-down bar of that item's children, where Up restarts the main
     * intent.
     */
    private int rootId;

    @Inject HostProvider hostProvider;

    DatabaseService database;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private SlideMenuFragment sliderFragment;

    /**
     * Looked up in onCreate and handed to sponsorService in onSponsorsLoaded to show the sponsor
     * bar for the current tab.
     */
    public View sponsorButton;

    boolean dontShowPro, dontShowDelete;

    /**
     * Set from the revision check result; when true the Refresh item uses the alert icon instead
     * of the plain one.
     */
    private boolean updatesAvailable = false;

    /**
     * Overwritten in onCreate from the app-domain setting. When it is false, drawerToggle is never
     * created, so every drawerToggle use is guarded by this flag.
     */
    private boolean showSettingsScreen = true;

    /**
     * Starts the analytics session, which is paired with the session end in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Replaces the stored intent so that onResume reads "TabSelected" and "ItemIdToLoad" from the
     * newest intent rather than the one that first launched the activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Returns the selected tab's item id, parsed from the first part of its tag. For example, tag
     * "42_Page" gives 42. The result is -1 when no tab is selected, and 0 when the tag is null or
     * its first part is not a number. Callers act only on values above 0.
     */
    private int getCurrentTabId(){
        int itemId = 0;

        ActionBar.Tab selected = getSupportActionBar().getSelectedTab();
        if (selected == null) {
            Log.d(TAG, "selected is null");
            // This alert is shown on every call that finds no selected tab, whether the call comes
            // from onResume, onPostLaunchCompleted or onSponsorsLoaded.
            SyncNowHelper.showSyncProblemAlert(this);
            itemId = -1;
        } else {
            TabsAdapter.TabInfo tabInfo =
                    (TabsAdapter.TabInfo) selected
                            .getTag();
            // the tab tag has the form "<itemId>_<itemType>"
            if (tabInfo.tag != null) {
                String[] parts = tabInfo.tag.split("_");
                try {
                    itemId = Integer.parseInt(parts[0]);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, parts[0] + " is not a number");
                }
            }
        }
        return itemId;
    }

	/**
	 * Resumes the services, then applies any requested tab, then binds the services and resumes
	 * the helper only when a valid tab item is selected. A pending push item is handled last.
	 */
	@Override
	public void onResume() {
        Log.d(TAG + "-onResume():", "Entered");

        super.onResume();

		// the service manager resumes all of the services
		serviceManager.resumeServices(this);
        // "TabSelected" holds a tab position. It is set back to -1 after use, so a later resume
        // does not select the same tab again.
        int index = getIntent().getIntExtra("TabSelected", -1);
        if (index != -1) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(index));
            getIntent().putExtra("TabSelected",-1);
        }

        int itemId = getCurrentTabId();

        // Binding and the helper's resume happen only for a positive item id, so with no selected
        // tab these steps and the push navigation are skipped. onPause unbinds without this check.
        if (itemId > 0) {
            // rebind all the services
            serviceManager.bindServices(this);
            helper.onResume();
            // "ItemIdToLoad" is cleared once handled, so a later resume does not repeat the
            // push navigation.
            int itemIdToLoad = getIntent().getIntExtra("ItemIdToLoad",0);
            if (itemIdToLoad > 0) {
                getIntent().removeExtra("ItemIdToLoad");
                loadPushPage(itemIdToLoad);
            }
        }

	}

	/**
	 * Pauses the sponsor bar, then unbinds and pauses the services, in the reverse order of
	 * onResume's resume then bind, before pausing the helper.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");

		super.onPause();
        sponsorService.pauseSponsorBar();
		// when the activity is paused we unbind the services
		serviceManager.unbindServices(this);

		serviceManager.pauseServices(this);

		helper.onPause();
	}

    /**
     * Runs the setup in a fixed order: settings, layout, drawer, StrictMode, sponsor bar, tab bar,
     * image download, scorecard registration, floating button, and finally the post-launch task.
     * showSettingsScreen must be read before the drawer branch and before onPostCreate uses it.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG + "-onCreate():","Entered");
        super.onCreate(savedInstanceState);

        showSettingsScreen = LibraryApplication.getAppDomainSettingBoolean(Constants.ADS_APP_SETTINGS_SCREEN_ENABLED, false);
        Log.d(TAG + "-onCreate():","showSettingsScreen=" + showSettingsScreen);


        setContentView(R.layout.main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (showSettingsScreen) {
            // set up the drawer's fragment and its listener
            sliderFragment = (SlideMenuFragment)getSupportFragmentManager().findFragmentById(R.id.drawer);
            sliderFragment.setDrawerListener(this);

            // enable ActionBar app icon to behave as action to toggle nav drawer
            setupSlidingMenu(savedInstanceState);
        } else {
            // keep the slider menu locked closed when the settings screen is disabled
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // On API levels above Gingerbread this lifts every StrictMode thread-policy check for the
        // calling thread, which is the main thread here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The same reinitialize call is made again in onSponsorsLoaded before the sponsor bar is
        // shown.
        sponsorService.setReinitialize();
        sponsorButton = findViewById(R.id.sponsor_bar);

        // Tab navigation mode is set before setupTabBar adds any tabs.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setupTabBar();

        // Fetch any images that we don't already have, only when online
		if (Factory.getConnectionMode().getCurrentMode() == ConnectionModeService.CONNECTED_MODE) {
			// Image download starts only when the connection mode is CONNECTED_MODE. Offline
			// launches skip it until a later onCreate.
			new DownloadImageTask().execute();
		}

        if (LibraryApplication.getAppDomainSettingBoolean("scorecardregistrationonlaunch", false)) {

            // RegisterUser is created with new rather than injected, so its @Inject members are
            // filled manually through the activity's RoboGuice injector.
            Injector injector = RoboGuice.getInjector(this);

            RegisterUser registerUser = new RegisterUser();
            injector.injectMembers(registerUser);

            String defaultScorecardRegistrationOptions =
                    LibraryApplication.getAppDomainSetting("scorecardregistrationoptions");

            // The dialog appears only when the options setting is non-null and non-empty. Its
            // completion listener does nothing.
            if (defaultScorecardRegistrationOptions != null && !defaultScorecardRegistrationOptions.equals("")) {
                registerUser.showRegistrationDialog(defaultScorecardRegistrationOptions, this,
                        new RegisterUser.onRegisteredListener() {
                            @Override
                            public void onRegistered() {
                            }
                        });
            }
        }

        // The button is shown only when the setting is on, the configured item id is above 0, and
        // ItemManager finds that item. Otherwise it keeps its layout visibility.
        boolean showFloatingButton = LibraryApplication.getAppDomainSettingBoolean("ShowFloatingButton",false);
        if (showFloatingButton) {
            int itemId = LibraryApplication.getAppDomainSettingInt("FloatingButtonItemId", 0);
            if (itemId > 0) {
                ImageButton floatingButton = (ImageButton) findViewById(R.id.button_floating);
                FloatingButtonManager fbm = new FloatingButtonManager(floatingButton);
                fbm.setupButton();
                Item item = ItemManager.getItemForId(itemId);
                if (item != null) {
                    floatingButton.setVisibility(View.VISIBLE);

                    floatingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = Factory.getNavigationManager().getIntentForItem(itemId);
                            startActivity(i);
                        }
                    });
                }
            }
        }

        // Runs after setupTabBar. onPostLaunchCompleted reads the selected tab through
        // getCurrentTabId, which needs the tabs to exist.
        postLaunchTask.execute(this);

	}


    /**
     * Guarded because drawerToggle exists only when the settings screen is enabled.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (showSettingsScreen) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            drawerToggle.syncState();
        }
    }

    /**
     * Guarded by the same flag, since drawerToggle is null otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (showSettingsScreen) {
            // Pass any configuration change to the drawer toggle
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Builds the drawer toggle. Each open or close invalidates the options menu so that
     * onCreateOptionsMenu runs again; it returns false while the drawer is open, which hides the
     * menu.
     */
    private void setupSlidingMenu(Bundle savedInstanceState) {

        Log.d(TAG + "-setupSlidingMenu():","Entered");
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.open_drawer,  /* "open drawer" description for accessibility */
                R.string.close_drawer  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                Log.d(TAG + "-onDrawerOpened():", "Entered");
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // enable the action bar up carret for slider
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The revision check runs only with the ADS_INCLUDE_SYNC_NOW setting. Its success flag
        // becomes updatesAvailable, and invalidating the menu rebuilds the Refresh item with the
        // matching icon.
        if (LibraryApplication.getAppDomainSettingBoolean(Constants.ADS_INCLUDE_SYNC_NOW, false)) {
            checkRevisionTask.setRevisionCheckListener(new CheckRevisionTask.RevisionCheckListener() {
                @Override
                public void revisionCheckComplete(boolean success) {
                    updatesAvailable = success;
                    // trigger the onCreateOptionsMenu event to get called
                    supportInvalidateOptionsMenu();
                }
            });

            checkRevisionTask.execute();
        }


    }



    /**
     * Scans every tab and keeps the last one whose TabInfo itemId matches. For example, with tab
     * item ids 5, 9 and 12, a push for 9 selects tab 1. A push for 20 matches no tab, so the
     * item's activity is started with the "c2dm" extra and this activity finishes; finish runs
     * whether or not an intent was found.
     */
    private void loadPushPage(int _itemId) {
        Log.d(TAG, "start activity at id " + _itemId);
        // If it is a tab, switch to that tab

        // Tabs are matched by their own item ids, since items without a screen get no tab.
        int tabToSelect = -1;
        for (int i = 0; i < getSupportActionBar().getTabCount(); i++) {
            if (((TabsAdapter.TabInfo) getSupportActionBar().getTabAt(i).getTag()).itemId == _itemId) {
                tabToSelect = i;
            }
        }
        if (tabToSelect != -1) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(tabToSelect));
        } else {
            // if it isn't a tab, then start a new activity for it
            Intent intent = Factory.getNavigationManager().getIntentForItemId(_itemId);
            if (intent != null) {
                intent.putExtra("c2dm", true);
                startActivity(intent);
            }
            finish();
        }
    }

	/**
	 * Builds the tab list from root items or from rootId's children. For each item it gets a
	 * navigation intent and a fragment, and registers the fragment's class and arguments with
	 * TabsAdapter under a "<id>_<type>" tag.
	 */
	private void setupTabBar() {
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The intent can pass the parent, which lets the tabs push down from that point
		rootId = getIntent().getIntExtra("Id", 0);
        Log.d(TAG + "-setupTabBar():","rootId=" + rootId);


		// After "Id" is read, the extras describing the opening item are removed from the
		// activity's intent, so later getIntent() readers no longer see them.
		getIntent().removeExtra("Id");
		getIntent().removeExtra("Content");
		getIntent().removeExtra("ItemType");
		getIntent().removeExtra("Name");
        Log.d(TAG + "-setupTabBar():","rootId=" + rootId);

		// use root items for the tabs if rootId is 0

		if (rootId == 0) {
			tabItems = ItemManager.getRootItems();
		} else {//occurs when you drill down into a tab article
			tabItems = ItemManager.getMenuItemsNoHeaders(rootId);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
        Log.d(TAG + "-setupTabBar():", "tabItems.size()=" + tabItems.size());

		if (tabItems.size() == 1) {
		}

		NonSwipeableViewPager pager = (NonSwipeableViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(0);
		// The adapter's constructor installs itself as the pager's adapter and page-change
		// listener, so the pager must be found first.
		mTabsAdapter = new TabsAdapter(this, pager);
		Item tabItem;

        String tabIdAndType = "";

    for (int i = 0; i < tabItems.size(); i++) {
        tabItem = tabItems.get(i);

        Log.d(TAG + "-setupTabBar():", "i=" + i + " tabItem.getId()=" + tabItem.getId());

        // The parent item and the banner ad-unit map are looked up here only to be logged.
        int pID = ItemManager.getParentIdForItem(tabItem.getId());
        Log.d(TAG + "-setupTabBar():", "pID=" + pID);


        Item pItem = ItemManager.getItemForId(pID);

        Map<Integer, String> map = ItemManager.getItemExtraProperties("banneradunitid");
        Log.d(TAG + "-setupTabBar():", "map=" + map);

        Log.d(TAG + "-setupTabBar():", "pItem.getTreeId()=" + pItem.getTreeId());

        // When the lowercase floating-button setting is on, the item with the configured id is
        // skipped, so it appears only as the floating button.
        if (LibraryApplication.getAppDomainSettingBoolean("showfloatingbutton", false) && tabItem.getId() ==
                LibraryApplication.getAppDomainSettingInt("floatingbuttonitemid", -1)) {
            // the floating button item is not added to the tab bar

        } else {
            String itemType = tabItem.getItemType();
            // Map items are given a concrete map type by the navigation manager. The tag therefore
            // carries that type, as in "42_<mapType>", while getCurrentTabId reads back only the
            // 42.
            if (itemType.equalsIgnoreCase("Map")) {
                itemType = Factory.getNavigationManager().getMapType(tabItem);
            }
            tabIdAndType = tabItem.getId() + "_" + itemType;

            ActionBar.Tab tab =
                    getSupportActionBar().newTab();

            // a "tab<n>" string resource overrides the item name as tab text
            int id = getResources().getIdentifier("tab"+(i+1), "string", getPackageName());
            if  (id != 0) {
                tab.setText(getString(id));
            } else {
                tab.setText(tabItem.getName());
            }

            Intent intent =
                    Factory.getNavigationManager().getIntentForItem(tabItem);
            // Items with no navigation intent get no tab, so tab positions can differ from
            // tabItems indexes; loadPushPage matches tabs by their item ids.
            if (intent!=null) {
                intent.putExtra("isTab", true);

                // With the is_pbn flag, the first item in tabItems is marked as the home page and
                // shows the SOS action.
                if (getResources().getBoolean(R.bool.is_pbn)) {
                    if (i == 0) {
                        intent.putExtra("showSOS", true);
                        intent.putExtra("IsHomePage", true);
                    }
                }

                // These extras are added before getFragment takes its arguments from the intent.
                intent.putExtra("isTab", true);
                intent.putExtra("IsTopLevel", true);
                // This fragment is used only for its class and arguments. TabsAdapter.getItem
                // later creates the page's own instance from them.
                Fragment fragment =
                        Factory.getNavigationManager().getFragment(intent);
                // An intent with no screen of this app (an external URL) gives no fragment and no tab.
                if (fragment == null) {
                    continue;
                }

                // Enable the tab fragments to have a menu
                fragment.setHasOptionsMenu(true);
                mTabsAdapter.addTab(tab, fragment.getClass(),
                        fragment.getArguments(), tabIdAndType, tabItem.getId());
            }
        }
    }

	}



	/**
	 * Returns null until a tab has been selected.
	 */
	public Fragment getVisibleFragment(){
		return visibleFragment;
	}
	/**
	 * Returns the visible fragment's arguments, or null when no tab has been selected yet.
	 */
	public Bundle getFragmentArgs() {
		if (visibleFragment!=null)
			return visibleFragment.getArguments();
		return null;
	}

    /**
     * Closes every open drawer in the layout.
     */
    @Override
    public void closeDrawer(){
        drawerLayout.closeDrawers();
    }

	/**
	 * Returns false, so no menu is shown, while the drawer is open. Otherwise it starts from the
	 * helper's result, forces it to true when Refresh is added, and forces it to false on a
	 * calendar tab. For example, with sync-now on and a CalendarFragment visible, Refresh is added
	 * but false is returned.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG,"onCreateOptionsMenu");

        // When the settings screen is off the drawer is locked closed, so this check never returns
        // early in that mode.
        View slider = findViewById(R.id.drawer);
        if (drawerLayout.isDrawerOpen(slider)) {
            Log.d(TAG + "-onCreateOptionsMenu():", "return false");
            return false;
        }
        boolean handled = false;

        handled = helper.onCreateOptionsMenu(menu);

        boolean showSyncNow = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncNow",
                false);
        Log.d(TAG, "show sync now:" + showSyncNow);
        if (showSyncNow) {
            handled = true;

            int refreshIcon = R.drawable.navigation_refresh;
            if (updatesAvailable)
                refreshIcon = R.drawable.navigation_refresh_alert;

            menu.add(Menu.NONE,REFRESH_ID,0,"Refresh").setIcon(refreshIcon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (visibleFragment instanceof CalendarFragment) {
            Log.d(TAG + "-onCreateOptionsMenu():", "its CalendarFragment");

            handled = false;
        }

        Log.d(TAG + "-onCreateOptionsMenu():", "showMenu=" + handled);


		return handled;
	}

    /**
     * The helper gets the item first, and the result is true whenever the helper handled it.
     * Otherwise Home toggles the drawer when the settings screen is on; when it is off, Home
     * restarts the main intent on a drilled-down bar. Other ids go to their actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        int id = item.getItemId();

        // check with the helper first
        boolean helperhandled = helper.onOptionsItemSelected(item);

        Log.d(TAG + "-onOptionsItemSelected():", "handled=" + helperhandled);
        if (!helperhandled) {
            Log.d(TAG + "-onOptionsItemSelected():", "not handled id=" + id);

            if (id == android.R.id.home && showSettingsScreen) {
                // close the drawer if it is open, open it otherwise
                View slider = findViewById(R.id.drawer);
                if (drawerLayout.isDrawerOpen(slider)) {
                    drawerLayout.closeDrawer(slider);
                } else {
                    drawerLayout.openDrawer(slider);
                }
            } else {
                if (id == android.R.id.home && rootId != 0) {
                    Intent home = helper.getMainIntent();
                    startActivity(home);
                } else if (id == INFO_ID) {
                    // Reads the "Info" argument of the visible fragment, so it relies on a tab
                    // having been selected and that fragment having arguments.
                    String content = visibleFragment.getArguments().getString(
                            "Info");
                    showInfoContent(content);
                } else if (id == SEARCH) {
                    // Routes key presses to local search, then opens the search UI.
                    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
                    onSearchRequested();
                } else if (id == GPS_ID) {
                    // pass to our helper for a shared implementation
                    helper.showGps();
                } else if (id == CACHE_ID) {
                    // pass to our helper for a shared implementation
                    helper.showCachedMaps();
                } else if (id == ALERT_ID) {
                    Factory.showSosAlert(this);
                } else if (id == SCHEDULE_ID) {
                    // Opens the schedule item with the personal-schedule view requested.
                    Intent i = Factory.getNavigationManager().getIntentForItemId(
                            Factory.getNavigationManager().getIdForSchedule());
                    i.putExtra("ShowMySchedule", true);
                    startActivity(i);
                } else if (id == REFRESH_ID) {
                    SyncNowHelper.showSyncAlert(this);
                }

                // Returning false on a calendar tab lets the menu item continue on to the
                // fragment's own handler.
                if (visibleFragment instanceof CalendarFragment) {
                    Log.i(TAG,"qqq onOSel its CalendarFragment");
                    handled = false;
                }
            }

        }
        return handled;
    }

	/**
	 * Tears down the services and then the billing manager.
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();

		serviceManager.destroyServices(this);

		billingManager.destroyBilling();
	}

	/**
	 * Opens the info text in PageActivity, presented as a Page item.
	 */
	private void showInfoContent(String content) {
		Intent i = new Intent().setClass(this,
				PageActivity.class);
		i.putExtra("Content", content);
		i.putExtra("ItemType", "Page");
		startActivity(i);
	}

	/**
	 * Billing gets the result first (when there is a billing helper), then the helper, and only if
	 * neither handles it does RESULT_CLEAR_DATA restart loading with a database reset. The drawer's
	 * own request comes with its fragment index in the request code and is restarted by the drawer.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook session receives every result, whether or not an earlier step handled it.
		// The data collection form check is also independent, so a cancelled form finishes the
		// activity even when billing or the helper handled the result.
		super.onActivityResult(requestCode, resultCode, data);

        if(billingManager.getBillingHelper() == null
                || !billingManager.getBillingHelper().handleActivityResult(requestCode, resultCode, data)){
                // just a regular onActivityResult (not billing related)
                if(!helper.handleActivityResult(requestCode, resultCode, data)){
                    // If clear data was selected, just reload and redownload
                    // all content
                    if (requestCode == REQUEST_SYNC_SETTINGS && resultCode == RESULT_CLEAR_DATA) {
                        Intent i = new Intent(this,LoadingActivity.class);
                        i.putExtra("ResetDatabase",true);
                        startActivity(i);
                        finish();
                    }
                }
        }

        // We only care when a session is updated.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }

        // the data collection form asked to close the app
        if (requestCode == DataCollectionFragment.FORM_REQUEST_CODE &&
                resultCode == DataCollectionFragment.FORM_RESULT_CANCELLED) {
            finish();
        }
	}

	/**
	 * Drawer item selections are passed to the navigation manager with this activity and 0.
	 */
	@Override
	public void handleItemSelected(Item item) {
		Factory.getNavigationManager().handleItemClickAndLoadActivity(this, 0,
				item);
	}

    /*
     * Updates the DFP banner and shows an interstitial ad for the given item.
     * Called once during the initial launch and every time the tabs are switched.
     */
    private void updateDFP(int _itemId) {
        Log.d(TAG + "-updateDFP():","_itemId=" + _itemId);

        SponsorService.SPONSOR_TYPE s_type = sponsorService.getSponsorType();
        Log.d(TAG + "-updateDFP():","s_type=" + s_type);
        // Non-DFP sponsor types return early, before any banner or interstitial is loaded.
        if (s_type != SponsorService.SPONSOR_TYPE.DFP) {
            Log.d(TAG + "-updateDFP():","NOT DFP - return");
            return;
        }

        if (_itemId > 0) {
            String ad = ItemManager.getAdUnit(ItemManager.getItemForId(_itemId));
            Log.d(TAG + "-updateDFP():","ad=" + ad);

            if (ad == null) {
                LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.ll_adview);
                adViewContainer.removeAllViews();
            } else {
                LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.ll_adview);
                String _adUnitId = ad;

                Log.d(TAG + "-updateDFP():","_adUnitId=" + _adUnitId);
                sponsorService.checkDFPBarAndShow(adViewContainer, this, _adUnitId);
            }

            // Interstitials
            String inters = ItemManager.getItemForId(_itemId).getItemExtraProperty("interstitialadunitid");
            Log.d(TAG + "-updateDFP():","inters=" + inters);
            if (inters != null) {
                final PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(this);
                interstitialAd.setAdUnitId(inters);

                PublisherAdRequest adRequest2 = new PublisherAdRequest.Builder().build();
                interstitialAd.loadAd(adRequest2);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG + "-onAdLoaded():","Entered");

                        interstitialAd.show();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Log.d(TAG + "-onAdFailedToLoad():","errorCode=" + errorCode);
                    }
                });
            }
        }
    }

    /**
     * For DFP sponsors, applies the ads of the currently selected tab; the ad unit looked up here
     * is only logged. It then opens the primary data collection form after a 1200 ms delay when
     * the form id is above 0 and DataCollectionFormManager allows it.
     */
    @Override
    public void onPostLaunchCompleted() {

        Log.d(TAG + "-onPostLaunchCompleted():","Entered");
        SponsorService.SPONSOR_TYPE s_type = sponsorService.getSponsorType();
        if (s_type == SponsorService.SPONSOR_TYPE.DFP) {
            LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.ll_adview);

            int itemId = getCurrentTabId();
            if (itemId > 0) {
                String _adUnitId = ItemManager.getAdUnit(ItemManager.getItemForId(itemId));
                Log.d(TAG + "-onPostLaunchCompleted():","ad=" + _adUnitId);
                updateDFP(itemId);
            }
        }

        // Data collection form
        int formId = LibraryApplication.getAppDomainSettingInt("PrimaryUserDataFormId", 0);

        if (formId > 0 && DataCollectionFormManager.showForm(formId)) {
            Log.i(TAG, "starting DataCollection");

            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent dataCollectionIntent = Factory.getNavigationManager().
                            getIntentForItemId(formId);
                    // The form is started for a result so that onActivityResult can finish this
                    // activity when the form reports FORM_RESULT_CANCELLED.
                    MainActivity.this.startActivityForResult(dataCollectionIntent,
                            DataCollectionFragment.FORM_REQUEST_CODE);

                    MainActivity.this.overridePendingTransition(R.anim.slide_on_up, R.anim.fadeout);
                }
            }, 1200);
        }


    }

    /**
     * Reinitializes the sponsor service and shows the sponsor bar for the current tab's item. It
     * does nothing when no tab with a positive id is selected.
     */
    @Override
    public void onSponsorsLoaded() {
        Log.d(TAG + "-onSponsorsLoaded():","Entered");

        int itemId = getCurrentTabId();

        if (itemId > 0) {

            sponsorService.setReinitialize();
            sponsorService.checkSponsorBarAndShow(sponsorButton, this, itemId);

        }
    }

    /**
     * Keeps the pager's pages in step with the action bar's tabs: the page count equals the tab
     * count, and each tab's TabInfo tag gives the fragment class and arguments for its page.
     * Selections from the pager arrive through pageSelected, and selections from the tab bar
     * arrive through the per-tab listener set in addTab. Both route through authorization, and
     * only onAuthSuccess moves the pager forward. The adapter's own TabListener methods are empty.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter implements
            ActionBar.TabListener, AuthHandler{
        private static final int NOT_SET = -1;
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        /**
         * Index the pager falls back to when authorization fails. It is set by the first
         * pageSelected call and by every onAuthSuccess.
         */
        private int previousTabIndex = NOT_SET;
        /**
         * Index waiting for an authorization result. It is cleared by either auth callback.
         */
        private int tabIndexPendingAuth = NOT_SET;

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * Holds a tab's fragment class, arguments, "<id>_<type>" tag and item id. equals and
         * hashCode ignore itemId.
         */
        final class TabInfo {
            public final String tag;
            private final Class<?> clss;
            private final Bundle args;
            public final int itemId;

            TabInfo(Class<?> _class, Bundle _args, String _tag, int _id) {
                clss = _class;
                args = _args;
                tag = _tag;
                itemId = _id;
            }

            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result
                        + ((args == null) ? 0 : args.hashCode());
                result = prime * result + ((clss == null) ? 0 : clss.hashCode());
                result = prime * result + ((tag == null) ? 0 : tag.hashCode());
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }

                TabInfo other = (TabInfo) obj;
                if (args == null) {
                    if (other.args != null) {
                        return false;
                    }
                } else {
                    // compare the bundles key by key, since the bundle on the
                    // fragment may be a different instance than the one on this tab
                    if (other.args == null) {
                        return false;
                    }
                    // Only keys in this tab's bundle are checked, so a bundle with extra keys
                    // still compares equal from this side.
                    for (String key : args.keySet()) {
                        if (!other.args.containsKey(key)) {
                            return false;
                        }
                        if (!args.get(key).equals(other.args.get(key))) {
                            return false;
                        }
                    }
                }
                if (clss == null) {
                    if (other.clss != null) {
                        return false;
                    }
                } else if (!clss.equals(other.clss)) {
                    return false;
                }
                if (tag == null) {
                    if (other.tag != null) {
                        return false;
                    }
                } else if (!tag.equals(other.tag)) {
                    return false;
                }
                return true;
            }
        }

        public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mActionBar = activity.getSupportActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    pageSelected(position);
                }
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }


            });

        }

        /**
         * Records the first selected page as the fallback index, marks this page as pending, and
         * asks LoginScreenHelper to authorize its item with this adapter as the handler. The
         * result comes back through onAuthSuccess or onAuthFailed.
         */
        public void pageSelected(int pos) {
            ActionBar.Tab tab = mActionBar.getTabAt(pos);
            final TabInfo info =
                    (TabInfo) tab.getTag();

            // Handle authentication on the site if it is a tab
            if (previousTabIndex == NOT_SET) {
                previousTabIndex = pos;
            }
            tabIndexPendingAuth = pos;
            LoginScreenHelper.handleAuthorization(MainActivity.this,info.itemId, this);

        }

        /**
         * The tag is set before the tab is added because ActionBar selects the first tab added,
         * and the listener below reads the tag during that selection. notifyDataSetChanged keeps
         * the pager's count in step with the new tab count.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss,
                           Bundle args, String tag, int itemId) {
            final TabInfo info = new TabInfo(clss, args, tag, itemId);
            tab.setTag(info);
            tab.setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    Log.d(TAG + "-onTabUnselected():", "tab.getTag()=" + ((TabInfo) tab.getTag()).tag);

                    // instantiateItem returns the pager's existing fragment for the position, or
                    // creates one. The hide callbacks run in order: onHideFragment, then
                    // setIsHidden.
                    Fragment hiddenFragment = (Fragment) instantiateItem(mViewPager, tab.getPosition());

                    if (hiddenFragment instanceof HideFragment) {
                        ((HideFragment) hiddenFragment).onHideFragment();
                        ((HideFragment) hiddenFragment).setIsHidden();

                    }
                }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // The ad unit looked up here is only logged.
                    int itemId = ((TabInfo) tab.getTag()).itemId;
                    Log.d(TAG + "-onTabSelected():", "itemId=" + itemId);

                    String _adUnitId = ItemManager.getAdUnit(ItemManager.getItemForId(itemId));
                    Log.d(TAG + "-onTabSelected():", "ad=" + _adUnitId);

                    Log.d(TAG + "-onTabSelected():", "tab itemId=" + itemId);
                    Log.d(TAG + "-onTabSelected():", "tab.getTag()=" + ((TabInfo) tab.getTag()).tag);

                    Object tabTag = tab.getTag();
                    // Finds the selected tab's index by TabInfo identity. Authorization is
                    // requested only when the pager is not already on that index. For example,
                    // with the pager on 0 and tab 2 tapped, pending becomes 2; if authorization
                    // succeeds, the pager moves to 2, and the reselect that follows finds the
                    // pager already there, so no second request is made.
                    for (int i = 0; i < mActionBar.getTabCount(); i++) {
                        final TabInfo tabInfo =
                                (TabInfo) mActionBar.getTabAt(i)
                                        .getTag();
                        if (tabInfo == tabTag) {

                            if (mViewPager.getCurrentItem() != i) { // If it hasn't already been authorized
                                int pageIndex = i;
                                tabIndexPendingAuth = pageIndex;
                                LoginScreenHelper.handleAuthorization(MainActivity.this,tabInfo.itemId, TabsAdapter.this);
                            }
                        }
                    }

                    Log.d(TAG + "-onTabSelected():", "setting visible tab.getTag()=" + ((TabInfo) tab.getTag()).tag);

                    // visibleFragment is updated even before authorization completes, and the menu
                    // is rebuilt for it. Only ShowedFragment pages get the show callbacks and the
                    // DFP update.
                    visibleFragment = (Fragment) instantiateItem(mViewPager, tab.getPosition());

                    Log.i(TAG, "visibleFragment.getClass()=" + visibleFragment.getClass());
                    Log.d(TAG,"set visibleFragment, is it null?=" + (visibleFragment == null));
                    supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

                    if (visibleFragment instanceof ShowedFragment) {
                        ((ShowedFragment)visibleFragment).onShowedFragment(info.itemId);
                        ((ShowedFragment) visibleFragment).setIsShowing();

                        updateDFP(itemId);
                    }
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            });

            mActionBar.addTab(tab);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mActionBar.getTabCount();
        }

        /**
         * Builds a new fragment from the tab's stored class name and arguments each time the
         * adapter asks for one.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d(TAG + "-getItem():","position=" + position);

            ActionBar.Tab tab = mActionBar.getTabAt(position);
            TabInfo info = ((TabInfo) tab.getTag());
            Fragment frag =
                    Fragment.instantiate(mContext, info.clss
                            .getName(), info.args);
            Log.d(TAG + "-getItem():","finish position=" + position);

            return frag;
        }

        /**
         * Moves the pager and the action bar to the pending index, makes that index the new
         * fallback, and clears the pending index. It does nothing if no index is pending.
         */
        @Override
        public void onAuthSuccess() {
            if (tabIndexPendingAuth != NOT_SET) {
                // Read once: the page change below comes back through pageSelected, which
                // authorizes the same tab again and clears the pending index.
                int pending = tabIndexPendingAuth;
                mViewPager.setCurrentItem(pending);
                mActionBar.setSelectedNavigationItem(pending);
                previousTabIndex = pending;
                tabIndexPendingAuth = NOT_SET;
            }
        }

        /**
         * Returns the pager and the action bar to the last authorized index. For example, with
         * previous 0 and pending 3, a failure goes back to 0. When no fallback is set, nothing
         * changes and the pending index stays.
         */
        @Override
        public void onAuthFailed() {
            if (previousTabIndex != NOT_SET) {
                mViewPager.setCurrentItem(previousTabIndex);
                mActionBar.setSelectedNavigationItem(previousTabIndex);
                tabIndexPendingAuth = NOT_SET;
            }
        }
    }

	/**
	 * Downloads the updated image list off the main thread and saves each image. Only the
	 * successful images are recorded in the database, in one call after the loop. The total count
	 * is returned so onPostExecute can log failures; for example, 10 images with 7 saved logs 7
	 * downloaded and 3 failed.
	 */
	private class DownloadImageTask extends
	        AsyncTask<Void, HashMap<String, Object>, Integer> {
		ImageService _imageManager;
		List<ImageManager.ImageUrl> imagesToSave;

		public DownloadImageTask() {
			_imageManager = new ImageManager();
		}

		// This is done on a background thread
		@Override
		protected Integer doInBackground(Void... unused) {
            ArrayList<ImageManager.ImageUrl> imagesToDownload = new ImageManager().getUpdatedImageList();

			// only store the images that downloaded correctly
			imagesToSave = new ArrayList<ImageManager.ImageUrl>();

			for (int i = 0; i < imagesToDownload.size(); i++) {
				ImageManager.ImageUrl image = imagesToDownload.get(i);

				boolean imageDownloaded = _imageManager.saveImage(image);
				if (!imageDownloaded) {
                    String message = "Failed to save ";
                    Log.e(TAG, message + image.getImageName());

				} else {
					imagesToSave.add(image);
				}
			}
			_imageManager.updateDbForSavedImages(imagesToSave);
			return imagesToDownload.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
            Log.d(TAG,"Downloaded " + imagesToSave.size()  + " images. Failed to download:" + (result - imagesToSave.size()));
		}
	}

	 /**
	  * Implemented by tab fragments that need to know when their tab is unselected.
	  */
	 public interface HideFragment {
		public void onHideFragment();
		public void setIsHidden();
	}

	 /**
	  * Implemented by tab fragments that need to know when their tab is selected. Only these pages
	  * trigger the DFP ad update.
	  */
	 public interface ShowedFragment {
		public void onShowedFragment(int itemId);
		public void setIsShowing();
	}

}
