/*
 * Shows a map image in a custom view and, when the launching intent marks the map as location
 * aware, overlays the device's position, a compass bearing, a saved personal spot, friends'
 * positions, a landmark and tour stops. Settings arrive as intent extras: onCreate reads them,
 * builds the view and starts SetupMapTask, whose background step fetches the image, landmark and
 * tour points and whose UI-thread finish adds the slider menu and markers. onResume starts
 * location, friend-timer and compass updates and onPause stops them, both under the same
 * location-aware, non-Cartesian condition. Positions can be snapped to the nearest row of a Lookup
 * table, and the status line is written from both the UI thread and the friend timer thread.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.ff.FriendStatusTo;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationSettings;
import com.zenvevia.amp.lib.messaging.Messaging;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own location, sensor and slider-menu callback, so the map view, location manager
 * and sensor manager all call back into this one instance.
 */
public class AmpMapActivity extends AMPActivity implements AmpLocationListener, SensorListener, SliderMenuMap
{
	private static final String TAG = "AmpMapActivity";
	protected static final String MIN_LAT_SETTING = "minlat";
	protected static final String MAX_LAT_SETTING = "maxlat";
	protected static final String MIN_LON_SETTING = "minlon";
	protected static final String MAX_LON_SETTING = "maxlon";
	private static final String IS_LOCATION_AWARE_SETTING = "isLocationAware";
	private static final String SHOW_SLIDER_MENU_SETTING = "ShowSliderMenu";
	private static final String SLIDER_MENU_ICON_SIZE_SETTING = "SliderMenuIconSize";
	private static final String SEARCHABLE_MAP_SETTING = "searchablemap";
	private static final String TOUR_ENABLED_SETTING = "tourenabled";
	private static final String SHOW_MY_SPOT_SETTING = "showMySpot";
	
	private static final String USE_LOOKUP_TABLE_SETTING = "useLookupTable";
	private static final String SAVED_X_POSITION = "mapPxlX";
	private static final String SAVED_Y_POSITION = "mapPxlY";
	private static final String SAVED_ZOOM_LEVEL = "zoom";
	
	/**
	 * Pin size in pixels, derived in onCreate from a dp setting and later handed to the slider
	 * item builder.
	 */
	private int mapPinWidth;
	
	private final int NEAR_ME = Menu.FIRST + 1;
	private final int GPS = Menu.FIRST + 2;
	/**
	 * Stays 0 unless the intent carries a nonzero Id extra.
	 */
	private int mapId = 0;
	
	/**
	 * Pan position and zoom restored from saved state in loadMap; without saved state they stay
	 * null and 0.0 and are passed to the map view as such.
	 */
	private MyPoint savedMapPxl = null;
	private double savedZoomLevel = 0.0;
	
	protected AmpMapView mapView;

	@Inject
	private AmpLocationManager locationManager;
	@Inject
	private FriendFinderManager ffManager;
	
	@Inject
	private HostProvider hostProvider;

	/**
	 * Holds one of the four codes below; before the first fix it is 0, which matches none of them,
	 * so getLocationStatusString returns null.
	 */
	private int locationStatus;
	private int LOCATION_SVC_NOT_ENABLED = 1;
	private int LOCATION_UNKNOWN = 2;
	private int LOCATION_OFF_MAP = 3;
	private int LOCATION_ON_MAP = 4;

	private boolean isLocationAware;
	private boolean isCartesianMap;
	private boolean haveFriends;
	
	private boolean useLookupTable;
	private boolean showSliderMenu;
	private SliderMenu sliderMenu;
	private boolean searchable;
	private boolean hasTour;
	private boolean showMySpot;
	private boolean mySpotMarked;
	private Bitmap defaultMapMarker;
	
	private AmpLocation landmark;
	private Bundle savedInstanceState;
	
	private Timer friendUpdateTimer;
	/**
	 * Cleared in loadMap and set after each fix, so the my-spot button is set up on the first fix
	 * after loading only.
	 */
	private boolean haveValidLocation;
	private AmpLocation currLocation;
	/**
	 * Null until getSliderItems builds it; the slider callbacks below rely on that lazy build.
	 */
	private Map<Integer, LocationInfoManager.SliderItem> sliderItems;

	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    String name = getIntent().getStringExtra("Name");
    	this.savedInstanceState = savedInstanceState;
	    this.setTitle(name);
	    
	    useLookupTable = getIntent().getBooleanExtra(USE_LOOKUP_TABLE_SETTING, false);
		if (getIntent().getIntExtra("Id", 0) != 0)
		{
			mapId = getIntent().getIntExtra("Id", 0);
		}
		isLocationAware = getIntent().getBooleanExtra(IS_LOCATION_AWARE_SETTING, false);
		isCartesianMap = getIntent().getBooleanExtra("CartesianMap", false);
		
