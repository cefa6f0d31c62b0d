/*
 * Turns a content item (a row of the Item table plus its extra properties) into an Android Intent
 * aimed at the screen that shows it, and starts that screen when the user taps the item. A tap
 * first passes a purchase check and then an authorization step. After authorization, a
 * PushActivityTask builds the intent off the UI thread through loadActivityHelper and
 * getIntentForItem, then starts it on the UI thread or shows an update alert. The updateRequired
 * flag links intent building to the task, and getFragment can reuse the same intents for
 * fragments. Subclasses can add item types through setupCustomIntentForItem,
 * setupCustomContentPointer, getMapClass and setNearestLocationFinderClass.
 */
package com.zenvevia.amp.lib.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.NavigationManager;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.auth.AuthHandler;
import com.zenvevia.amp.lib.auth.LoginActivity;
import com.zenvevia.amp.lib.auth.LoginScreenHelper;
import com.zenvevia.amp.lib.auth.MemberCardActivity;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.challenge.ChallengeInstructionsActivity;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveDBManager;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveDetailActivity;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveTriviaListActivity;
import com.zenvevia.amp.lib.crittercount.CritterCountActivity;
import com.zenvevia.amp.lib.datacollection.DataCollectionActivity;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.device.PackageInfo;
import com.zenvevia.amp.lib.ff.FriendFinderActivity;
import com.zenvevia.amp.lib.gallery.GalleryActivity;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.NearestLocationActivity;
import com.zenvevia.amp.lib.map.AmpMapActivity;
import com.zenvevia.amp.lib.map.StaticMapActivity;
import com.zenvevia.amp.lib.map.ar.ArMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.zenvevia.amp.lib.map.gps_map.KindleMapActivity;
import com.zenvevia.amp.lib.map.parking.ExpressParkingMapActivity;
import com.zenvevia.amp.lib.map.parking.GpsParkingMapActivity;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;
import com.zenvevia.amp.lib.media.ImageViewActivity;
import com.zenvevia.amp.lib.menu.FavoritableMenuActivity;
import com.zenvevia.amp.lib.menu.GridMenuActivity;
import com.zenvevia.amp.lib.menu.ImageMenuActivity;
import com.zenvevia.amp.lib.menu.KeywordGroupActivity;
import com.zenvevia.amp.lib.menu.KeywordGroupBannerActivity;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.menu.RotatingBannerActivity;
import com.zenvevia.amp.lib.menu.RotatingImageMenuActivity;
import com.zenvevia.amp.lib.menu.ToggleMenuActivity;
import com.zenvevia.amp.lib.menu.accordion.AccordionMenuActivity;
import com.zenvevia.amp.lib.menu.tile.StaggeredTileActivity;
import com.zenvevia.amp.lib.menu.tile.TileMenuActivity;
import com.zenvevia.amp.lib.messaging.MessageInboxActivity;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;
import com.zenvevia.amp.lib.postcard.PostcardActivity;
import com.zenvevia.amp.lib.qrcode.QrCaptureActivity;
import com.zenvevia.amp.lib.radio.AudioPlayerActivity;
import com.zenvevia.amp.lib.rss.LocalRssMenuActivity;
import com.zenvevia.amp.lib.schedule.CalendarActivity;
import com.zenvevia.amp.lib.schedule.CategoriesActivity;
import com.zenvevia.amp.lib.schedule.DayEventActivity;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventActivity;
import com.zenvevia.amp.lib.schedule.EventLocationActivity;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.schedule.MultipleDaysActivity;
import com.zenvevia.amp.lib.schedule.MyScheduleActivity;
import com.zenvevia.amp.lib.schedule.ScheduleActivity;
import com.zenvevia.amp.lib.schedule.ShiftedCalendarActivity;
import com.zenvevia.amp.lib.score.ScorecardHowToActivity;
import com.zenvevia.amp.lib.search.SearchActivity;
import com.zenvevia.amp.lib.sn.PbnProfileActivity;
import com.zenvevia.amp.lib.sn.ProfilePostModActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterHashTagActivity;
import com.zenvevia.amp.lib.subscriptions.SubscribeActivity;
import com.zenvevia.amp.lib.subscriptions.TopicUtils;
import com.zenvevia.amp.lib.survey.SurveyActivity;
import com.zenvevia.amp.lib.tour.CustomTourActivity;
import com.zenvevia.amp.lib.tour.SocialTourIntroActivity;
import com.zenvevia.amp.lib.tour.TourActivity;
import com.zenvevia.amp.lib.tour.TourMenuActivity;
import com.zenvevia.amp.lib.tutorial.TutorialActivity;
import com.zenvevia.amp.lib.video.VideoViewActivity;
import com.zenvevia.amp.lib.weather.WeatherActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own AuthHandler. handleItemClickAndLoadActivity hands this object to
 * LoginScreenHelper, so onAuthSuccess can later run the task parked in pushPendingAuth.
 */
public class NavigationManagerImpl implements NavigationManager, AuthHandler {

    /**
     * Mutable and static, so it is shared by every instance and reader. Only the challenge branch
     * of getIntentForItem writes it, each time a challenge intent is built without the
     * instructions screen.
     */
    public static boolean ObjectiveCompletionOrderingRequired = false;
	public static final String IEP_BYPASS_LOCATION_PAGE = "BypassLocationPage";
    public static final String IEP_KEYWORD_FILTER = "keywordfilter";
    public static final String IEP_MEMBER_CARD_YEAR_TEXT = "memberyeartext";
    public static final int UPGRADE_RESULT = 1;
    private static final String TAG = "Head-NavigationManagerImpl";
    /**
     * Static, so one dialog reference is shared by all instances. showLoadingDialog overwrites it,
     * and hideLoadingDialog can only reach the dialog shown most recently.
     */
    private static ProgressDialog progressDialog;
    /**
     * Store page prefix that handleAppLaunch joins with the playstorepackagename property when the
     * app was not installed from the other store.
     */
    private static final String PLAY_STORE_URL = "http://play.google.com/store/apps/details?id=";
    private static final String AMAZON_APP_STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * Used by handleItemClickAndLoadActivity, and only when the purchasesenabled app domain
     * setting is true.
     */
    @Inject
    private BillingManager billingManager;
    
    @Inject
    EventService eventSvc;

    /**
     * Set by getIntentForItem when no branch and no subclass hook handles an item type. It is read
     * and cleared in PushActivityTask.onPostExecute, which then shows the update alert instead of
     * starting the intent. It stays set until a task clears it.
     */
    private boolean updateRequired = false;
    /**
     * Holds at most one tap waiting for authorization. A second tap before authorization succeeds
     * replaces the first task, which then never runs.
     */
    private PushActivityTask pushPendingAuth;
	
	@Inject
	private HostProvider hostProvider;
    
    /**
     * Item type names in lowercase, returned as they are by getItemTypes. getIntentForItem does
     * not read this array; it matches types with its own string comparisons.
     */
    private String[] itemTypes = { 
    		"map",
    		"nearestlocationfinder",
    		"tour",
    		"menu",
    		"rssfeed",
    		"scorecard",
    		"keywordgroup",
    		"postcard",
    		"myschedule",
    		"schedule",
    		"scheduleview",
    		"location",
    		"page",
    		"event",
    		"form",
    		"twitter",
    		"url",
    		"media",
    		"header",
    		"profile",
    		"friendfinder",
    		"survey",
    		"weather",
    		"accessopurchasemenu",
    		"accessopurchaselookup",
    		"pointofinterest",
    		"loginscreen",
    		"membercard",
    		"search",
    		"qrcodescanner",
    		"settings",
    		"applaunch",
    		"customcontentpointer",
    		"tutorial",
    		"messageinbox",
    		"userdatacollection",
    		"subscriptionmanager",
    		"subscriptiontopic",
    		"subscriptionschedule",
    		"subscriptionrssfeed",
    		"livestreaming",
    		"banner",
    		"challenge",
    		"challengeobjective"
    		};
    
