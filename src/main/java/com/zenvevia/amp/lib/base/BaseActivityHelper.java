/*
 * Shared helper that activities delegate to for lifecycle work, the options menu, weather alerts,
 * backgrounds and the info bar. It reads the host activity's arguments, which come from
 * MainActivity's fragment arguments or from the launching intent's extras. onStart and onStop open
 * and close an analytics session. onResume and onPause start and stop app services, register and
 * unregister a local receiver for weather alerts, and bind and stop the weather alert service.
 * onCreateOptionsMenu builds the menu through addCommonOptions, which also caches the info text
 * that showInfoContent later sends. onOptionsItemSelected turns the chosen id into a navigation
 * intent. Shared state lives in args, rootId, infoContent and weatherStarted, in the static
 * weather intent and connection, and in the injected singleton that remembers the last weather
 * alert.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ServiceManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.messaging.MessageManager;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.subscriptions.TopicUtils;
import com.zenvevia.amp.lib.util.PxConverter;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;
import com.zenvevia.amp.lib.web.PageActivity;
import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

/**
 * One instance per host activity, created by injection with that activity. Each public lifecycle
 * method is meant to be called from the matching callback of the host.
 */
public class BaseActivityHelper {
    private final static String TAG = "Data-" + BaseActivityHelper.class.getSimpleName();
    /**
     * Intent extra key. When it is true on the activity's own intent, onCreateOptionsMenu adds the
     * notifications item.
     */
    public static final String IS_TOP_LEVEL_EXTRA = "IsTopLevel";
    /**
     * Menu item ids that onOptionsItemSelected compares with item.getItemId(). ALERT_ID has no
     * branch there, so that method returns false for it.
     */
    public static final int INFO_ID = 101;
    public static final int HOME_ID = 102;
    public static final int NEWS_ID = 103;
    public static final int EVENTS_ID = 104;
    public static final int MORE_ID  = 105;
    public static final int GPS_ID = 106;
    public static final int CACHE_ID = 107;
    public static final int ALERT_ID = 110;
    public static final int SCHEDULE_ID = 108;
    public static int MESSAGE_ID = 112;
    public static int SUBSCRIPTION_ID = 113;
    /**
     * Search uses its own id range, apart from the 1xx navigation ids.
     */
    public static final int SEARCH = 301;
    /**
     * Filled by handleInfoContent and read by setupInfoBar and showInfoContent. It stays null
     * until handleInfoContent has run.
     */
    private String infoContent;
    private List<AmpLocation> locations;
    public static IabHelper mBillingService;
    /**
     * Stores the activity. For any class other than MainActivity it also saves the intent extras
     * as args, though getArgs reloads them on every call. The filter matches only the weather
     * ALERT action on intents whose data URI uses the "alert" scheme, so alerts sent without such
     * data are not delivered.
     */
    @Inject
    public BaseActivityHelper(Activity activity){
        this.activity = activity;
        if(activity.getClass() != MainActivity.class){
            setArgs(activity.getIntent().getExtras());
        }
        this.filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
        this.filter.addDataScheme("alert");
    }

    /**
     * CLEAR_TOP means that if the home activity is already in the task, the activities above it
     * are finished and it comes to the front, so the stack does not grow.
     */
    public Intent getMainIntent() {
        Intent newIntent = Factory.getHomeActivity();
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return newIntent;
    }
    /**
     * Starts the Flurry session with the key from resources and logs a page view. The title comes
     * from the "Name" argument, with a fallback: a Name of "  " trims to length 0, so the
     * activity's fully qualified class name is logged and used as the crash-report breadcrumb
     * instead.
     */
    public void onStart() {
        FlurryAgent.onStartSession(activity, activity.getResources().getString(R.string.flurry_key));
        String pageTitle = getArgs().getString("Name");
        if(pageTitle == null || pageTitle.trim().length() < 1){
            pageTitle = activity.getClass().getName();
        }
        flurryManager.logPageView(pageTitle, getArgs().getString("ItemType"));
        BugSenseHandler.leaveBreadcrumb(pageTitle);
    }