		int mapPinMaxDimen = SettingsManager.getIntegerSetting(getIntent().getExtras(), 
			"mappinmaxdimension", LocationSettings.MAP_PIN_DEFAULT_WIDTH.intValue());
		// For example, 32 dp on a screen with density 1.5 gives 48 px; the int cast drops any
		// fraction.
		mapPinWidth = (int) (mapPinMaxDimen * getResources().getDisplayMetrics().density); // convert from dp to px
		
		setContentView(R.layout.map);
		
		// Must run after setContentView, since it looks up map_frame, and after the location-aware
		// and Cartesian flags are read.
		createMapView();

		showMySpot = getIntent().getBooleanExtra(SHOW_MY_SPOT_SETTING, false);
		
		// parseBoolean is true only for "true" in any case, so a missing extra leaves the tour
		// off.
		hasTour = Boolean.parseBoolean(getIntent().getStringExtra(TOUR_ENABLED_SETTING));
		showSliderMenu = Boolean.parseBoolean(SettingsManager.getStringSetting(getIntent().getExtras(), SHOW_SLIDER_MENU_SETTING));
		// Defaults to "true", so the map is searchable unless the setting says otherwise.
		searchable = Boolean.parseBoolean( 
			SettingsManager.getStringSetting(getIntent().getExtras(), SEARCHABLE_MAP_SETTING, "true"));
		