    /**
     * Calls populateAppDomainSettings only when getAppDomainSettings returns null, so code that
     * reads domain settings afterwards has a loaded set.
     */
    private void repopulateADSIfNecessary()
    {
    	if (LibraryApplication.getAppDomainSettings() == null)
    	{
    		LibraryApplication.populateAppDomainSettings();
    	}
    }
    
    /* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.NavigationManager#getItemTypes()
	 */
	@Override
	public String[] getItemTypes()
	{
		return itemTypes;
	}

    /**
     * Builds an intent for the GPS map screen class chosen by getMapClass, centred on the location
     * that contains rootId. When that location is found (id above zero), its latsetting,
     * lonsetting, spansetting and radiussetting properties become numeric extras. Otherwise the
     * intent only carries flags that bring an existing map back to the top.
     */
    @Override
    public Intent getIntentForGpsMapButton(int rootId) {
        Intent intent = new Intent();
        intent = setGpsMapClass(intent);
        // Read before the location check, but it is added as the mapId extra only when a location
        // id above zero is found.
        int id = LocationInfoManager.getAdvancedMapId();
        MyLog.d(TAG, "root id:" + rootId);
        int locId = LocationInfoManager.getLocationIdForId(rootId);
        MyLog.d(TAG, "location id: " + locId);
        // Added whatever the lookup returns, including zero or a negative id, so the receiver must
        // check it.
        intent.putExtra("parkId", locId);

        if (locId > 0) {
            DatabaseService database = DatabaseManager.getMainDatabase();
            try {
                // The lock is held for all four property reads. The unlock sits in finally, so a
                // NumberFormatException from parseDouble below still releases the database.
                database.lock();
                String latString = database.getItemExtraProperty(locId, "latsetting");
                String lonString = database.getItemExtraProperty(locId, "lonsetting");
                MyLog.d(TAG, "setting center:" + latString + "," + lonString);
                String spanString = database.getItemExtraProperty(locId, "spansetting");
                String radiusString = database.getItemExtraProperty(locId, "radiussetting");
                // Latitude and longitude are added only as a pair. A location with just one of
                // them gets no centre extras.
                if ((latString != null) && (lonString != null)) {
                    intent.putExtra("centerLat", Double.parseDouble(latString));
                    intent.putExtra("centerLon", Double.parseDouble(lonString));
                }
                // A single span value fills latitudeRange, longitudeRange and span alike. For
                // example, spansetting "0.02" gives 0.02 for all three.
                if (spanString != null) {
                    intent.putExtra("latitudeRange", Double.parseDouble(spanString));
                    intent.putExtra("longitudeRange", Double.parseDouble(spanString));
                    intent.putExtra("span", Double.parseDouble(spanString));
                }
                if (radiusString != null) {
                    intent.putExtra("radius", Double.parseDouble(radiusString));
                }

                intent.putExtra("mapId", id);
            } finally {
                database.unlock();
            }
        } else {
            // With no location the map is reused rather than stacked: CLEAR_TOP removes screens
            // above an existing instance, and SINGLE_TOP keeps that instance instead of creating a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

	/**
	 * This overload and the next two all end in the five-argument version, with loadMainActivity
	 * defaulting to false and extras to null.
	 */
	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item) {
		handleItemClickAndLoadActivity(ctx, mapId, item, false);
	}
	
	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item, boolean loadMainActivity) {
		handleItemClickAndLoadActivity(ctx, mapId, item, loadMainActivity, null);		
	}
	
	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item, Bundle extras) {
		handleItemClickAndLoadActivity(ctx, mapId, item, false, extras);		
	}
	
	/**
	 * Entry point for a tap on an item. Paid items go to the billing flow and never reach
	 * authorization. Every other item is parked as a PushActivityTask until LoginScreenHelper
	 * reports back through onAuthSuccess or onAuthFailed.
	 */
	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item, boolean loadMainActivity, Bundle extras) {
        Log.d(TAG, "onItemClick. id is " + item.getId());
        // The && operator means requirePurchase is never called while purchases are disabled in
        // the app domain settings.
        if (LibraryApplication.getAppDomainSettingBoolean("purchasesenabled", false) && billingManager.requirePurchase(item)) {
            Log.d(TAG, "require purchase");
            billingManager.handlePurchaseRequired(ctx, mapId, item);
        } else {
			// The task must be stored before handleAuthorization runs, because the helper may call
			// onAuthSuccess before returning.
			pushPendingAuth = new PushActivityTask(ctx, mapId, item, loadMainActivity, extras);
			LoginScreenHelper.handleAuthorization(ctx, item.getId(), this);
		}
	}

	@Override
	public void onAuthSuccess() {
		// The task is cleared once started, since an AsyncTask can run only once.
		if (this.pushPendingAuth != null) {
			// The AsyncTask runs on the default executor: doInBackground builds the intent off the
			// UI thread, and onPostExecute starts it.
			this.pushPendingAuth.execute();
			this.pushPendingAuth = null;
		}
	}

	@Override
	public void onAuthFailed() {
		// nothing to do here
	}
    
    /**
     * Inner (non-static) class, so onPostExecute reads and clears the outer instance's
     * updateRequired flag. Each instance holds one tap: the activity to start from, the map
     * context, the item, and optional extras to merge in.
     */
    public class PushActivityTask extends AsyncTask<Void, Void, Intent>
    {
        Activity activity;
        int mapId;
        Item item;
        Bundle extras;
        /**
         * When true, onPostExecute targets MainActivity instead of the resolved screen but keeps
         * all the built extras.
         */
        boolean loadMainActivity = false;
        
        public PushActivityTask(Activity activity, int mapId, Item item)
        {
        	this(activity, mapId, item, false, null);
        }
        
        public PushActivityTask(Activity activity, int mapId, Item item, boolean loadMainActivity, Bundle extras)
        {
			this.activity = activity;
			this.mapId = mapId;
			this.item = item;
			this.extras = extras;
			this.loadMainActivity = loadMainActivity;
		}
        
        @Override
        protected Intent doInBackground(Void... params)
        {
        	// Intent building reads the database (locks, queries, extra properties), which is why
        	// it runs here rather than on the UI thread.
        	return loadActivityHelper(activity, mapId, item);
        }
        
        @Override
        protected void onPostExecute(Intent param)
        {
        	super.onPostExecute(param);
        	Intent intent = param;
            // The update alert takes precedence. If getIntentForItem met an unknown type, the
            // filler intent it returned is dropped and the alert appears instead.
            if (updateRequired)
            {
            	showUpdateAlert(activity);
                updateRequired = false;
            }
            else if (intent != null)
            {
            	Log.d(TAG + "-onPostExecute():", "intent.getComponent()=" + intent.getComponent());
            	// Only the target class is replaced. Extras such as Id, ItemType and the item's
            	// properties still travel to MainActivity.
            	if (loadMainActivity)
            	{
            		intent.setClass(activity, MainActivity.class);
            	}
            	// Caller extras are merged over the intent's own, so a caller key that matches an
            	// existing one (for example MapId) wins.
            	if (extras != null)
            	{
            		Bundle currExtras = intent.getExtras();
            		if (currExtras != null)
            		{
            			currExtras.putAll(extras);
            			intent.putExtras(currExtras);
            		}
            		else
            		{
            			intent.putExtras(extras);
            		}
            	}

                activity.startActivity(intent);
            }
        }
    }

    /**
     * Resolves a tapped item to an intent. A Location item whose page is bypassed opens its map
     * focused on that landmark. A Url item whose content starts with "internal" opens the item it
     * points at. Every other item goes to getIntentForItem. A nonzero mapId is passed on as the
     * MapId extra.
     */
    @Override
	public Intent loadActivityHelper(Activity ctx, int mapId, Item item)
	{
		Log.d(TAG + "-loadActivityHelper():", "item.getId()=" + item.getId());
		Intent intent = new Intent();
		Boolean bypassPage;
		// Must run before resources and screens are used, so that the screen width is known to
		// later code.
		resetScreenInfoIfNecessary(ctx);
		// The app-wide default from resources. Only Location items may override it with their own
		// BypassLocationPage setting on the next lines.
		bypassPage = Boolean.valueOf(ctx.getResources().getBoolean(R.bool.bypass_location_page));
		if (item.getItemType().equalsIgnoreCase("Location"))
		{
			bypassPage = SettingsManager.getBooleanSetting(Integer.valueOf(item.getId()), IEP_BYPASS_LOCATION_PAGE, bypassPage.booleanValue());
		}
		if (item.getItemType().equalsIgnoreCase("Location") && bypassPage)
		{
			// Zero means the caller gave no map context, so the item's parent map is looked up
			// instead.
			if (mapId == 0)
			{
				Item mapItem = ItemManager.getParentMapForChild(item.getId());

				if (mapItem != null)
				{
					mapId = mapItem.getId();
				}
				else
				{
					Log.d(TAG, "still don't know what map to use");
				}
			}
			// If no map is found, mapId stays zero and the empty Intent created at the start is
			// returned, with no target class.
			if (mapId != 0)
			{
				intent = getIntentForItemId(mapId);
				if (intent != null)
				{
					Log.d(TAG, "show map:" + mapId);
					// LandmarkId and LandmarkName tell the map which landmark the user tapped.
					intent.putExtra("LandmarkId", item.getId());
					intent.putExtra("LandmarkName", item.getName());
				}
			}
		}
		else
		{
			if ((item.getItemType().equalsIgnoreCase("Url")) && (item.getContent().startsWith("internal")))
			{
				String rowId = item.getContent().replaceFirst("internal://", "");
				if (rowId.endsWith("/")) {
					// make sure we strip the slash at the end of the string if we have to handle that type of processing
					rowId = rowId.substring(0, rowId.length() - 1);
				}
				
				// parseInt throws NumberFormatException if the remainder is not a plain integer,
				// for example when more path follows the number.
				int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
				Log.d(TAG, "sub item id is " + itemId);
				intent = getIntentForItemId(itemId);
			}
			else
			{
				Log.d(TAG, "getting intent for normal item");
				intent = getIntentForItem(item);
			}

			if (intent != null)
			{
				Log.d(TAG, "show item:" + item.getId());
				// Zero means no map context, so no MapId extra is added in that case.
				if (mapId != 0)
				{
					intent.putExtra("MapId", mapId);
				}
			}
			else
			{
				Log.d(TAG, "intent is null");
			}
		}
		return intent;
	}

    /**
     * Sets the screen info if it has not been set yet.
     * 
     * @param activity
     */
	private void resetScreenInfoIfNecessary(Activity activity) {
		// A width of zero or less means screen info was never recorded. This typically happens
		// when the application object was recreated without passing through the normal startup
		// path.
		if (LibraryApplication.getScreenWidth() <= 0) {
			LibraryApplication.setScreenInfo(activity);
		}
	}
	
	@Override
	public void showLoadingDialog(String text, Activity ctx)
	{
		// Indeterminate and cancelable. Any earlier dialog still on screen loses its reference
		// here.
		progressDialog = ProgressDialog.show(ctx, "Loading...", text, true, true);
	}

	@Override
	public void hideLoadingDialog()
	{
		// dismiss the progress dialog (if its not null)
		if ((progressDialog != null) && (progressDialog.isShowing()))
		{
			progressDialog.dismiss();
		}		

	}
	
	/**
	 * Reads all extra properties of an item under the database lock. The intent is passed to the
	 * database call as well. The empty HashMap is returned only if the call does not replace it.
	 */
	private Map<String, String> getItemExtraProperties(Intent intent, int id)
	{
        DatabaseService database = DatabaseManager.getMainDatabase();
        Map<String, String> iepMap = new HashMap<String, String>();
        try {
            database.lock();
            iepMap = database.getItemExtraProperties(id, intent);
        }
        finally
        {
            database.unlock();
        }
        
        return iepMap;
	}
	
	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.NavigationManager#getIntentForItemId(int)
	 */
	@Override
    public Intent getIntentForItemId(int id) {
        // The id is an int, so it is concatenated directly into the SQL. The query is resolved
        // through getIntentForQuery.
        String query = "SELECT * FROM Item WHERE _id=" + id;
        return getIntentForQuery(query);
    }
	
	/**
	 * Same query and result as getIntentForItemId, kept as a deprecated entry of the interface.
	 */
	@Deprecated
	@Override
	public Intent getIntentForItem(int id) {
	    String query = "SELECT * FROM Item WHERE _id=" + id;
	    return getIntentForQuery(query);
	}
	
	/**
	 * Loads one Item from the query and delegates to getIntentForItem. Only the listed columns are
	 * copied. If no row matches, the blank Item is passed on unchanged.
	 */
	private Intent getIntentForQuery(String query)
	{
        Intent mapIntent = null;
        DatabaseService database = DatabaseManager.getMainDatabase();
        Item item = new Item();
        try {
            database.lock();
            Cursor cursor = database.rawQuery(query);
            // Each row overwrites the same Item, so when several rows match, the last one read is
            // the one used.
            while (cursor.moveToNext()) {
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
                item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
                item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
                item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
                item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
                item.setName(cursor.getString(cursor.getColumnIndex("Name")));
                item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
            }
            cursor.close();
        }
        finally
        {
            database.unlock();
        }

        Log.d(TAG, "Have item named " + item.getName() + " geting intent");
        // The Item built here has no extra properties set, so getIntentForItem will load them from
        // the database.
        mapIntent = getIntentForItem(item);
        return mapIntent;
		
	}

	/**
	 * True when any keyword of the item equals "NPS Site" ignoring case. The loop stops at the
	 * first match.
	 */
	public boolean isNps(int id)
    {
        boolean isNps = false;
        List<String> keywords = ItemManager.getKeywordsForItem(id);
        for (String s : keywords)
        {
            if (s.equalsIgnoreCase("NPS Site"))
            {
                isNps = true;
                break;
            }
        }
        return isNps;
    }
    
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zenvevia.amp.lib.NavigationManager#getScheduleForCategory()
	 */
	@Override
	public Intent getScheduleForCategory(Item scheduleItem, int scheduleId, boolean isOneDay, Calendar date, int categoryId) {
		// Builds the schedule screen intent for a category. A categoryId of -1 means no category
		// is chosen yet. If the schedule groups by keywords, or the app is built with
		// categorized_schedule, that leads to CategoriesActivity so the user can pick one first.
		Intent intent = new Intent();
		intent.putExtra("Id", scheduleId);
		intent.putExtra("Name", "Schedule");
		intent.putExtra("Item", scheduleItem);

		if (date != null) {
			intent.putExtra("Date", date);
		}

		intent.putExtra("isOneDay", isOneDay);
		boolean categorized = LibraryApplication.context.getResources().getBoolean(R.bool.categorized_schedule);
		Log.d(TAG, "category id is " + categoryId);
		// Example: groupby "Keywords" with categoryId -1 opens CategoriesActivity. The same item
		// with categoryId 5 skips this and goes to a day or list screen with CategoryId 5.
		if ((getScheduleGroupBy(scheduleItem).equalsIgnoreCase("keywords") || categorized) && categoryId == -1) {
			intent.setClass(LibraryApplication.context, CategoriesActivity.class);
		} else {
			intent.putExtra("CategoryId", categoryId);
			if (isOneDay) {
				intent.setClass(LibraryApplication.context, DayEventActivity.class);
			} else {
				// Only calendarbuttontype "allevents" shows the full ScheduleActivity. An empty or
				// other value opens MyScheduleActivity.
				if (getScheduleButtonType(scheduleItem).equalsIgnoreCase("allevents")) {
					intent.setClass(LibraryApplication.context, ScheduleActivity.class);
				} else {
					intent.setClass(LibraryApplication.context, MyScheduleActivity.class);
				}
			}
		}

		return intent;
	}

	/**
	 * A missing groupby property becomes an empty string, so callers can use equalsIgnoreCase
	 * without a null check. getScheduleButtonType below does the same for calendarbuttontype.
	 */
	private String getScheduleGroupBy(Item scheduleItem) {
		String groupBy = scheduleItem.getItemExtraProperty("groupby");
		if (groupBy == null) {
			groupBy = "";
		}

		return groupBy;
	}

	private String getScheduleButtonType(Item scheduleItem) {
		String buttonType = scheduleItem.getItemExtraProperty("calendarbuttontype");
		if (buttonType == null) {
			buttonType = "";
		}

		return buttonType;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zenvevia.amp.lib.NavigationManager#getSubScheduleIntentForItem()
	 */
	@Override
	public Intent getSubScheduleIntentForItem(Item item, int scheduleId, boolean isOneDay, Calendar date) {
		// -1 is the "no category yet" marker that getScheduleForCategory checks before showing
		// CategoriesActivity.
		int categoryId = -1;
		return getScheduleForCategory(item, scheduleId, isOneDay, date, categoryId);
	}

	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.NavigationManager#getIdForSchedule()
	 */
	@Override
	public int getIdForSchedule()
	{
		// Returns the id of the first Schedule item, or 0 when none exists. getIdForSN below does
		// the same for Profile items.
		int id = 0;
		DatabaseService database = DatabaseManager.getMainDatabase();

		try
		{
			database.lock();
			// LIKE without wildcards works as an equality test. In SQLite it is case-insensitive
			// for ASCII, so 'schedule' also matches.
			String query = "Select _id from Item WHERE ItemType LIKE 'Schedule'";
			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext())
			{
				id = cursor.getInt(0);
			}
		}
		finally
		{
			database.unlock();
		}
		return id;
	}

	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.NavigationManager#getIdForSN()
	 */
	@Override
	public int getIdForSN()
	{
		int id = 0;
		DatabaseService database = DatabaseManager.getMainDatabase();

		try
		{
			database.lock();
			String query = "Select _id from Item WHERE ItemType LIKE 'Profile'";
			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext())
			{
				id = cursor.getInt(0);
			}
		}
		finally
		{
			database.unlock();
		}
		return id;
	}

	@Override
	public Intent setGpsMapClass(Intent intent) {
		// The class comes from getMapClass, so subclasses that override it change every GPS map
		// intent built here.
		intent.setClass(LibraryApplication.context, getMapClass());
		return intent;
	}

	/**
	 * Targets the GPS map class and adds ParkingMap only when parkingmaptype is AdvancedParking.
	 * The properties passed in decide this, which for a challenge are the challenge's own, not its
	 * map's.
	 */
	private Intent setupAdvancedGpsMapIntent(Intent intent, Map<String, String> ieps) {
		Log.d(TAG, "show advanced gps");
		intent = setGpsMapClass(intent);
		IepChecker iep = new IepChecker(ieps);
		String parkingMapType = iep.getParkingMapType();
		if (parkingMapType.equalsIgnoreCase("AdvancedParking")) {
			intent.putExtra("ParkingMap", true);
		}
		return intent;
	}

	/**
	 * Probes for the Maps add-on class at run time. If com.google.android.maps.MapActivity loads,
	 * GoogleMapActivity is used; otherwise ClassNotFoundException selects KindleMapActivity.
	 */
	protected Class<? extends Activity> getMapClass() {
		Class c = null;
		try {
			Class.forName("com.google.android.maps.MapActivity");
			c = GoogleMapActivity.class;
		} catch (ClassNotFoundException e) {
			c = KindleMapActivity.class;
		}
		return c;
	}
    
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zenvevia.amp.lib.NavigationManager#getIntentForItem(com
	 * .avai.amp.lib.item.Item)
	 */
	@Override
	public Intent getIntentForItem(Item item) {
		// Central mapping from item type to screen. It loads the item's extra properties and
		// copies them into the intent, adds the common keys, then picks the target class from
		// customcontentid or the item type. It may also return an external view intent, an app
		// launch intent, or null.
		Intent intent = null;
		// A null item gives a null intent, which loadActivityHelper logs and onPostExecute skips.
		if (item == null) {
			return intent;
		}
		String itemType = item.getItemType();
		intent = new Intent();
		// Domain settings must be loaded before the branches below read them, for example through
		// SettingsManager or showUpdateAlert.
		repopulateADSIfNecessary();
		Log.d(TAG + "-getIntentForItem():", "item=" + item + " itemType=" + itemType);
		// Only the exact lowercase "event" triggers this reload. The Event branch further down
		// matches any case, but adds EventId only when the item really is an Event.
		if (itemType.equals("event")) {
			if (!(item instanceof Event)) {
				item = eventSvc.getEvent(item);
			}
		}

		Map<String, String> ieps;
		// Extra properties are loaded once and cached on the item, so an item that already carries
		// them does not hit the database again.
		if ((item.getItemExtraProps() == null) || (item.getItemExtraProps().size() == 0)) {
			ieps = getItemExtraProperties(intent, item.getId());
			item.setItemExtraProps(ieps);
			Log.i(TAG, "item=" + item.getId() + " item.getItemExtraProps()=" + item.getItemExtraProps());
		} else {
			ieps = item.getItemExtraProps();
		}
		// Every extra property is copied as a String extra. The fixed keys put after this loop
		// (Item, menutype, Name, Content, ItemType, Id) overwrite any property that has the same
		// key.
		for (String s : ieps.keySet()) {
			intent.putExtra(s, ieps.get(s));
		}
        intent.putExtra("Item", item);
		IepChecker iep = new IepChecker(ieps);

		intent.putExtra("menutype", iep.getMenuType());
		intent.putExtra("Name", item.getName());
		intent.putExtra("Content", item.getContent());
		intent.putExtra("ItemType", itemType);
		intent.putExtra("Id", item.getId());

        String infoContent = iep.getInfoContent();
        // Blank or whitespace-only info content adds no Info extra at all.
        if(infoContent != null && infoContent.trim().length() > 0){
            intent.putExtra("Info", infoContent);
        }

		Log.d(TAG + "-getIntentForItem():", "item.getName()=" + item.getName() + " itemType=" + itemType);

		// A customcontentid property takes precedence over the item type. Example: a Map item with
		// customcontentid "crittercount" opens CritterCountActivity, not a map.
		if (ieps.get("customcontentid") != null) {
            if(ieps.get("customcontentid").equalsIgnoreCase("crittercount")) {
                intent.setClass(LibraryApplication.context, CritterCountActivity.class);
            } else {
                intent = setupCustomContentPointer(intent, ieps.get("customcontentid"));
            }
		} else if (itemType.equalsIgnoreCase("Map")) {
			boolean locAware = iep.getBooleanForValue("locationaware", false);
			intent.putExtra("hidesponsor", true);
			intent.putExtra("isLocationAware", locAware);

			String mapType = iep.getMapType();
			// showLocationsForMap wins over the map type and lists the map's locations in
			// MenuActivity.
			if (iep.showLocationsForMap()) {
				intent.setClass(LibraryApplication.context, MenuActivity.class);
			} else if (mapType.equalsIgnoreCase("Gps") || mapType.equalsIgnoreCase("Cartesian")) {
				boolean useLookupTable = iep.getBooleanForValue("uselookuptable", false);
				boolean showMySpot = iep.getBooleanForValue("showcarspot", false);
				intent.putExtra("useLookupTable", useLookupTable);
				intent.putExtra("showMySpot", showMySpot);
				// Cartesian first sets AmpMapActivity with CartesianMap. The parking check below
				// then sets the class again, so a Cartesian map with OnSiteParkingMap ends on
				// GpsParkingMapActivity, and any other Cartesian map also gets GPSMap true.
				if (mapType.equalsIgnoreCase("Cartesian")) {
					intent.putExtra("CartesianMap", true);
					intent.setClass(LibraryApplication.context, AmpMapActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}

				String parkingMapType = iep.getParkingMapType();

				if (parkingMapType.equalsIgnoreCase("OnSiteParkingMap")) {
					intent.setClass(LibraryApplication.context, GpsParkingMapActivity.class);
				} else {
					intent.putExtra("GPSMap", true);
					intent.setClass(LibraryApplication.context, AmpMapActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			} else if (mapType.equalsIgnoreCase("AugmentedReality")) {
				intent.setClass(LibraryApplication.context, ArMapActivity.class);
			} else if (mapType.equalsIgnoreCase("advancedgps")) {
				intent = setupAdvancedGpsMapIntent(intent, ieps);
            } else if (mapType.equalsIgnoreCase("Tiled")) {
                // A tiled map whose tiledmaptype is Gps is shown on the GPS map screen with
                // isTiledMap. Any other tiled map uses TileMapActivity.
                if (iep.getTiledMapType().equalsIgnoreCase("Gps")) {
                    intent = setupAdvancedGpsMapIntent(intent, ieps);
                    intent.putExtra("isTiledMap", true);
                }
                else
                {
				intent.setClass(LibraryApplication.context, TileMapActivity.class);
                }
			} else {
				// Any map type not matched above is static, unless its parking type is
				// RodeoExpressParkingMap.
				String parkingMapType = iep.getParkingMapType();

				if (parkingMapType.equalsIgnoreCase("RodeoExpressParkingMap")) {
					intent.setClass(LibraryApplication.context, ExpressParkingMapActivity.class);
				} else {
					intent.setClass(LibraryApplication.context, StaticMapActivity.class);
				}

			}
		} else if (itemType.equalsIgnoreCase("NearestLocationFinder")) {
			String viewType = iep.getValue("locationdisplayviewtype");
			// A missing view type is treated like "list". Only other values lead to the map-based
			// finder below.
			if ((viewType == null) || (viewType != null && viewType.equalsIgnoreCase("list"))) {
				intent.setClass(LibraryApplication.context, NearestLocationActivity.class);
			} else {
				intent.putExtra("Id", item.getId());
				String mapIdSetting = ieps.get("mapid");
			    String nearestLocationId = ieps.get("nearestlocationmapids");
			    int mapId = 0;
			    // mapid takes precedence over nearestlocationmapids. Either must be a plain
			    // integer, or parseInt throws.
			    if (mapIdSetting != null) {
			        mapId = Integer.parseInt(mapIdSetting);
			    } else if (nearestLocationId != null) {
			        mapId = Integer.parseInt(nearestLocationId);
			    }
			    if (mapId != 0) {
			    	getItemExtraProperties(intent, mapId);
			    }

				intent.putExtra("hidesponsor", true);
				String keywordFilter = ieps.get(IEP_KEYWORD_FILTER);
				if (keywordFilter != null) {
					intent.putExtra("keywordfilter", keywordFilter);
				}

				intent.putExtra("isLocationAware", true);
				setNearestLocationFinderClass(intent);
				
				// add the near me button just to the map 
				intent.putExtra("showNearMe", true);
				// The radius comes from the near_me_radius integer resource, not from the item's
				// properties.
				intent.putExtra("nearMeRadius", LibraryApplication.context.getResources().getInteger(R.integer.near_me_radius));
				intent.putExtra("expandSideTab", false);
			}
		} else if (itemType.equalsIgnoreCase("Tour")) {
			// Order matters: a custom tour is checked before the social tour type, and the plain
			// TourActivity is the fallback.
			if (iep.isCustomTour()) {
				intent.setClass(LibraryApplication.context, CustomTourActivity.class);
			} else if (iep.getTourType().equalsIgnoreCase("social")) {
				intent.setClass(LibraryApplication.context, SocialTourIntroActivity.class);
			} else {
				intent.setClass(LibraryApplication.context, TourActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("challenge")){
			// When the stored value is true, the intent targets the challenge itself (a GPS map or
			// the trivia list). When false, it targets ChallengeInstructionsActivity with the
			// start button text.
			boolean showInsructions = ChallengeObjectiveDBManager.getInstructionShowValue(item.getId());
			if (showInsructions){
				boolean locAware = iep.getBooleanForValue("locationaware", false);
				intent.putExtra("hidesponsor", true);
				intent.putExtra("isLocationAware", locAware);

				intent.putExtra("TourId", (item.getId()));
				intent.putExtra("Name", ("" + item.getName()));
				intent.putExtra("Id", (item.getId()));
				intent.putExtra("isChallenge", (true));
				boolean hasInstructions = true;
				intent.putExtra("hasChallengeDirections", (hasInstructions));

                // This writes the static field, so the challenge opened last sets the ordering
                // rule for every reader of ObjectiveCompletionOrderingRequired; no property means false.
                ObjectiveCompletionOrderingRequired = Boolean.parseBoolean(item.getItemExtraProperty(("ObjectiveCompletionOrderingRequired")));
                // The extra is added only when the property exists, whereas the static field above
                // is always assigned.
                if (item.getItemExtraProperty(("ObjectiveCompletionOrderingRequired"))!= null) {
			            intent.putExtra("ObjectiveCompletionOrderingRequired", ObjectiveCompletionOrderingRequired);
	            }

				if (item.getItemExtraProperty(("CompletionPercentageRequirement")) != null)
				{
					// Must be a plain integer, or parseInt throws NumberFormatException.
					int CompletionPercentageRequirement = Integer.parseInt(item.getItemExtraProperty("CompletionPercentageRequirement"));
					intent.putExtra("CompletionPercentageRequirement", CompletionPercentageRequirement);
				}
				//launch gps map if a map id is tied to the challenge
				if(item.getItemExtraProperty(("mapitemid")) != null)
				{
					// The challenge's map item supplies MapPath and MapType, and for tiled maps
					// the bounds passed below.
					Item mapItem = ItemManager.getItemForId(Integer.parseInt(item.getItemExtraProperty("mapitemid")));

					String mapPath = mapItem.getItemExtraProperty("MapPath");
					String mapType = mapItem.getItemExtraProperty("MapType");

					Log.i(TAG, "mapType=" + mapType);
					Log.i(TAG, "mapPath=" + mapPath);

                    // A tiled map gets its path and the north-east and south-west corner values as
                    // extras. Other map types get StartTour instead.
                    if (mapType.equalsIgnoreCase("Tiled")) {
                        intent.putExtra("isTiledMap", true);
                        intent.putExtra("mappath", mapPath);
                        intent.putExtra("nelon", mapItem.getItemExtraProperty("nelon"));
                        intent.putExtra("nelat", mapItem.getItemExtraProperty("nelat"));
                        intent.putExtra("swlat", mapItem.getItemExtraProperty("swlat"));
                        intent.putExtra("swlon", mapItem.getItemExtraProperty("swlon"));
                    } else {
                    intent.putExtra("StartTour", true);
                    }

					// Called after the extras are added, so only the target class and the optional
					// ParkingMap flag change here.
					intent = setupAdvancedGpsMapIntent(intent, ieps);
                }
                else
                {
					intent.setClass(LibraryApplication.context, ChallengeObjectiveTriviaListActivity.class);
				}

			}
			else
			{
				intent.putExtra("startbuttontext", iep.getValue("startbuttontext"));
				intent.setClass(LibraryApplication.context, ChallengeInstructionsActivity.class);
			}

			// Both challenge paths carry the check-in and question button texts. A missing
			// property is put as a null String extra.
			intent.putExtra("checkinbuttontext", iep.getValue("checkinbuttontext"));
			intent.putExtra("questionsubmitbuttontext", iep.getValue("questionsubmitbuttontext"));

		} else if (itemType.equalsIgnoreCase("challengeobjective")){
			// Only "question" or "checkin" (any case) are copied into the objectivetype extra. Any
			// other value simply remains as the copied property.
			if (ieps.get("objectivetype") != null) {
				if (ieps.get("objectivetype").equalsIgnoreCase("question"))	{
					Log.i(TAG, "question");
					intent.putExtra("objectivetype","question");
				} else if (ieps.get("objectivetype").equalsIgnoreCase("checkin")) {
					Log.i(TAG,"checkin");
					intent.putExtra("objectivetype","checkin");
				}
			}

			intent.setClass(LibraryApplication.context, ChallengeObjectiveDetailActivity.class);
		} else if (itemType.equalsIgnoreCase("Menu") || (itemType.equalsIgnoreCase("RssFeed"))) {
			String menuType = iep.getMenuType();
			Log.d(TAG + "-getIntentForItem():", "menuType=" + menuType);
			// The first matching check wins, in this order: rotating image menu, image map
			// (PageActivity), image menu, favoritable menu. Only after these are POI, tour, RSS
			// and menuType considered.
			if (iep.isRotatingImageMenu()) {
				intent.setClass(LibraryApplication.context, RotatingImageMenuActivity.class);
			} else if (iep.isImageMap()) {
				intent.setClass(LibraryApplication.context, PageActivity.class);
			} else if (iep.isImageMenu()) {
				intent.setClass(LibraryApplication.context, ImageMenuActivity.class);
			} else if (iep.isFavoritableMenu()) {
				intent.setClass(LibraryApplication.context, FavoritableMenuActivity.class);
			} else if (!iep.isPoiMenu()) {
				if (iep.isTour()) {
					Log.d(TAG, "is tour");
					intent.setClass(LibraryApplication.context, TourMenuActivity.class);
				} else {
					// Any RssFeed item that reaches this point uses the local RSS list, whatever
					// its menu type.
					if (iep.isLocalRss() || itemType.equalsIgnoreCase("rssfeed")) {
						intent.setClass(LibraryApplication.context, LocalRssMenuActivity.class);
						Log.d(TAG + "-getIntentForItem():", "item.getContent()=" +item.getContent());
						intent.putExtra("Content", item.getContent());
					} else {
						// menuType is compared with each known layout name. A null or unrecognized
						// value falls back to the plain MenuActivity.
						if ((menuType != null) && (menuType.equalsIgnoreCase("grid"))) {
							intent.setClass(LibraryApplication.context, GridMenuActivity.class);
						} else if ((menuType != null) && (menuType.equalsIgnoreCase("gallery"))) {
							intent.setClass(LibraryApplication.context, GalleryActivity.class);
						} else if ((menuType != null) && (menuType.equalsIgnoreCase("tile"))) {
							intent.setClass(LibraryApplication.context, StaggeredTileActivity.class);
						} else if ((menuType != null) && (menuType.equalsIgnoreCase("banner"))) {
							intent.setClass(LibraryApplication.context, TileMenuActivity.class);
						} else if ((menuType != null) && (menuType.equalsIgnoreCase("accordion"))) {
							intent.setClass(LibraryApplication.context, AccordionMenuActivity.class);
						} else if ((menuType != null) && (menuType.equalsIgnoreCase("toggle"))) {
							intent.setClass(LibraryApplication.context, ToggleMenuActivity.class);
						} else {
							Log.d(TAG, "is regular menu");
							intent.setClass(LibraryApplication.context, MenuActivity.class);
						}

					}
				}
			}
		} else if (itemType.equalsIgnoreCase("ScoreCard")) {
			intent.setClass(LibraryApplication.context, ScorecardHowToActivity.class);
		} else if (itemType.equalsIgnoreCase("KeywordGroup")) {
			String menuType = null;
			menuType = iep.getMenuType();
			// Only menu type "banner" changes the keyword group screen. Any other or missing value
			// uses KeywordGroupActivity.
			if ((menuType != null) && (menuType.equalsIgnoreCase("banner"))) {
				intent.setClass(LibraryApplication.context, KeywordGroupBannerActivity.class);
			} else {
				intent.setClass(LibraryApplication.context, KeywordGroupActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("Postcard")) {
			intent.setClass(LibraryApplication.context, PostcardActivity.class);
		} else if (itemType.equalsIgnoreCase("MySchedule")) {
			intent.setClass(LibraryApplication.context, MyScheduleActivity.class);
		} else if (itemType.equalsIgnoreCase("Schedule") || (itemType.equalsIgnoreCase("ScheduleView"))) {
			// A ScheduleView points at another schedule. Its source id is put under both
			// schedulesource and ScheduleId for the receiving screens.
			if (itemType.equalsIgnoreCase("ScheduleView")) {
				int scheduleSource = iep.getScheduleSourceId();
				intent.putExtra("schedulesource", scheduleSource);
				intent.putExtra("ScheduleId", scheduleSource);
			}
			String scheduleType = iep.getScheduleType();
			// Schedule type chooses the layout. Calendar has a shifted variant, and any unmatched
			// type falls back to ScheduleActivity.
			if (scheduleType.equalsIgnoreCase("daily")) {
				intent.setClass(LibraryApplication.context, DayEventActivity.class);
				// A daily schedule opens on the current date and time at the moment the intent is
				// built.
				intent.putExtra("Date", Calendar.getInstance());
			} else if (scheduleType.equalsIgnoreCase("calendar")) {
				String calendarType = iep.getCalendarType();
				if (calendarType.equalsIgnoreCase("shifted")) {
					intent.setClass(LibraryApplication.context, ShiftedCalendarActivity.class);
				} else {
					intent.setClass(LibraryApplication.context, CalendarActivity.class);
				}
			} else if (scheduleType.equalsIgnoreCase("multipledays")) {
				intent.setClass(LibraryApplication.context, MultipleDaysActivity.class);
			} else if (scheduleType.equalsIgnoreCase("locations")) {
				intent.setClass(LibraryApplication.context, EventLocationActivity.class);
				} else {
					intent.setClass(LibraryApplication.context, ScheduleActivity.class);
				}
		} else if (itemType.equalsIgnoreCase("Location")) {
			intent.setClass(LibraryApplication.context, PageActivity.class);
		} else if (itemType.equalsIgnoreCase("Page") || (itemType.equalsIgnoreCase("form"))) {
			Log.d(TAG + "-getIntentForItem():", "item=" + item);
			List<Integer> ints = ItemManager.getItemSubItemIdsForItem(item.getId());
			Log.d(TAG + "-getIntentForItem():", "ints=" + ints);
			intent.setClass(LibraryApplication.context, PageActivity.class);
		} else if (itemType.equalsIgnoreCase("Event")) {
			// EventId is added only when the item is an Event instance, such as the one loaded by
			// eventSvc above.
			if (item instanceof Event) {
				intent.putExtra("EventId", ((Event)item).getEventId());
			}
			intent.setClass(LibraryApplication.context, EventActivity.class);
		} else if (itemType.equalsIgnoreCase("Twitter")) {
			if (iep.isTwitterType()) {
				intent.setClass(LibraryApplication.context, TwitterHashTagActivity.class);
			} else {
				intent.setClass(LibraryApplication.context, TwitterActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("Url") || (itemType.equalsIgnoreCase("media"))) {
			// A substring test anywhere in the content. Example: a URL containing ".pls" goes to
			// the audio player even if it also contains ".mp3", because this check runs first.
			if (item.getContent().contains(".pls")) {

				intent.setClass(LibraryApplication.context, AudioPlayerActivity.class);
			} else if (item.getContent().contains(".mp3")) {
				intent.putExtra("VideoUrl", item.getContent());
				intent.setClass(LibraryApplication.context, VideoViewActivity.class);
			} else if (itemType.equalsIgnoreCase("media")) {
				// Read through SettingsManager, not from the copied properties. It defaults to an
				// empty string, so anything but "image" opens UrlActivity.
				String mediaType = SettingsManager.getStringSetting(Integer.valueOf(item.getId()), "mediatype", "");
				if (mediaType.equalsIgnoreCase("image")) {
					intent.setClass(LibraryApplication.context, ImageViewActivity.class);
				} else {
                    // Overwrites the Content extra set earlier with the mediaurl property, which
                    // may be null.
                    String content = ieps.get("mediaurl");
					intent.putExtra("Content", content);
					intent.setClass(LibraryApplication.context, UrlActivity.class);
				}
			} else {
				if (iep.getBooleanForValue("externalurl", false)) {
					// A new intent replaces everything built so far, so none of the copied extras
					// reach the external viewer.
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(item.getContent()));
				} else {
					Log.d(TAG + "-getIntentForItem():", "item=" + item);
					List<Integer> ls = ItemManager.getItemSubItemIdsForItem(item.getId());
					Log.d(TAG + "-getIntentForItem():", "ls=" + ls);
					intent.setClass(LibraryApplication.context, UrlActivity.class);
				}
			}
		} else if (itemType.equalsIgnoreCase("Header") || itemType.equalsIgnoreCase("NoItems")) {
			// Header and NoItems rows open nothing. A null intent makes onPostExecute skip
			// startActivity.
			intent = null;
		} else if (itemType.equalsIgnoreCase("Profile")) {
			// The is_pbn boolean resource chooses the profile screen.
			if (LibraryApplication.context.getResources().getBoolean(R.bool.is_pbn)) {
				intent.setClass(LibraryApplication.context, ProfilePostModActivity.class);
			} else {
				// setFlags replaces any flags already on the intent rather than adding to them.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(LibraryApplication.context, PbnProfileActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("FriendFinder")) {
			intent.setClass(LibraryApplication.context, FriendFinderActivity.class);
		} else if (itemType.equalsIgnoreCase("Survey"))	{
			intent.setClass(LibraryApplication.context, SurveyActivity.class);
		} else if (itemType.equalsIgnoreCase("Weather")) {
			Log.d(TAG + "-getIntentForItem():", "item=" + item);
			intent.setClass(LibraryApplication.context, WeatherActivity.class);
		} else if (itemType.equalsIgnoreCase("PointOfInterest")) {
			intent.setClass(LibraryApplication.context, StandardPoiActivity.class);
		} else if (itemType.equalsIgnoreCase("LoginScreen")) {
			intent.setClass(LibraryApplication.context, LoginActivity.class);
		} else if (itemType.equalsIgnoreCase("MemberCard")) {
        intent.setClass(LibraryApplication.context, MemberCardActivity.class);
        String memberCardYearText = ieps.get(IEP_MEMBER_CARD_YEAR_TEXT);
        // A missing year text becomes empty, so MemberCardActivity always receives the extra.
        if (memberCardYearText == null) {
            memberCardYearText = "";
        }
        intent.putExtra(IEP_MEMBER_CARD_YEAR_TEXT, memberCardYearText);
    } else if (itemType.equalsIgnoreCase("search")) {
        intent.setClass(LibraryApplication.context, SearchActivity.class);
    } else if (itemType.equalsIgnoreCase("qrcodescanner")) {
        intent.setClass(LibraryApplication.context, QrCaptureActivity.class);
    } else if (itemType.equalsIgnoreCase("settings")) {
        intent.setClass(LibraryApplication.context, SettingsActivity.class);
    } else if (itemType.equalsIgnoreCase("applaunch")) {
    		// Replaces the intent completely, so none of the extras built above are kept. The
    		// result may be null.
    		intent = handleAppLaunch(ieps);
    } else if (itemType.equalsIgnoreCase("tutorial")){
    		intent.setClass(LibraryApplication.context, TutorialActivity.class);
		} else if (itemType.equalsIgnoreCase("messageinbox")){
			intent.setClass(LibraryApplication.context, MessageInboxActivity.class);
		} else if (itemType.equalsIgnoreCase("userdatacollection")){
			intent.setClass(LibraryApplication.context, DataCollectionActivity.class);
		}else if(itemType.equalsIgnoreCase("CustomContentPointer")){
            // Delegates to the subclass hook. The base version returns the intent unchanged, which
            // has no class set.
            intent = setupCustomContentPointer(intent, ieps.get("customcontentid"));
        } else if (itemType.equalsIgnoreCase("subscriptionmanager")) {
        	intent.setClass(LibraryApplication.context, SubscribeActivity.class);
        } else if (itemType.equalsIgnoreCase("subscriptionschedule")) {
        	intent.setClass(LibraryApplication.context, CalendarActivity.class);
        } else if (itemType.equalsIgnoreCase("subscriptionrssfeed")) {
        	intent.setClass(LibraryApplication.context, LocalRssMenuActivity.class);
        	// The Content extra becomes the host's topic RSS base joined with the path from
        	// TopicUtils, replacing the item's own content.
        	String url = hostProvider.getTopicRSSUrl();
			url = url + TopicUtils.getRSSUrl2(); 
    		Log.d(TAG + "-getIntentForItem():", "url=" + url);
    		intent.putExtra("Content", url);
    } else if (itemType.equalsIgnoreCase("livestreaming")){
        // live streaming items get no activity class here
        } else if (itemType.equalsIgnoreCase("banner")) {
        	intent.setClass(LibraryApplication.context, RotatingBannerActivity.class);
		} else {

			Log.d(TAG, "setupCustom");
			// Subclasses get a last chance to set the class on this intent and return true.
			if (setupCustomIntentForItem(intent, item)) {
				Log.d(TAG, "have Custom");
			} else {
				// No handler exists, so the update alert is requested and a PageActivity intent
				// marked unknown is returned. onPostExecute shows the alert instead of this
				// filler.
				updateRequired = true;
				Intent fillerIntent = new Intent();
				fillerIntent.setClass(LibraryApplication.context, PageActivity.class);
				fillerIntent.putExtra("unknown", true);
				fillerIntent.putExtra("ItemType", "None");
				Log.d(TAG, "Hmm, itemType=" + itemType + " What am I supposed to do with that?");
				intent = fillerIntent;
			}
		}
		return intent;
	}

	/**
	 * Builds the intent for an app launch item. Installed apps are started directly. Others open
	 * their store page, or, when store integration is switched off, show coming-soon content. The
	 * result is null when integration is off and no content is set.
	 */
	private Intent handleAppLaunch(Map<String, String> ieps) {
		String packageName = ieps.get("playstorepackagename");
		boolean fromAmazonAppStore = PackageInfo.installedFromAmazonAppStore();
		String data;
		// Store integration is on unless the store-specific display property is present and parses
		// as false. Boolean.parseBoolean treats anything other than "true" (any case) as false.
		boolean launchStore = true;
		String comingSoonContent;
		if (fromAmazonAppStore) {
			data = AMAZON_APP_STORE_URL+packageName;
			if (ieps.containsKey("displayamazonappstoreintegration")) {
				launchStore = Boolean.parseBoolean(ieps.get("displayamazonappstoreintegration"));
			}
			comingSoonContent = ieps.get("amazonappcomingsooncontent");
		} else {
			data = PLAY_STORE_URL+packageName;
			if (ieps.containsKey("displayplaystoreintegration")) {
				launchStore = Boolean.parseBoolean(ieps.get("displayplaystoreintegration"));
			}
			comingSoonContent = ieps.get("playstoreappcomingsooncontent");
		}
		Intent appStartIntent = null;
		if (launchStore) {
			PackageManager pm = LibraryApplication.context.getPackageManager();
			// getLaunchIntentForPackage returns null when the package is not installed or has no
			// launcher activity. In that case the store page is opened through ACTION_VIEW.
			appStartIntent = pm.getLaunchIntentForPackage(packageName);
			if (appStartIntent == null) {
				appStartIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(data));
			}
		} else {
			// With integration off, a PageActivity shows the coming-soon text under the name App
			// Info. If no text is set, nothing is opened.
			if (comingSoonContent != null) {
				appStartIntent = new Intent(LibraryApplication.context,
						PageActivity.class);
				appStartIntent.putExtra("Content", comingSoonContent);
				appStartIntent.putExtra("ItemType", "comingSoon");
				appStartIntent.putExtra("Name", "App Info");
			}
		}
		return appStartIntent;
	}

	/**
	 * A protected hook so subclasses can pick another screen for the map view of the
	 * nearest-location finder. By default it uses getMapClass.
	 */
	protected void setNearestLocationFinderClass(Intent intent) {
		intent.setClass(LibraryApplication.context, getMapClass());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zenvevia.amp.lib.NavigationManager#getIntentForItemType()
	 */
	@Override
	public Intent getIntentForItemType(String itemType) {
		// The type is lowercased before matching, so rows must store their ItemType in lowercase
		// to be found. If several rows match, the last row read is used.
		Intent itemTypeIntent = null;
		// quotes are doubled so the item type stays inside the SQL string literal
		String query = "Select * FROM Item WHERE ItemType='" + itemType.toLowerCase().replace("'", "''") + "'";
		Log.d(TAG, "query is " + query);

		itemTypeIntent = getIntentForQuery(query);

		return itemTypeIntent;
			}

	/**
	 * Shows the update alert.
	 *
	 * @param ctx
	 *            the ctx
	 */
	public static void showUpdateAlert(final Activity ctx) {
		// Static so it can run without a manager instance. The title and message come from domain
		// settings, and a null or blank value falls back to the string resources.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Get the message to display in the alert
		String title = LibraryApplication.getAppDomainSetting("UnknownItemAlertTitle");
		if ((title == null) || (title.trim().length() == 0)) {
			title = LibraryApplication.context.getResources().getString(R.string.unknown_item_title);
		}
		String message = LibraryApplication.getAppDomainSetting("UnknownItemAlertText");
		if ((message == null) || (message.trim().length() == 0)) {
			message = LibraryApplication.context.getResources().getString(R.string.unknown_item_message);
		}
		builder.setTitle(title);
		builder.setMessage(message);

		// Setup the "update" button to open the market page of this app
		builder.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "package is:" + LibraryApplication.context.getPackageName());
				// Opens the store listing for this app's own package name through the market
				// scheme.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LibraryApplication.context.getPackageName()));
				ctx.startActivity(intent);
			}
		});

		// the cancel button just dismisses the alert
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Show the alert
		builder.show();

	}

    /*
	 * Subclasses should override this method to handle any custom item types.  Return false if the item
	 * can't be handled by subclass as well or if the item type was expected to have already been handled
	 * by this class.
	 */
	public boolean setupCustomIntentForItem(Intent intent, Item item)
	{
		// Returning false sends the item to the unknown-type path: the filler intent plus the
		// update alert.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.NavigationManager#getFragment(android.content.Intent)
	 *
	 * returns a fragment instance of the activity specified in the component name of the given intent.
	 * this does the reflection needed to call the .newInstance() of the fragment and pass in the arguments
	 * present in the given intent.
	 *
	 * NOTE: the contract here is that every reference to the default Activity name (example CalendarActivity) from within
	 * the source code, has to have a Fragment class counterpart (example: CalendarFragment).
	 */
	@Override
	public Fragment getFragment(Intent intent) {
    	// The fragment class name comes from the intent's target activity with "Activity" swapped
    	// for "Fragment", so CalendarActivity becomes CalendarFragment. Every replacement in the
    	// name is applied, not only the suffix. An intent with no component (an external URL, an
    	// app launch) has no fragment, and null is returned.
    	if (intent.getComponent() == null) {
    		return null;
    	}
    	String className = intent.getComponent().getClassName().replace("Activity", "Fragment");
    	Fragment fragment = Fragment.instantiate(LibraryApplication.context, className, NavigationManagerImpl.intentToFragmentArguments(intent));
    	return fragment;
    }

	/**
	 * Like {@link android.app.Activity#getIntent()}, this returns a distinct Bundle.
	 * @param intent the initial active intent.
	 * @return fragment arguments.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		// A null intent yields an empty Bundle. The data URI and action go under "_uri" and
		// "_action", next to all extras.
		Bundle arguments = new Bundle();
	    if (intent == null) {
	        return arguments;
	    }
	    final Uri data = intent.getData();
	    if (data != null) {
	        arguments.putParcelable("_uri", data);
	    }
	    final String action = intent.getAction();
	    if (action != null) {
	        arguments.putString("_action", action);
	    }
	    final Bundle extras = intent.getExtras();
	    if (extras != null) {
	        // The extras are cloned first, so later changes to the intent's extras do not alter
	        // these arguments.
	        arguments.putAll((Bundle)extras.clone());
	    }
	    return arguments;
	}

	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.NavigationManager#getMapType(com.zenvevia.amp.lib.item.Item)
	 */
	@Override
	public String getMapType(Item item)
	{
		// Reads the MapType property of the item under the database lock. An empty string is the
		// default when the property is missing.
		String mapType = "";
		DatabaseService database = DatabaseManager.getMainDatabase();
		int id = item.getId();
		try {
			database.lock();
			mapType = database.getItemExtraProperty(id, "MapType", "");
		}
		finally
		{
			database.unlock();
		}
		return mapType;

	}

    /**
     * Base hook for CustomContentPointer items and customcontentid values other than crittercount.
     * It returns the intent unchanged, so subclasses must set the target class.
     */
    public Intent setupCustomContentPointer(Intent intent, String customContentId){
        return intent;
    }

    @Override
    public Intent getCachedMapsIntent() {
		// Always throws, so callers of the base class must not use the cached maps button.
		throw new RuntimeException("Default Cached Maps button not supported in non-PBN Projects");
	}
}