    /**
     * Undoes onStart. It also dismisses the progress dialog if one was created, so it is not left
     * attached to a stopped activity.
     */
    public void onStop() {
        FlurryAgent.onEndSession(activity);
        if( pd != null ) {
            pd.dismiss();
        }
        if(weatherStarted) {
            stopWeatherAlerts();
        }
    }

    private static final int ERROR_DIALOG_ON_CREATE_REQUEST_CODE = 4055;
    /**
     * The Class.forName probe checks whether the Google Maps library is present. If it is absent,
     * the exception is swallowed and the Play Services check is skipped entirely.
     */
    public void onCreate() {
        try {
            Class.forName("com.google.android.maps.MapActivity");
            checkGooglePlayServiceAvailability(ERROR_DIALOG_ON_CREATE_REQUEST_CODE);
        } catch (Exception e) {
            //do nothing silently if class not found
        }
    }

    public void onDestroy() {

    }

    /**
     * Registration goes through LocalBroadcastManager, so only broadcasts sent through the local
     * manager in this process reach the alert receiver.
     */
    public void registerAlertsReceiver() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(mAlertsReceiver, filter);
    }

    /**
     * PBN builds skip service resuming here, and onPause matches this. The receiver is registered
     * before the weather service is bound, so it is already in place when the service starts and
     * can broadcast.
     */
    public void onResume() {
        boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
        if(!isPbn){
            serviceManager.resumeServices(activity);
        }
        registerAlertsReceiver();
        // Refreshed on every resume from the "Id" argument, or 0 when absent. showGps uses it to
        // choose the GPS map target.
        rootId = getArgs().getInt("Id",0);
        startWeatherAlerts();
    }

    /**
     * Mirrors onResume in reverse: services are paused and unbound, then the receiver is removed
     * and weather alerts are stopped.
     */
    public void onPause() {
        boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
        if(!isPbn){
            serviceManager.pauseServices(activity);
            serviceManager.unbindServices(activity);
        }
        // The catch covers unregistering a receiver that is not registered. The pause then still
        // goes on to stop weather alerts.
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mAlertsReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not unregister alertsReceiver. No receivers registered.");
            e.printStackTrace();
        }
        stopWeatherAlerts();
    }

    /**
     * getArgs overwrites this field on each call, so a value set through setArgs lasts only until
     * the next getArgs.
     */
    private Bundle args = null;
    /**
     * The source depends on the host class: MainActivity supplies its current fragment arguments,
     * and any other activity supplies its intent extras. It never returns null, because a missing
     * bundle becomes an empty one. Callers can therefore call getString directly and get null for
     * absent keys.
     */
    public Bundle getArgs() {
        if(activity.getClass() == MainActivity.class){
            args = ((MainActivity)activity).getFragmentArgs();
        }else{
            args = activity.getIntent().getExtras();
        }

        if(args == null){
            args = new Bundle();
        }
        return args;
    }

    public void setArgs(Bundle args) {
        this.args = args;
    }

    /**
     * Only user-recoverable statuses show the Play Services error dialog. Other failures are
     * ignored silently. requestCode comes back to the activity's result callback when the dialog's
     * resolution finishes.
     */
    public void checkGooglePlayServiceAvailability(int requestCode) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getBaseContext());
        if(status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, activity, requestCode);
                errorDialog.show();
            }
        }
    }

    /**
     * Returns true when at least one item was added. handleInfoContent runs first, so the cached
     * info text and the in-layout info bar are up to date. The Info action item appears only when
     * the info bar is allowed, the action bar is in use and "information" is non-blank. Without an
     * action bar, the in-layout bar carries the info button instead.
     */
    public boolean addCommonOptions(Menu menu){
        boolean show = false;
        handleInfoContent();
        boolean canShowInfoBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);
        boolean showActionBar = activity.getResources().getBoolean(R.bool.use_action_bar);
        if(canShowInfoBar && showActionBar && hasInfoContent()) {
            menu.add(0,INFO_ID,0,"Info") //int groupId, int itemId, int order, CharSequence title
                .setIcon(R.drawable.action_about) //action bar icon
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            show = true;
        }

        boolean showMyScheduleButton = activity.getResources().getBoolean(R.bool.show_my_schedule_button);
        showMyScheduleButton = true;
        Log.d("Data-BaseActivityHelper-addCommonOptions():", "showMyScheduleButton="+showMyScheduleButton);
        if(showMyScheduleButton) {
            menu.add(0,SCHEDULE_ID,0,"My Schedule").setIcon(R.drawable.icon_schedule_2);
            show = true;
        }

        // Search is left out on map and locations screens. For example, ItemType "Map" matches
        // case-insensitively and hides it, while "news" or a missing ItemType shows it when the
        // IncludeSearchButton setting is true.
        String itemType = getArgs().getString("ItemType");
        Log.d("Data-BaseActivityHelper-addCommonOptions():", "itemType="+itemType);
        if(itemType == null || (!itemType.equalsIgnoreCase("map") && !itemType.equalsIgnoreCase("locations"))){
            boolean showSearch = LibraryApplication.getAppDomainSettingBoolean("IncludeSearchButton", false);
            if(showSearch) {
                menu.add(0, SEARCH, 0, "Search")
                    .setIcon(R.drawable.action_search)
                    .setAlphabeticShortcut('s')
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                show = true;
            }
        }
        Log.d("Data-BaseActivityHelper-addCommonOptions():", "show="+show);
        return show;
    }

    /**
     * Adds to the common items. PBN builds get navigation items: non-home pages get Home, News,
     * Events, More and optionally the map items, while the home page gets Alert and GPS Map
     * instead. Topic apps may also get the subscriptions item.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean show = addCommonOptions(menu);
        boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
        boolean isHomePage = getArgs().getBoolean("IsHomePage", false);
        if(isPbn){
            if (!isHomePage){
                menu.add(0, HOME_ID, 0, "Home");// Group Id, Item Id, Order Id, Title
                menu.add(0, NEWS_ID, 0, "News");// Group Id, Item Id, Order Id, Title
                menu.add(0, EVENTS_ID, 0, "Events");// Group Id, Item Id, Order Id, Title
                menu.add(0, MORE_ID, 0, "More");// Group Id, Item Id, Order Id, Title
                if(mapController.isGoogleMaps()) {
                    menu.add(0, CACHE_ID, 0, "Cache a Map");// Group Id, Item Id, Order Id, Title
                }

                //display gps on items without maps
                String viewType = getArgs().getString("locationdisplayviewtype");
                // GPS Map is hidden where a map is already shown. For example, ItemType
                // "nearestlocationfinder" with locationdisplayviewtype "map" hides it, but the
                // same type with viewtype "list" shows it. A null ItemType always shows it.
                boolean showMapOption = true;
                String itemType = getArgs().getString("ItemType");
                if(itemType != null){
                    if(itemType.equalsIgnoreCase("map") ||
                            (itemType.equalsIgnoreCase("nearestlocationfinder") && viewType != null &&
                            viewType.equalsIgnoreCase("map"))){

                        showMapOption = false;
                    }
                }

                if(showMapOption) {
                    menu.add(0, GPS_ID, 0, "GPS Map").setIcon(android.R.drawable.ic_dialog_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            } else{
                menu.add(0, ALERT_ID, 0, "Alert").setIcon(R.drawable.gps_home_alert).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, GPS_ID, 0, "GPS Map");
                if(mapController.isGoogleMaps()) {
                    menu.add(0, CACHE_ID, 0, "Cache a Map");// Group Id, Item Id, Order Id, Title
                }
            }
            // Every PBN build adds at least one item, so the menu is reported as shown.
            show = true;
        }

        // MessageCenter menu button
        if (activity.getIntent().getBooleanExtra(IS_TOP_LEVEL_EXTRA, false)) {
            // The inbox intent is fetched once and cached. If the manager returns null, no
            // notifications item is added, and the fetch is tried again on the next menu build.
            if (messageInboxIntent == null) {
                messageInboxIntent = messageManager.getMainInboxIntent();
            }
            if (messageInboxIntent != null) {
                BitmapDrawable messageIcon;
                int messageCount = messageManager.queryUnreadMessageCount();
                // With unread messages, a count badge is drawn onto the icon. With zero or fewer,
                // the plain icon is used.
                if (messageCount > 0) {
                    messageIcon = addBadge(R.drawable.ic_action_dialog,
                            Integer.toString(messageCount));
                } else {
                    messageIcon = (BitmapDrawable) activity.getResources()
                            .getDrawable(R.drawable.ic_action_dialog);
                }

                menu.add(0, MESSAGE_ID, 0, "Notifications")
                .setIcon(messageIcon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                show = true;

                // The listener is added only the first time the menu is built. Each count update
                // invalidates the menu, and that rebuilds it.
                if (messageCountListener == null) {
                    messageCountListener = new MessageManager.MessageCountUpdateListener() {

                        @Override
                        public void onMessageCountUpdate(int messageCount) {

                            ((SherlockFragmentActivity)activity).supportInvalidateOptionsMenu();
                        }
                    };
                    messageManager.addMessageCountListener(messageCountListener);
                }
            }
        }

        // The subscriptions item does not set show, so on its own it does not make this method
        // return true.
        if (LibraryApplication.IS_TOPIC_APP && TopicUtils.shouldShowSubScreen()
                && !LibraryApplication.isSliderNavigation()) {
            BitmapDrawable subscriptionSettings = (BitmapDrawable) activity.getResources()
                    .getDrawable(R.drawable.gear_settings_white_64px);

            menu.add(0, SUBSCRIPTION_ID, 0, "Subscriptions").setIcon(subscriptionSettings)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        }

        Log.d("Data-BaseActivityHelper-onCreateOptionsMenu():", "show="+show);
        return show;
    }

    /**
     * Decodes the icon into a mutable ARGB_8888 copy, draws it onto a new bitmap of the same size,
     * then adds a red circle near the top-right corner with white centred text. The circle's
     * radius and its offsets from the right and top edges all equal the text size. For example, if
     * 8dp converts to 16px on a 64px icon, the circle is centred at (48,16) with radius 16 and the
     * text baseline sits at y=20.
     */
    private BitmapDrawable addBadge(int iconResId, String badgeText) {

        Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), iconResId)
                .copy(Bitmap.Config.ARGB_8888, true);

        Bitmap bitmapBase = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
                Bitmap.Config.ARGB_8888);

        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float textSize = PxConverter.convertDpToPixel(8);
        textPaint.setTextSize(textSize);

        Paint bkgPaint = new Paint();
        bkgPaint.setColor(Color.RED);
        bkgPaint.setTextAlign(Paint.Align.CENTER);

        Canvas canvas = new Canvas(bitmapBase);
        canvas.drawBitmap(bm, 0, 0, new Paint());
        canvas.drawCircle(bitmapBase.getWidth() - textSize,
                0 + textSize,
                textSize, bkgPaint);
        canvas.drawText(badgeText,
                bitmapBase.getWidth() - textSize,
                0 + 1.25f*textSize,
                textPaint);

        return new BitmapDrawable(activity.getResources(), bitmapBase);
    }

    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return false;
    }

    /**
     * Returns true only when a branch handled the item. The android.R.id.home branch starts the
     * main intent but still returns false, and any unmatched id, ALERT_ID included, also returns
     * false. The tab shortcuts put the tab index in "TabSelected": Home 0, News 1, Events 2, More
     * 4.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = false;
        Log.d("Data-BaseActivityHelper-onOptionsItemSelected():", "id="+id);
        if(id == android.R.id.home){
            Log.d("Data-BaseActivityHelper-onOptionsItemSelected():", "home");
            activity.startActivity(getMainIntent());
        }else if(id == INFO_ID) {
            Log.d("Data-BaseActivityHelper-onOptionsItemSelected():", "info_id");
            showInfoContent();
            ret = true;
        }else if(id == HOME_ID) {
            Log.d("Data-BaseActivityHelper-onOptionsItemSelected():", "home_id");
            Intent intent  = getMainIntent();

            intent.putExtra("TabSelected", 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            ret = true;
        }else if(id == NEWS_ID) {
            Intent intent  = getMainIntent();
            intent.putExtra("TabSelected", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            ret = true;
        }else if(id == EVENTS_ID) {
            Intent intent  = getMainIntent();
            intent.putExtra("TabSelected", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            ret = true;
        } else if(id == MORE_ID) {
            Intent intent  = getMainIntent();
            intent.putExtra("TabSelected", 4);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            ret = true;
        } else if (id ==  SEARCH){
            // Launch Search Screen
            activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
            activity.onSearchRequested();
            ret = true;
        }else if(id == GPS_ID) {
            showGps();
            ret = true;
        }
        else if(id == CACHE_ID) {
            showCachedMaps();
            ret = true;
        }else if(id == SCHEDULE_ID) {
            // The navigation manager resolves the schedule item's id to an intent. ShowMySchedule
            // asks the target to open on the user's own schedule.
            Intent intent = Factory.getNavigationManager().getIntentForItemId(Factory.getNavigationManager().getIdForSchedule());
            intent.putExtra("ShowMySchedule", true);
            activity.startActivity(intent);
            ret = true;
        } else if (id == MESSAGE_ID) {
            // This intent was cached when the notifications item was built, and that item only
            // exists when the intent was non-null.
            activity.startActivity(messageInboxIntent);
            ret = true;
        } else if (id == SUBSCRIPTION_ID) {

            // The subscription screen's item id comes from app settings, with 0 when the setting
            // is missing.
            int subsId = LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0);
            Intent ii = Factory.getNavigationManager().getIntentForItemId(subsId);
            Log.d("Data-BaseActivityHelper-onOptionsItemSelected():", "ii.getComponent()="+ii.getComponent());
            activity.startActivity(ii);
            ret = true;
        }
        Log.d("Data-BaseActivityHelper-onOptionsItemSelected():", "ret="+ret);
        return ret;
    }


    /**
     * Reads the arguments directly rather than the cached infoContent. Null or whitespace-only
     * text counts as no content.
     */
    public boolean hasInfoContent() {
        String infoContent = getArgs().getString("information");
        return infoContent != null && infoContent.trim().length() > 0;
    }

    /**
     * Show cached maps
     */
    public void showCachedMaps() {
        Intent intent = Factory.getNavigationManager().getCachedMapsIntent();
        intent.putExtra("Name", "Cached Maps");
        activity.startActivity(intent);
    }

    /**
     * Display Map Controller to get GPS navigation
     */
    public void showGps() {
        // Uses rootId from the last onResume. ItemType "map" is the value that addCommonOptions
        // and onCreateOptionsMenu check to hide the search and GPS items, and hidesponsor is
        // passed as true.
        Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(rootId);
        intent.putExtra("Name", "GPS Map");
        intent.putExtra("ItemType", "map");
        intent.putExtra("hidesponsor", true);
        activity.startActivity(intent);
    }

    /**
     * Returns to the home activity with ItemIdToLoad 0, clearing the activities above it, and
     * finishes the current activity.
     */
    protected void handleBackPressed(){
        Intent newIntent = Factory.getHomeActivity();
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("ItemIdToLoad", 0);
        activity.startActivity(newIntent);
        activity.finish();
    }

    private int rootId;
    public int getRootId(){
        return rootId;
    }

    /**
     * Records whether the last startWeatherAlerts bound the service. stopWeatherAlerts does
     * nothing while it is false.
     */
    private boolean weatherStarted = false;
    /**
     * When alerts are enabled, it binds the weather service with BIND_AUTO_CREATE, which creates
     * the service if needed and keeps it alive while bound. The connection callbacks do nothing
     * because only the binding matters. The connection and intent are static and built once, so
     * all helper instances share them.
     */
    public void startWeatherAlerts() {
        if(isWeatherAlertsEnabled()) {
            if (mConnection == null) {
                mConnection = new ServiceConnection() {

                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    public void onServiceDisconnected(ComponentName arg0) {
                    }
                };
            }
            if (weatherIntent == null) {
                weatherIntent = new Intent(activity, WeatherAlertService.class);
            }
            activity.bindService(weatherIntent, mConnection, Context.BIND_AUTO_CREATE);
            weatherStarted = true;
        } else {
            weatherStarted = false;
        }
    }

    /**
     * Stops and then unbinds the service. An IllegalArgumentException, raised when the connection
     * is not bound, is only logged.
     */
    public void stopWeatherAlerts() {
        if(weatherStarted) {
            try{
                activity.stopService(weatherIntent);
                activity.unbindService(mConnection);
            }catch(IllegalArgumentException e){
                Log.d(TAG, "nothing to unbind");
            }
        }
    }

    private Activity activity;
    private ProgressDialog pd;
    String productTitle, productPrice;
    boolean purchased;
    @Inject ServiceManager serviceManager;
    @Inject AnalyticsManager flurryManager;
    private boolean canShowBar;
    @Inject private MapController mapController;

    @Inject
    EventService eventSvc;
	/**
	 * Static, so these are shared by every helper instance and kept across activities.
	 */
	private static Intent weatherIntent;
	private static ServiceConnection mConnection;
	/**
	 * Built in the constructor and used each time the alert receiver is registered.
	 */
	private final IntentFilter filter;

	//weather
	@Singleton
	private static class BaseActivityWeatherHelper {
        private Uri lastAlertData;
        private String lastAlertDetails;
        private Intent currentAlert;

        public void setLastAlert(Uri data, String details, Intent intent) {
            lastAlertData = data;
            lastAlertDetails = details;
            currentAlert = intent;
        }

        public void clearCurrentAlert() {
            currentAlert = null;
        }

        /**
         * Rejects an alert whose URI equals that of the alert in the open dialog, or whose URI and
         * details both equal the last one shown. For example, after an alert:X with details "A" is
         * dismissed, currentAlert is null. A new alert:X with "A" is then rejected, but alert:X
         * with "B" is shown.
         */
        public boolean isNewWeatherAlert(Intent extras) {
            // Received the same alert that is currently displaying, or that is already
            // displayed
            boolean isDuplicateAlert = currentAlert != null &&
                    currentAlert.getData().equals(extras.getData());
            boolean viewingDifferentAlert = lastAlertData != null &&
                    lastAlertData.equals(extras.getData());

            String dataString = extras.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
            boolean alertDataUnchanged = (lastAlertDetails != null &&
                    lastAlertDetails.equals(dataString));
            boolean displaySame = viewingDifferentAlert && alertDataUnchanged;

            return ! (isDuplicateAlert || displaySame);
        }
	}
    @Inject private BaseActivityWeatherHelper weatherHelper;


    /**
     * A new ImageLoader is taken from the provider on each setupBackground call.
     */
    @Inject protected Provider<ImageLoader> providerForImageLoader;

    private int lastSelectedLocation = 0;

    /* weather alerts
     * This broadcast receiver is used to receive intents broadcast by the WeatherAlertService.
     * When the user takes action on the alert we are also capturing and storing the alert data
     * to display on the severe weather activity if the user chooses to
     * View details
     */
    private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(SevereWeatherActivity.isAlertsEnabled() && weatherHelper.isNewWeatherAlert(intent)) {
                showWeatherAlert(activity, intent);
                weatherHelper.setLastAlert(intent.getData(),
                    intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS"),
                    intent);
            }
        }
    };

    /**
     * The location name is the encoded scheme-specific part of the data URI, for example
     * "Springfield" from alert:Springfield. "View" opens SevereWeatherActivity with the alert
     * details. Dismissing the dialog in any way clears the current alert in the shared helper.
     */
    private void showWeatherAlert(Context context, final Intent extras) {
        final String alertDetails = extras.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
        final String phenom = extras.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
        final String locName = extras.getData().getEncodedSchemeSpecificPart();

        final String dialogMessage =
            context.getString(R.string.dialog_text_weatheralert, phenom, locName);

        new AlertDialog.Builder(context)
        .setTitle(R.string.dialog_title_weatheralert)
        .setMessage(dialogMessage)
        .setNegativeButton(R.string.dialog_button_dismiss, null)
        .setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, SevereWeatherActivity.class);
                intent.putExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS", alertDetails);
                activity.startActivity(intent);
            }
        }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                weatherHelper.clearCurrentAlert();
            }
        });
    }

    /**
     * Enabled when this is a PBN build with the weather service and the user has turned alerts on.
     * Otherwise it falls back to the DisplayWeatherAlertPrompts setting, which defaults to false.
     * For example, a non-PBN app with that setting true still gets alerts.
     */
    protected boolean isWeatherAlertsEnabled() {
        boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
        boolean hasWeatherService = activity.getResources().getBoolean(R.bool.has_weather_service);
        boolean weatherNotificationsEnabled = SevereWeatherActivity.isAlertsEnabled();

        return
        (isPbn && hasWeatherService && weatherNotificationsEnabled)
        ? true : LibraryApplication.getAppDomainSettingBoolean("DisplayWeatherAlertPrompts", false);
    }

    @SuppressWarnings("deprecation")
    public void setupBackground(final View layout, String backgroundImageIep, String backgroundColorIep) {

        ImageParams params = new ImageParams(LibraryApplication.getScreenWidth(), LibraryApplication.getScreenHeight(), true);
        DisplayImageOptions options = params.createNewOptions();
        ImageLoader loader = providerForImageLoader.get();
        ImageLoadingListener listener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setBackgroundDrawable(layout, new BitmapDrawable(activity.getResources(), loadedImage));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {}
        };

        String backgroundImagePath = getArgs().getString(backgroundImageIep);
        if(backgroundImagePath != null) {
            loader.loadImage(backgroundImagePath, options, listener);
        } else {
            String backgroundColor = getArgs().getString(backgroundColorIep);
            if(backgroundColor != null) {
                try {
                    setBackgroundColor(layout, backgroundColor);
                    // The early return stops the setting-based fallbacks. If parsing fails, the
                    // catch falls through to them instead.
                    return;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "could not split as number:" + backgroundColor, e);
                }
            }
            backgroundColor = LibraryApplication.getAppDomainSetting(backgroundColorIep);
            backgroundImagePath = LibraryApplication.getAppDomainSetting(backgroundImageIep);
            boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor", false);

            if( backgroundColor != null && backgroundColor.trim().length() > 0  &&
                    (useBackgroundColor || backgroundImagePath == null || backgroundImagePath.trim().length() == 0)){
                try {
                    setBackgroundColor(layout, backgroundColor);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "could not split as number:" + backgroundColor, e);
                    layout.setBackgroundColor(Color.WHITE);
                }
            }else if( backgroundImagePath != null && backgroundImagePath.trim().length() > 0 ){
                loader.loadImage(backgroundImagePath, options, listener);
            }else{
                int res = AppDomain.getResID(LibraryApplication.context, "background", "drawable");
                if(res != 0){
                    layout.setBackgroundResource(res);
                }else{
                    layout.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Expects decimal "R,G,B" and always uses full alpha. For example, "255,128,0" gives opaque
     * orange. Parts with surrounding spaces, such as " 128", fail parseInt and throw
     * NumberFormatException, which both callers catch.
     */
    private void setBackgroundColor(View layout, String bgColor) throws NumberFormatException {
        String[] colorArray = bgColor.split(",");
        int color = Color.argb(255, Integer.parseInt(colorArray[0]), Integer.parseInt(colorArray[1]),
                Integer.parseInt(colorArray[2]));
        layout.setBackgroundColor(color);
    }

    private void setBackgroundDrawable(View layout, Drawable backgroundImage) {
        DrawableWrapper.setBackgroundDrawable(layout, backgroundImage);
    }

    /**
     * Caches the info text and decides where it appears. The in-layout bar is used only when the
     * bar is allowed and the action bar is off, and in every other case the bar view is hidden if
     * it exists.
     */
    public void handleInfoContent() {
        infoContent = getInfoContent();
        canShowBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);
        boolean showActionBar = activity.getResources().getBoolean(R.bool.use_action_bar);

        if(canShowBar && !showActionBar) {
            setupInfoBar();
        }else{
            RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.info_bar);
            if(layout != null){
                layout.setVisibility(View.GONE);
            }
        }
    }

    public String getInfoContent() {
        String infoContent = getArgs().getString("information");
        return infoContent;
    }

    /**
     * The bar is shown if the info button or the SOS button is visible, and is GONE otherwise.
     * Hidden buttons are INVISIBLE so they keep their layout space. If the bar exists, both
     * buttons are assumed to exist in the same layout.
     */
    public void setupInfoBar() {
        boolean showInfoBar = false;
        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.info_bar);
        boolean canShowBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);
        if (layout != null) {
            Button alertButton = (Button) activity.findViewById(R.id.alert_button);
            Button infoButton = (Button) activity.findViewById(R.id.info_button);

            if (canShowBar && infoContent != null &&
                    infoContent.trim().length() > 0) {
                showInfoBar = true;
                infoButton.setVisibility(View.VISIBLE);
            } else {
                infoButton.setVisibility(View.INVISIBLE);
            }

            boolean showSOS = getArgs().getBoolean("showSOS", false);
                if(showSOS) {
                    showInfoBar = true;
                    alertButton.setVisibility(View.VISIBLE);
                } else {
                    alertButton.setVisibility(View.INVISIBLE);
                }

            if (showInfoBar) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }

            //--setup info button click action--
            setupInfoButton(infoButton);
            //--setup sos button click action--
            setupAlertButton(alertButton);
        }
    }

    /**
     * The SOS click does nothing outside PBN builds.
     */
    private void setupAlertButton(Button alertButton) {
        alertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
                if (isPbn) {
                    Factory.showSosAlert(activity);
                }
            }
        });
    }

    AlertDialog alert;

    /**
     * Sends the cached infoContent, so handleInfoContent must have run first, normally through
     * addCommonOptions. Otherwise the page receives null content.
     */
    private void showInfoContent() {
        Intent intent = new Intent().setClass(activity, PageActivity.class);
        intent.putExtra("Content", infoContent);
        intent.putExtra("Name", "Info");
        intent.putExtra("ItemType", "Page");
        activity.startActivity(intent);
    }

    public void setupInfoButton(Button b) {
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfoContent();
            }
        });
    }

    /**
     * Cached across menu builds by onCreateOptionsMenu and launched by the notifications item.
     */
    private Intent messageInboxIntent;
    /**
     * Registered at most once per helper. Each unread-count update invalidates the menu, which
     * rebuilds it with a fresh badge.
     */
    private MessageManager.MessageCountUpdateListener messageCountListener;

    @Inject
    private MessageManager messageManager;
}