		// The map view already exists at this point, so the task can fill it from its background
		// and UI-thread steps.
		AsyncTask<Void, AmpLocation, Void> setupMapTask = new SetupMapTask();
		setupMapTask.execute();
	}
	
	/**
	 * Runs on the background thread of SetupMapTask; the landmark is only resolved here and is
	 * drawn later by plotLandmark on the UI thread.
	 */
	private void loadMap() 
	{
		List<Item> locs;
		if (hasTour) 
		{
			locs = WalkingTourManager.getTourLocations(mapId);
			if (locs != null && locs.size() > 0) 
			{
				mapView.setTourLocations(locs);
			}
		}

		// Reads back the zoom and pixel position written by onSaveInstanceState, so setMapImage
		// can restore the earlier view.
		if (savedInstanceState != null) {
			savedZoomLevel = savedInstanceState.getDouble(SAVED_ZOOM_LEVEL);
			savedMapPxl = new MyPoint(savedInstanceState.getDouble(SAVED_X_POSITION), savedInstanceState
					.getDouble(SAVED_Y_POSITION));
		}

		if (isLocationAware) 
		{
			haveValidLocation = false;
		}
		
		List<Friend> friends = ffManager.getFriends();
		
		// This only decides whether the device's own status line is shown; the friend timer
		// recomputes it on each run.
		if (friends.size() > 0) 
		{
			haveFriends = true;
		}
		else
		{
			haveFriends = false;
		}
		
		// Kept as the default marker icon that getSliderItems hands to the slider item builder.
		defaultMapMarker = BitmapFactory.decodeResource(getResources(), R.drawable.com_red_dot);
		setMapImage();
		loadLandmark();
		
	}

	/**
	 * Called on the UI thread from onPostExecute, after loadMap has set the image, so markers can
	 * be placed against it.
	 */
	private void mapLoaded() 
	{
		if (showSliderMenu && getSliderMenuView() != null) 
		{
			// Icon size is read per map, defaulting to 48.
			int sliderMenuIconSize = SettingsManager.getIntegerSetting(mapId, SLIDER_MENU_ICON_SIZE_SETTING, 48);
			sliderMenu = new SliderMenu(this, sliderMenuIconSize);
			sliderMenu.launchTask();
		}
		plotLandmark();
		// the saved spot is placed again now that the image gives the map its size
		if (isLocationAware && !isCartesianMap)
			plotMySpot();
		
		mapView.invalidate();
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mapView.releaseMap();
		System.gc();
	}

	/**
	 * The last path segment serves as the image name, e.g. ".../maps/campus.png" gives
	 * "campus.png", and is passed along with the full URL; with no mapurl extra no image is set.
	 */
	private void setMapImage() 
	{
		String mapUrl = getIntent().getStringExtra("mapurl");
		if (mapUrl != null) 
		{
			String[] urlPieces = mapUrl.split("/");
			String imageName = urlPieces[urlPieces.length - 1];
			Bitmap map = ImageFinder.getBitmap(LibraryApplication.context, imageName, mapUrl);
			mapView.setBitmap(map, savedMapPxl, savedZoomLevel, true);
		}
	}

	public void createMapView() 
	{
		// A location-aware map takes its bounds from configured corners; any other map gets zero
		// corners and a false flag, so its points are not tied to coordinates.
		if (isLocationAware && mapView == null) 
		{
			mapView = createLocationAwareMapView();
		}
		else if (mapView == null) 
		{
			mapView = new AmpMapView(this, new AmpLocation(0.0, 0.0), new AmpLocation(0.0, 0.0), false, useLookupTable, this);
		}
		
		if (isCartesianMap) 
		{
			mapView.setCartesianMap(true);
		}
		
		addMapToLayout(mapView);
	}

	private AmpMapView createLocationAwareMapView() 
	{
		// corner1 holds the minimum latitude and longitude and corner2 the maximum, each resolved
		// through getMapConfigVal.
		AmpLocation corner1 = new AmpLocation(getMapConfigVal(mapId, MIN_LAT_SETTING), getMapConfigVal(mapId, MIN_LON_SETTING));
		AmpLocation corner2 = new AmpLocation(getMapConfigVal(mapId, MAX_LAT_SETTING), getMapConfigVal(mapId, MAX_LON_SETTING));

		return new AmpMapView(this, corner1, corner2, true, useLookupTable, this);
	}

	public void addMapToLayout(final AmpMapView view) 
	{
		// The map is added after the layout's children, so the status text and the visible my-spot
		// button are brought forward again to stay on top of it.
		FrameLayout fl = (FrameLayout) findViewById(R.id.map_frame);
		setupBackground(fl);
		fl.addView(view);
		TextView statusText = (TextView) findViewById(R.id.status_text);
		fl.bringChildToFront(statusText);
		
		ImageButton markMySpotButton = (ImageButton) findViewById(R.id.mark_my_spot_button);
		if (markMySpotButton != null && markMySpotButton.getVisibility() == View.VISIBLE)
		{
			markMySpotButton.bringToFront();
		}
	}
	
	public void removeMapView() 
	{
		FrameLayout fl = (FrameLayout) findViewById(R.id.map_frame);
		// indexOfChild returns -1 when the view is not attached, in which case nothing is removed.
		int index = fl.indexOfChild(mapView);
		if (index != -1) 
		{
			fl.removeViewAt(index);
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		mapResume();
	}
	
	/**
	 * Rebuilds the view if it was cleared, then restarts the live updates.
	 */
	public void mapResume()
	{
		if (mapView == null) 
		{
			createMapView();
		}
		
		resumeMap();
	}
	
	private void resumeMap() 
	{
		// Same condition that onPause uses to stop these updates, so each start has a matching
		// stop.
		if (isLocationAware && !isCartesianMap) 
		{
			startLocationUpdates();
			startPeriodicFriendLocationUpdates();
			plotMySpot();
			startCompass();
		}
	}

	private void startLocationUpdates() 
	{
		if (!locationManager.gpsEnabled()) 
		{
			// the gps is disabled
			AlertService.presentAlert(this,
					getResources().getText(R.string.location_unavailable), "Enable Location Services in System Settings");
		}
		else 
		{
			// Clearing earlier registrations first keeps repeated resumes from stacking listeners.
			locationManager.removeUpdates(this);
			
			// start gps updates
			locationManager.requestLocationUpdates(this, 0, 0);
			
			if (getResources().getBoolean(R.bool.use_network_location_updates)) 
			{
				locationManager.requestLocationUpdates(this, 0, 0);
			}
		}
	}
	
	private void plotMySpot()
	{
	    // Coordinates are stored as floats with 0 as the default, so a spot whose latitude or
	    // longitude is exactly 0 counts as unset; showMySpot must also be on.
	    SharedPreferences prefs = getSharedPreferences("mySpotPrefs", Context.MODE_PRIVATE);
	    double mySpotLat = prefs.getFloat("mySpotLatitude", (float) 0.0);
	    double mySpotLon = prefs.getFloat("mySpotLongitude", (float) 0.0);
	    if (showMySpot && mySpotLat != 0.0 && mySpotLon != 0.0)
	    {
	    	AmpLocation pt = new AmpLocation(mySpotLat, mySpotLon);
	    	setupMySpot();
	    	moveMySpot(pt);
	    }
	}
	
	private void loadLandmark() {
		// LandmarkId 0 means no landmark; otherwise existing landmarks are cleared and the point
		// is snapped to the Lookup table when that is in use.
		int landmarkId = getIntent().getIntExtra("LandmarkId", 0);
		if (landmarkId != 0) {
			mapView.removeAllLandmarks();
			AmpLocation landmarkPoint = LocationInfoManager.getLocationForItem(landmarkId);
			if (landmarkPoint != null) {
				if (useLookupTable)
				{
					landmark = getClosestLocation(landmarkPoint);
				} else {
					landmark = landmarkPoint;
				}
			}
		}
	}
	
	private void plotLandmark() {
		if (landmark != null) {
			mapView.addLandmark(landmark, getIntent().getStringExtra("LandmarkName"));
		}
	}

	private void startCompass() 
	{
		SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Both sensors are requested, but onSensorChanged acts only on orientation.
		sensorMgr.registerListener(this, SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() 
	{
		// Undoes what resumeMap started, under the same location-aware, non-Cartesian condition.
		super.onPause();
		if (isLocationAware) 
		{
			if (!isCartesianMap) 
			{
				friendUpdateTimer.cancel();
				SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensorMgr.unregisterListener(this);

				locationManager.removeUpdates(this);			
			}
		}
	}

	public void onLocationChanged(Location location) 
	{
		// currLocation is replaced first because checkMyCurrentLocationStatus reads it; the status
		// is therefore taken from the raw fix before any snapping.
		currLocation = new AmpLocation(location.getLatitude(), location.getLongitude());
		
		locationStatus = checkMyCurrentLocationStatus();
		selfLocationStatusUpdate();
		
		// Snapping happens only for fixes on the map, so an off-map position is kept as reported.
		if (useLookupTable && locationStatus == LOCATION_ON_MAP) {
			currLocation = getClosestLocation(currLocation);
		}
		if (mapView != null) {
			// Location.getAccuracy gives the accuracy radius in meters.
			mapView.updateCurrentLocation(currLocation, location.getAccuracy());
			
			if (!haveValidLocation && showMySpot)
			{
				mySpotMarked = false;
				if (locationStatus == LOCATION_ON_MAP)
				{
					setupMySpot();
				}
			}
		}
		haveValidLocation = true;
	}
	
	/**
	 * The click handler reads currLocation when tapped, not when set up, so it always saves the
	 * latest fix; moveMySpot ignores a null one.
	 */
	public void setupMySpot()
	{
		final ImageButton markMySpotButton = (ImageButton) findViewById(R.id.mark_my_spot_button);
		markMySpotButton.setVisibility(View.VISIBLE);
		markMySpotButton.bringToFront();
		
		markMySpotButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An existing spot is only overwritten after the user confirms in a dialog.
				if (mySpotMarked)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(AmpMapActivity.this);
					builder.setTitle("Car Spot Exists");
					builder.setMessage("Overwrite existing car spot with current location?");
					builder.setCancelable(true);
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							moveMySpot(currLocation);
						}				
					});
					
					builder.create().show();
				}
				else
				{
					moveMySpot(currLocation);
				}
			}
		});
	}
	
	/**
	 * Persists the spot as floats, committed synchronously, then draws it; a null location leaves
	 * everything unchanged.
	 */
	public void moveMySpot(AmpLocation newLocation)
	{
		if (newLocation != null)
		{
		    SharedPreferences prefs = getSharedPreferences("mySpotPrefs", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putFloat("mySpotLatitude", (float) newLocation.getLatitude());
		    editor.putFloat("mySpotLongitude", (float) newLocation.getLongitude());
		    editor.commit();
		    
		    mySpotMarked = true;
		    
			// With the lookup table the snapped spot is drawn without an on-map check and the
			// button's visibility is left as it was.
			if (useLookupTable)
			{
				mapView.drawMySpot(getClosestLocation(newLocation));
			}
			else
			{
			    AmpLocation point = new AmpLocation(newLocation.getLatitude(), newLocation.getLongitude());
			    
			    ImageButton markMySpotButton = (ImageButton) findViewById(R.id.mark_my_spot_button);

			    // An off-map spot is not drawn and the button is hidden; an on-map one shows the
			    // button above the map.
			    if (mapView.locationIsOnMap(point))
			    {
			    	ImageButton b = (ImageButton) findViewById(R.id.mark_my_spot_button);
				    if (b != null)
				    {
				    	b.setVisibility(View.VISIBLE);
				    	b.bringToFront();
				    }
					mapView.drawMySpot(point);		
			    }
			    else
			    {
			    	ImageButton b = (ImageButton) findViewById(R.id.mark_my_spot_button);
				    if (b != null)
				    {
				    	b.setVisibility(View.INVISIBLE);
				    }
			    }
			}
		}
	}

	/**
	 * Only writes the status line when there are no friends, because otherwise the friend timer
	 * fills it through setStatus.
	 */
	public void selfLocationStatusUpdate() {
		if (!haveFriends)
		{
			String locationStatusString = getLocationStatusString();
			TextView statusText = (TextView) findViewById(R.id.status_text);
			if (locationStatusString != null && statusText != null) 
			{
				statusText.setText(locationStatusString);
				statusText.setVisibility(View.VISIBLE);
			}
			else
			{
				statusText.setVisibility(View.GONE);
			}
		}
	}

	private void startPeriodicFriendLocationUpdates() 
	{
		// The product is the Timer period in milliseconds; an interval resource of 10 gives 4000.
		int intervalInSeconds = Integer.parseInt(getResources().getString(R.string.friend_location_update_interval));
		int updateTime = 400 * intervalInSeconds;
		
		friendUpdateTimer = new Timer();
		friendUpdateTimer.schedule(new FriendLocationUpdaterTask(), 0, updateTime);
	}

	/**
	 * A disabled GPS wins over every other state; on a Cartesian map any known position counts as
	 * on the map.
	 */
	public int checkMyCurrentLocationStatus() {
		int status;
		if (!locationManager.gpsEnabled()) {
			status = LOCATION_SVC_NOT_ENABLED;
		} else {
			if (currLocation != null) {
				if (mapView.locationIsOnMap(currLocation) || isCartesianMap) {
					status = LOCATION_ON_MAP;
				} else {
					status = LOCATION_OFF_MAP;
				}
			} else {
				status = LOCATION_UNKNOWN;
			}
		}
		return status;
	}

	/**
	 * Can be called from the friend timer thread, so the view change is posted to the UI thread;
	 * an empty string hides the line.
	 */
	public void setStatus(final String status) 
	{
		final TextView statusText = (TextView) findViewById(R.id.status_text);
		final String fStatus = status;

		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				statusText.setText(fStatus);
				if (fStatus.equals("")) 
				{
					statusText.setVisibility(View.GONE);
				} 
				else 
				{
					statusText.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * LOCATION_ON_MAP and the initial 0 both map to null, meaning no message.
	 */
	public String getLocationStatusString() 
	{
		String status = null;
		if (locationStatus == LOCATION_OFF_MAP) {
			status = getString(R.string.location_off_map);
		} else if (locationStatus == LOCATION_UNKNOWN) {
			status = getString(R.string.location_unknown);
		} else if (locationStatus == LOCATION_SVC_NOT_ENABLED) 
		{
			status =  getString(R.string.location_not_enabled);
		}
		return status;
	}

	/**
	 * Starts with the device's own status, if any, followed by a space, then adds a sentence about
	 * friends who are off the map.
	 */
	public String getStatus(List<Friend> friendsOffMap) 
	{
		StringBuilder status = new StringBuilder();
		String myLocationString = getLocationStatusString();

		if (myLocationString != null) 
		{
			status.append(myLocationString).append(" ");
		}
		// A single off-map friend adds nothing; with several, all but the last are joined by ", ",
		// then " and ", the last list entry and "'s" are appended and the result is formatted into
		// the friend_location_unknown string.
		if (friendsOffMap.size() > 1) 
		{
			StringBuilder friendsString = new StringBuilder();
			for (int i = 0; i < friendsOffMap.size() - 1; i++) 
			{
				String friendName = friendsOffMap.get(i).getName();
				friendsString.append(friendName).append(", ");
			}
			friendsString.append(" and ").append(friendsOffMap.get(friendsOffMap.size() - 1)).append("'s");
			status.append(String.format(getString(R.string.friend_location_unknown), friendsString.toString()));
		}
		return status.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		 // The GPS Map item is only added when the is_pbn resource is true; onOptionsItemSelected
		 // has no case for it and returns false.
		 boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		 if (isPbn)
		 {
			 MenuItem mi = menu.add(0, GPS, 2, "GPS Map");
			 mi.setIcon(getResources().getDrawable(R.drawable.map_option));
		 }
		if (searchable && isLocationAware) 
		{
			// Removing before adding keeps a rebuilt menu from holding two Near Me items.
			menu.removeItem(NEAR_ME);
			menu.add(Menu.NONE, NEAR_ME, Menu.FIRST, "Near Me").setIcon(android.R.drawable.ic_menu_compass);
		}
		
		if (searchable)
		{
			//remove the original search menu item, and add it in the nav bar
			menu.removeItem(R.menu.search_menu);
			getSupportMenuInflater().inflate(R.menu.search_menu, menu);

		    // Get the SearchView and set the searchable configuration
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		    searchView.setSubmitButtonEnabled(true);
		    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		    
		    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		    {
				@Override
				public boolean onQueryTextSubmit(String query)
				{
		     		 // A submitted query opens the locations list as a plain search, passing the
		     		 // map id and the last fix when one exists.
		     		 Intent locationsIntent = new Intent(AmpMapActivity.this, LocationsActivity.class);
		     		 locationsIntent.putExtra("nearMe", false);
		     		 locationsIntent.putExtra("mapId", mapId);
		     		 locationsIntent.putExtra("currLocation", currLocation == null ? null : currLocation.getLocation());
		     		 if (isCartesianMap)
		     		 {
		     			 locationsIntent.putExtra("cartesianMap", true);
		     		 }
		     		 
		     		 locationsIntent.putExtra(SearchManager.QUERY, query);
		     		 startActivity(locationsIntent);
		     		 
		     		 return true;
				}

				@Override
				public boolean onQueryTextChange(String newText)
				{
					return false;
				}
		    });
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Returns true for the items handled here and false for any other id.
		boolean success = true;
		
		switch (item.getItemId()) 
		{
		case NEAR_ME:
			AnalyticsManager.nearMePressed();
			Intent i = new Intent().setClass(this, LocationsActivity.class);
			// Name stays empty and only nearMe is sent until a fix exists; with a fix the map
			// name, id and position are added.
			i.putExtra("Name", "");
			i.putExtra("nearMe", true);
			if (currLocation != null) 
			{
				i.putExtra("Name", getIntent().getStringExtra("Name"));
				i.putExtra("mapId", mapId);
				i.putExtra("currLocation", currLocation.getLocation());
			}
			startActivity(i);
			break;
		case android.R.id.home:
			startActivity(getMainIntent());
			break;
		default:
			success = false;
			break;
		}
		return success;
	}

	/**
	 * Reads a bound from an intent extra by lowercased name; when it is missing it falls back to a
	 * corner extra chosen by the ang_offset_deg resource, and a missing corner extra matches no
	 * branch and yields 0.0.
	 */
	protected double getMapConfigVal(int mapId, String itemExtraPropertyName) {
		double value = 0.0;
		String lowerName = itemExtraPropertyName.toLowerCase();
		String valStr = getIntent().getStringExtra(lowerName);

		if (valStr == null) {
			// value missing: fall back to the corner values matching the map's rotation
			int angOffsetInt = AppDomain.getResID(this, "ang_offset_deg");
			Double angOffset = Double.parseDouble(getApplicationContext().getResources().getString(angOffsetInt));

			// An offset of 0 or 180 takes minimum values from the NW corner and maximum from SE;
			// an offset of 90 gives 90 % 180 = 90, so SW and NE are used instead.
			if (angOffset % 180 == 0) {
				if (lowerName.equals("minlat")) {
					value = getMapConfigVal(mapId, "nwlat");
				} else if (lowerName.equals("minlon")) {
					value = getMapConfigVal(mapId, "nwlon");
				} else if (lowerName.equals("maxlat")) {
					value = getMapConfigVal(mapId, "selat");
				} else if (lowerName.equals("maxlon")) {
					value = getMapConfigVal(mapId, "selon");
				}
			} else {
				if (lowerName.equals("minlat")) {
					value = getMapConfigVal(mapId, "swlat");
				} else if (lowerName.equals("minlon")) {
					value = getMapConfigVal(mapId, "swlon");
				} else if (lowerName.equals("maxlat")) {
					value = getMapConfigVal(mapId, "nelat");
				} else if (lowerName.equals("maxlon")) {
					value = getMapConfigVal(mapId, "nelon");
				}
			}
		} else {
			// no error, return the value.
			value = Double.parseDouble(valStr);
		}

		return value;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// State is saved only once the map has pixel bounds; loadMap reads these keys back on
		// re-creation.
		if (mapView != null && mapView.getMapBoundsPx() != null) {
			savedInstanceState.putDouble(SAVED_ZOOM_LEVEL, mapView.getCurrentZoom());
			savedInstanceState.putDouble(SAVED_X_POSITION, mapView.getMapBoundsPx().x);
			savedInstanceState.putDouble(SAVED_Y_POSITION, mapView.getMapBoundsPx().y);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onSensorChanged(int sensor, float[] values)
	{
		switch (sensor) 
		{
		// For the orientation sensor values[0] is the azimuth in degrees.
		case SensorManager.SENSOR_ORIENTATION: // use the orientation sensor to update the
										// direction the map icon is pointing
			mapView.updateCurrentBearing(values[0]);
			break;
		}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {}

	public void logLocationData(Location location) {
		String deviceID = Messaging.getGcmDeviceId();
		String appDomain = AppDomain.getAppDomainID();
		// The JSON body is built by concatenation, with every field, including the numbers,
		// written as a quoted string, and is posted to the data service URL.
		String url = hostProvider.getDataServiceUrl() + "data/content.svc/currentlocation";
		String body = "{\"LocationType\":\"" + location.getProvider()
				+ "\",\"Accuracy\":\"" + location.getAccuracy()
				+ "\",\"UDID\":\"" + deviceID + "\",\"AppDomainID\":\"" + appDomain
				+ "\",\"Latitude\":\"" + location.getLatitude() + "\",\"Longitude\":\"" + location.getLongitude() + "\"}";
		new HttpAmpService(url).post(body);
	}

	public void onProviderDisabled(String provider) 
	{
		
	}

	public void onProviderEnabled(String provider) 
	{
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}

	/**
	 * Returns the Lookup row with the smallest squared difference in degrees; for (10, 20) a row
	 * at (10.1, 20.2) scores 0.01 + 0.04 = 0.05, and an empty table gives null.
	 */
	public AmpLocation getClosestLocation(AmpLocation location) 
	{
		AmpLocation newLocation = null;

		// Accurate closest locations
		DatabaseService database = DatabaseManager.getMainDatabase();
		final String query = "SELECT Latitude, Longitude FROM (SELECT Latitude, Longitude, "
				+ "((Latitude - " + location.getLatitude() + ") * (Latitude - " + location.getLatitude() + ")) + "
				+ "((longitude - " + location.getLongitude() + ") * (longitude - " + location.getLongitude()
				+ ")) as Distance FROM Lookup ORDER BY Distance) Limit 1";

		try 
		{
			// The lock covers both the query and the cursor reads and is released in finally even
			// if the query throws.
			database.lock();
			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext()) 
			{
				double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				newLocation = new AmpLocation(latitude, longitude);
			}
			cursor.close();
		} 
		finally 
		{
			database.unlock();
		}
		return newLocation;
	}

	@Override
	public int getMapId() 
	{
		return mapId;
	}

	@Override
	public void showLocationsForSliderItem(int sliderItemId) 
	{
		// Each slider toggle changes the map view's visible set and then asks for a redraw.
		mapView.addVisibleSliderItem(sliderItemId);
		mapView.invalidate();
	}

	@Override
	public void hideLocationsForSliderItem(int sliderItemId) 
	{
		mapView.removeVisibleSliderItem(sliderItemId);
		mapView.invalidate();
	}
	

	@Override
	public void showAllSliderLocations() 
	{
		// Does nothing until getSliderItems has built the map of items.
		if (sliderItems != null)
		{
			for (LocationInfoManager.SliderItem sliderItem : sliderItems.values()) 
			{
				mapView.addVisibleSliderItem(sliderItem.getId());
			}
			mapView.invalidate();
		}
	}
	
	@Override
	public Map<Integer, LocationInfoManager.SliderItem> getSliderItems() 
	{
		// Built once and cached; later calls return the same map.
		if (sliderItems == null)
		{
			int iconSize =  SettingsManager.getIntegerSetting(mapId, SLIDER_MENU_ICON_SIZE_SETTING, 48);
			sliderItems = LocationInfoManager.getSliderMenuForMap(
				mapId,
				getDisplayCategories(),
				new BitmapDrawable(getResources(), defaultMapMarker),
				mapPinWidth,
				(int) PxConverter.convertDpToPixel(iconSize));
		}
		return sliderItems;
	}
	
	private List<String> getDisplayCategories()
	{
		String categories = this.getIntent().getStringExtra("displayedcategories");
		
		final List<String> list;
		if (categories == null) {
			list = null;
		} else {
		    // Splits on commas with optional following whitespace, so "Food, Shops" gives ["Food",
		    // "Shops"]; without the extra, null is passed on.
		    final String[] array = categories.split(",\\s*");
		    list = Arrays.asList(array);
		}
		
		return list;
	}

	@Override
	public void setupSliderItemOverlays() {}

	@Override
	public void setupSliderMapListener() {}

	public class SetupMapTask extends AsyncTask<Void, AmpLocation, Void> 
	{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
			// dismisses it.
			dialog = ProgressDialog.show(AmpMapActivity.this, LibraryApplication.context.getString(R.string.map_loading_title), LibraryApplication.context
					.getString(R.string.map_loading_text), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			// Runs the image, landmark and friend lookups off the UI thread.
			loadMap();
			
			// A positive TourId adds that tour's items as landmarks, separately from the tour
			// locations loadMap sets when hasTour is on.
			int tourId = getIntent().getIntExtra("TourId", 0);
			if (tourId > 0)
			{
				setupTourLocations(tourId);
			}
			return null;
		}

		private void setupTourLocations(int tourId) 
		{
			// Items with no stored location are skipped and never published.
			List<Item> tourItems = ItemManager.getMenuItems(tourId);
			for (Item item : tourItems) 
			{
				AmpLocation loc = LocationInfoManager.getLocationForItem(item.getId());
				if (loc != null)
				{
					publishProgress(loc);
				}
			}
		}

		@Override
		protected void onProgressUpdate(AmpLocation... values) 
		{
			// Each publishProgress call carries a single location, so only the first value is
			// read.
			AmpLocation loc = values[0];
			super.onProgressUpdate(values);
			// Tour locations arrive one at a time through publishProgress, so each landmark is
			// added on the UI thread as soon as it is resolved.
			mapView.addLandmark(loc, loc.getName());
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Markers are placed before the dialog is dismissed; any exception from the dismissal
			// is caught and ignored.
			mapLoaded();
			try 
			{
				dialog.dismiss();
				dialog = null;
			} 
			catch (Exception e) 
			{
			}
		}
	}
	
	/**
	 * Runs on the Timer thread, first after a zero delay and then at the period set in
	 * startPeriodicFriendLocationUpdates.
	 */
	private class FriendLocationUpdaterTask extends TimerTask 
	{
		@Override
		public void run()
		{
			//clean up dead friends
			deleteDeadFriends();
			
			if (mapView != null)
			{
				List<Friend> friends = ffManager.getFriends();
				if (friends != null && friends.size() > 0)
				{
					haveFriends = true;
				}
				else
				{
					haveFriends = false;
				}
				
				if (friends != null)
				{
					// remove in case they have logged out and some
					// friends were removed from the list
					mapView.removeAllFriends();
					List<Friend> friendsOffMap = getFriendsOffMap(friends);
	
					// update the status text based on friend
					// availability/location
					String status = getStatus(friendsOffMap);
					setStatus(status);
					
					// Cancel timer if number of friends drops to zero
					if (friends.size() == 0) 
					{
						// Cancelling from inside the task stops further runs; the next resume
						// schedules a new Timer.
						friendUpdateTimer.cancel();
					}
				}
				
				// The map view is redrawn on the UI thread because this method runs on the timer
				// thread.
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (mapView != null) 
						{
							mapView.invalidate();
						}
					}
				});
			}
		}

		/**
		 * For each stored pin it asks for a fresh status, saves the friend when one comes back and
		 * deletes the row when the result is null, all under the user database lock.
		 */
		public void deleteDeadFriends() 
		{
			DatabaseService userDatabase = DatabaseManager.getUserDatabase();
			try 
			{
				userDatabase.lock();

				Cursor cursor = userDatabase.query("Friends", new String[] { "Pin" });
				int pin;
				while (cursor.moveToNext()) 
				{
					pin = cursor.getInt(cursor.getColumnIndex("Pin"));
					FriendStatusTo friendStatus = ffManager.handleFriendStatusUpdate(pin);
					
					if (friendStatus != null) 
					{
						ffManager.saveFriend(new Friend(friendStatus, pin));
					} 
					else
					{
						userDatabase.delete("Friends", "Pin=" + pin);
					}
				}
				cursor.close();
			} 
			finally
			{
				userDatabase.unlock();
			}
		}

		/**
		 * Besides returning the friends outside the map, adds a marker for each friend inside it,
		 * snapped first when the lookup table is in use.
		 */
		public List<Friend> getFriendsOffMap(List<Friend> friends) 
		{
			List<Friend> friendsOffMap = new ArrayList<Friend>();
			for (Friend friend : friends) 
			{
				double latitude = friend.getLatitude();
				double longitude = friend.getLongitude();
				AmpLocation friendLocation = new AmpLocation(latitude, longitude);
				String name = friend.getName();
				if (useLookupTable) 
				{
					friendLocation = getClosestLocation(friendLocation);
				}
				if (mapView.locationIsOnMap(friendLocation)) 
				{
					mapView.addFriend(friendLocation, name);
				} 
				else 
				{
					friendsOffMap.add(friend);
				}
			}

			return friendsOffMap;
		}
	}

	@Override
	public Activity getMapActivity() 
	{
		return this;
	}

	@Override
	public View getSliderMenuView() 
	{
		// mapLoaded builds the slider menu only when the layout contains this view.
		return findViewById(R.id.slider_import);
	}

	@Override
	public void onLocationSourceUnavailable() 
	{
	}
}
