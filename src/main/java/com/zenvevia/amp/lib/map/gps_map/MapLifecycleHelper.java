/*
 * Runs a GPS map screen for its host: it reads the map id and settings from the argument bundle,
 * inflates the layout, and builds a MapPluginManager whose plugins are picked from those settings.
 * The host forwards its lifecycle calls here, and each one is passed on to the MapController, the
 * state and location delegates and the registered plugins. onAttach must come first because it
 * stores the activity, and onCreateView must run before any method that uses the plugin manager,
 * since that is where the manager is created. Once MapController reports that the map is
 * initialized, a background task loads the map and then finishes setup on the UI thread.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AmpModule;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveManager;
import com.zenvevia.amp.lib.challenge.ChallengeTileMapPlugin;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.debug.DebugPlugin;
import com.zenvevia.amp.lib.map.gps_map.directions.ChallengesDirectionToolbarPlugin;
import com.zenvevia.amp.lib.map.gps_map.directions.DirectionToolbarPlugin;
import com.zenvevia.amp.lib.map.gps_map.friend.FriendFinderPlugin;
import com.zenvevia.amp.lib.map.gps_map.kml.KmlPlugin;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationDelegate;
import com.zenvevia.amp.lib.map.gps_map.locations.MarkerCardPlugin;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.map.gps_map.parking.AdvancedParkingMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.slider.SliderPlugin;
import com.zenvevia.amp.lib.map.gps_map.tile.TileMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.toolbar.ToolbarPlugin;
import com.zenvevia.amp.lib.map.gps_map.tour.ChallengesTourPlugin;
import com.zenvevia.amp.lib.map.gps_map.tour.TourPlugin;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.List;

public class MapLifecycleHelper implements MapController.MapControllerListener {
  /**
   * Log tag used for the layout message and the challenge lookup trace.
   */
  private final String TAG = "MapLifecycleHelper";
  
  /**
   * Added to the initial zoom when a marker is tapped with tilt animation on, then capped at the
   * map's max zoom.
   */
  private static final int LOCATION_CLICK_ZOOM_FACTOR = 2;
  private static final int LOCATION_CLICK_TILT_DEGREES = 20;
  
  @Inject private DebugPlugin debugPlugin;
  @Inject private ToolbarPlugin toolbarPlugin;
  @Inject private LocationDelegate locationDelegate;
  @Inject private MarkerCardPlugin markerCardPlugin;
  @Inject private MapSettings mapSettings;
  
  @Inject private MyLocationDelegate myLocationDelegate;  
  @Inject private Injector injector;
  @Inject private TourPlugin tourPlugin;
  @Inject private ChallengesTourPlugin challengesTourPlugin;
  @Inject private MapController mapController;
  @Inject private MapStateDelegate mapStateDelegate;
  @Inject private SponsorService sponsorService;
  @Inject private FriendFinderPlugin friendFinderPlugin;
  @Inject private AdvancedParkingMapPlugin parkingMapPlugin;
  @Inject private KmlPlugin kmlPlugin;
  
  private View view;
  private boolean mapResumed;
  private Activity activity;
  private int mapID;
  private Bundle arguments;
  private TileMapPlugin tileMapPlugin;
  private SliderPlugin sliderPlugin;
  private MapPluginManager pluginManager;
  private ChallengeTileMapPlugin challengeTileMapPlugin;
  
  /**
   * Leaves challengeTileMapPlugin null, which is why onAttach checks it before use.
   */
  public MapLifecycleHelper(@AmpModule.MapTiles TileMapPlugin tileMapPlugin, SliderPlugin slider) {
    this.tileMapPlugin = tileMapPlugin;
    this.sliderPlugin = slider;
  }
  
  /**
   * Constructor chosen by the injector, which supplies the challenge tile plugin as well.
   */
  @Inject 
  public MapLifecycleHelper(@AmpModule.MapTiles TileMapPlugin tileMapPlugin, SliderPlugin slider, 
      @AmpModule.MapTiles ChallengeTileMapPlugin challengeTileMapPlugin) {
    this.tileMapPlugin = tileMapPlugin;
    this.challengeTileMapPlugin = challengeTileMapPlugin;
    this.sliderPlugin = slider;
  }
  
  /**
   * Stores the activity without attaching any plugin, for callers that skip onAttach.
   */
  public void init(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * Calls the injected plugins directly because the plugin manager is not built until
   * onCreateView.
   */
  public void onAttach(Activity activity)
  {	  
	  this.activity = activity;
	  if(challengeTileMapPlugin != null)
	  {
		  challengeTileMapPlugin.onAttach(activity);
	  }

	  tileMapPlugin.onAttach(activity);
	  toolbarPlugin.onAttach(activity);
	  tourPlugin.onAttach(activity);
	  challengesTourPlugin.onAttach(activity);
	  mapStateDelegate.onAttach(activity);
	  sliderPlugin.onAttach(activity);
	  parkingMapPlugin.onAttach(activity);
	  friendFinderPlugin.onAttach(activity);
	  kmlPlugin.onAttach(activity);
    
  }
  
  /**
   * The map id is chosen in order from the "mapid" string, then "nearestlocationmapids", then the
   * int "Id", then "mapId", then 0; for example, a bundle with only mapId 7 gives 7.
   */
  public View onCreateView(final View view, LayoutInflater inflater, 
      ViewGroup v, Bundle args) {
    
    // an unparsable id keeps the previous map id
    String tempString = args.getString("mapid");
    String mapIdString = args.getString("nearestlocationmapids");
    if(tempString != null) 
    {
        try { this.mapID = Integer.parseInt(tempString); } catch (java.lang.NumberFormatException e) {}
    } 
    else if(mapIdString != null) 
    {
        try { this.mapID = Integer.parseInt(mapIdString); } catch (java.lang.NumberFormatException e) {}
    }
    else 
    {
        this.mapID = args.getInt("Id", args.getInt("mapId", 0));
    }
    arguments = args;
    
    // Must run before getLayoutId and before registerPlugins, which both read these settings.
    mapSettings.init(args, mapID);
    
    final int layoutId = mapSettings.getLayoutId();
    View rootView = null;
    
    // A layout id of zero or less means no custom layout, so the standard gps_map layout is used.
    if (layoutId > 0) { //Path for using a custom layout id for map
    	Log.d(TAG, "have layout id to inflate");
        rootView = inflater.inflate(layoutId, v, false);
      } else { //Normal standard layout if no custom layout id is specified.
    	  rootView = inflater.inflate(R.layout.gps_map, v, false);
      }
    
    // Registers this helper for the controller callbacks, including onMapInitialized, which starts
    // map loading.
    mapController.setListener(this);
    mapStateDelegate.init(args, mapController, mapSettings, activity);
    locationDelegate.init(args, mapController, mapID, mapStateDelegate, MapSettings.isChallenge());
    
    // Set before registerPlugins because several plugins receive this view during init.
    this.view = rootView;
    registerPlugins();
    
    return rootView;
  }
  
  /**
   * Registration order is the order the manager calls plugins in and, for menu and info window
   * clicks, the order in which they get the first chance to claim an event.
   */
  private void registerPlugins() {
    pluginManager = new MapPluginManager();

    // Tour and challenge maps are exclusive: the plain tour plugin is used only outside challenge
    // mode, and the challenge tour only for challenge maps that are not tiled.
    if (mapSettings.isTour() && !MapSettings.isChallenge()) {
      tourPlugin.init(arguments, activity, view, mapController, locationDelegate);
      pluginManager.registerPlugin(tourPlugin);
    }

    if (MapSettings.isChallenge() && !mapSettings.isTiledMap()) {
      challengesTourPlugin.init(arguments, activity, view, mapController, locationDelegate);
      pluginManager.registerPlugin(challengesTourPlugin);
    }

    boolean hasChallengeDirectionsBundle = arguments.containsKey("hasChallengeDirections");
    boolean hasDirectionsBundle = arguments.containsKey("traveldestinationvalue");
    // A travel destination opens the directions toolbar only when Google libraries are present;
    // otherwise a challenge directions key picks the challenge toolbar, and otherwise the plain
    // toolbar is used.
    if (hasDirectionsBundle && DeviceInfo.hasGoogleLibraries()) {
      toolbarPlugin = new DirectionToolbarPlugin();
    } else if (hasChallengeDirectionsBundle) {
      toolbarPlugin = new ChallengesDirectionToolbarPlugin();
    } else {
      toolbarPlugin = new ToolbarPlugin();
    }

    // Tiled maps get the challenge tile plugin in challenge mode and the normal tile plugin
    // otherwise.
    if (mapSettings.isTiledMap()) {
      if (MapSettings.isChallenge()) {
        challengeTileMapPlugin.init(mapController, arguments, mapStateDelegate,
            activity, mapSettings, view, locationDelegate);
        pluginManager.registerPlugin(challengeTileMapPlugin);
      } else {
        tileMapPlugin.init(mapController, mapID, mapStateDelegate, activity, mapSettings);
        pluginManager.registerPlugin(tileMapPlugin);
      }
    }

    // The toolbar is created with new rather than by the injector, so its @Inject fields are
    // filled here before init.
    injector.injectMembers(toolbarPlugin);
    toolbarPlugin.init(arguments, mapController, activity, view, mapSettings, mapID,
        locationDelegate);
    pluginManager.registerPlugin(toolbarPlugin);
    
    // The marker card is left out whenever directions are shown.
    if (mapSettings.enableMapCard() && !hasDirectionsBundle) {
      markerCardPlugin.init(activity, view, mapController, this, mapSettings);
      pluginManager.registerPlugin(markerCardPlugin);
    }

    if (mapSettings.friendfinderAllowed()) {
      friendFinderPlugin.init(mapController, activity);
      pluginManager.registerPlugin(friendFinderPlugin);
    }

    // Initialized but not registered, so it gets pauseMap from this helper rather than from the
    // manager.
    myLocationDelegate.init(mapController, activity, mapStateDelegate);

    // The slider is added only when no TourId is given, or when it is 0.
    if (arguments.getInt("TourId", 0) == 0) {
      sliderPlugin.init(mapController, activity, view, mapStateDelegate, mapID);
      pluginManager.registerPlugin(sliderPlugin);
    }
    
    kmlPlugin.init(mapController, activity, mapStateDelegate);
    pluginManager.registerPlugin(kmlPlugin);

    if (mapSettings.isParkingMap()) {
      parkingMapPlugin.init(mapController, mapSettings, activity);
      pluginManager.registerPlugin(parkingMapPlugin);
    }
    
    if (mapSettings.enableDebug()) {
      debugPlugin.init(view, mapController, mapStateDelegate, activity);
      pluginManager.registerPlugin(debugPlugin);
    }
  }

  /**
   * Tabs resume at once here, and mapResumed then keeps the next onResume from resuming again.
   */
  public void mapIsVisible(View v) {
    mapController.mapIsVisible((ViewGroup) v.findViewById(R.id.map_container), activity);
    
    if (arguments.getBoolean("isTab", false)) {
      resumeMap();
    }
  }
  
	/**
	 * Controller callback; the task below loads the map off the UI thread and runs mapLoaded when
	 * it finishes.
	 */
	public void onMapInitialized() 
	{
	    myLocationDelegate.onMapInitialized();  
	    
	    LoadMapTask loadMap = new LoadMapTask();
	    loadMap.execute();
	}
  
  /**
   * The mapResumed flag stops a second resume when the map was already resumed, for example by
   * mapIsVisible.
   */
  public void onResume() {
	sponsorService.pauseSponsorBar();
    if (!mapResumed) {
        resumeMap();
    }
  }
  
  public void onDestroyView() {
    mapController.onDestroyView();
    pluginManager.onDestroyView();
  }
	/**
	 * Clearing the activity makes a later loadMap do nothing.
	 */
	public void onDestroy() {
		locationDelegate.onDestroy();
		pluginManager.onDestroy();
		mapController.onDestroy();
		
		activity = null;
	}
	
	public void onDetach() {
	  activity = null;
	}

	public void resumeMap() {
		mapController.onResume((ViewGroup)view.findViewById(R.id.map_container), activity);
	    mapResumed = true;
	    
	    mapStateDelegate.resumeMap();
	    pluginManager.resumeMap();
	}
  
  /**
   * Clearing the flag lets the next onResume resume the map again.
   */
  public void onPause() {
    mapResumed = false;
    onPause(true);
  }
  
  /**
   * The flag argument is not read; both overloads pause the same way.
   */
  public void onPause(boolean dismissProgressDialog) {
    mapController.onPause();
    pauseMap();
  }
  
  public void pauseMap() {  
    pluginManager.pauseMap();
    mapStateDelegate.pauseMap();
    myLocationDelegate.pauseMap();
  }
  
	
	/**
	 * Called from LoadMapTask.doInBackground; the activity check skips loading once the helper has
	 * been destroyed.
	 */
	public void loadMap() 
	{		
	    if (activity != null) 
	    {
	          // run plugins, event handling by plugins       
	          mapSettings.loadMap();
	          locationDelegate.loadMap();
	          mapStateDelegate.loadMap();
	          pluginManager.loadMap();
	    }
	}
	
  
  /**
   * Runs on the UI thread after loading; plugins are told only while an activity is still held.
   */
  public void mapLoaded() {
    mapSettings.mapLoaded();
    mapStateDelegate.zoomToActualInitialZoom();
    mapStateDelegate.setMapType();
    locationDelegate.mapLoaded();

    if(activity != null) {
      pluginManager.mapLoaded();
    }
    
    // With tilt animation on, a tap opens the info window and moves the camera in; for example, an
    // initial zoom of 15 becomes 17, or 16 if the max zoom is 16, with a 20 degree tilt.
    if (SettingsManager.getBooleanSetting("UseTiltAnimation", true)) {
      mapController.setOnMarkerClickListener(new MapController.OnMarkerClickListener() {
        public boolean onMarkerClick(MapMarker marker) {
          marker.showInfoWindow();
          
          int zoomValue = mapSettings.getActualInitialZoom() + LOCATION_CLICK_ZOOM_FACTOR;
          if (zoomValue > mapSettings.getMaxZoom()) {
            zoomValue = mapSettings.getMaxZoom();
          }
          
          mapController.animateCamera(marker.getPosition(), zoomValue, LOCATION_CLICK_TILT_DEGREES);
          
          // Returning true tells the controller that the click was consumed.
          return true;
        }
      });
    } else {
      mapController.setOnMarkerClickListener(new MapController.OnMarkerClickListener() {
        public boolean onMarkerClick(MapMarker marker) {
          marker.showInfoWindow();
          return true;
        }
      });
    }
  }
  
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	  pluginManager.onCreateOptionsMenu(menu, inflater);
	}
  
  public boolean onOptionsItemSelected(MenuItem item) { 
	    boolean result = pluginManager.onOptionsItemSelected(item);

	    return result;
	}

  public void onLocationChanged(Location location) {}
	
	/**
	 * Always returns false; marker taps are handled by the listener installed in mapLoaded.
	 */
	public boolean onMarkerClick(MapMarker marker) {
    return false;
  }
  
	public void onLocationSourceUnavailable() {}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	public void onLowMemory() {	  
	    mapController.onLowMemory();
	    pluginManager.onLowMemory();
	}
	
  public void onSaveInstanceState(Bundle outState) {
    mapController.onSaveInstanceState(outState);
  }

  /**
   * Opens the locations list for a text search, passing the map id and last known location.
   */
  public void doSearch(String query) {
    Intent intent = new Intent(activity, LocationsActivity.class);
    intent.putExtra("nearMe", false);
    intent.putExtra("mapId", mapID);
    intent.putExtra("currLocation", mapStateDelegate.getLastLocation());
    intent.putExtra("query", query);
    activity.startActivity(intent);
  }
  
  /**
   * Location extras are added only when a current location is known; otherwise the list opens with
   * only the nearMe flag set.
   */
  public void showNearMe() {
    AnalyticsManager.nearMePressed();
    Intent intent = new Intent().setClass(activity, LocationsActivity.class);
    intent.putExtra("nearMe", true);
    if (mapStateDelegate.getCurrentLocation() != null) {
      intent.putExtra("Name", arguments.getString("Name"));
      intent.putExtra("mapId", mapID);
      intent.putExtra("nearMeLat", mapStateDelegate.getCurrentLocation().getLatitude());
      intent.putExtra("nearMeLon", mapStateDelegate.getCurrentLocation().getLongitude());
      intent.putExtra("currLocation", mapStateDelegate.getCurrentLocation());
    }
    activity.startActivity(intent);
  }

  /**
   * Plugins get the first chance; only unclaimed LOCATION markers fall through to the location
   * page logic.
   */
  public void infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo) {
    boolean isHandled = pluginManager.infoWindowClicked(clickedMarker, markerInfo);

    if (markerInfo != null && !isHandled) {
      if (markerInfo.getMarkerType() == MarkerInfoMap.MarkerType.LOCATION) {
        handleLocationMarkerClick(markerInfo.getMarkerId(), clickedMarker.getTitle());
      }
    }
  }
  
  /**
   * Shows an indeterminate, non-cancelable dialog around loading; both steps check again that the
   * map is initialized.
   */
  private class LoadMapTask extends AsyncTask<Void, Void, Void>
  {
	  private ProgressDialog dialog;
	  
	  protected void onPreExecute()
	  {
		  super.onPreExecute();
		  
	      dialog = ProgressDialog.show(activity, 
	    		  LibraryApplication.context.getString(R.string.map_loading_title),
	    		  LibraryApplication.context.getString(R.string.map_loading_text),
	    		  true, false);
	  }
	  
	  protected Void doInBackground(Void... params) 
	  {
		  if(mapController.isMapInitialized() == true) 
		  {
			  loadMap();
		  }
		  return null;
	  }
	  
	  protected void onPostExecute(Void result) 
	  {
		  super.onPostExecute(result);
		  
		  if(mapController.isMapInitialized() == true) 
		  {
			  mapLoaded();
		  }
		  
		  // Any exception from dismissing the dialog is ignored.
		  try
		  {
			  dialog.dismiss();
			  dialog = null;
		  }
		  catch(Exception ex){}
	  }
  }

  /**
   * A location number of 0 does nothing, as do the bypass setting and the "none" behavior. The
   * "page" behavior maps the location to an item id, and a result of 0 means there is nothing to
   * open; any other behavior uses the location number as the item id.
   */
  public void handleLocationMarkerClick(int locationNumber, String clickedMarkerTitle) {
    if (locationNumber != 0) {
      boolean bypasslocationpage = SettingsManager.getBooleanSetting(locationNumber, "bypasslocationpage", false);

      if (!bypasslocationpage)
      {
        String locBehavior = SettingsManager.getStringSetting(locationNumber, "LocationSelectionBehavior", "location");
        if (!locBehavior.equalsIgnoreCase("none")) {
          int itemId = locationNumber;
          if (locBehavior.equalsIgnoreCase("page")) {
            itemId = LocationInfoManager.getItemIdForLocation(locationNumber);
          }
          if (itemId != 0) {
            showLocationActivity(itemId, locationNumber, clickedMarkerTitle);
          }
        }
      }
    }
  }

  /**
   * Outside challenge mode the tour plugin gets the first chance to open the page. In challenge
   * mode the loop finds the index whose tour location item id matches, and it stores that position
   * and the item list even when nothing matches, leaving the position at 0 before returning.
   */
  public void showLocationActivity(int itemId, int locationNumber, String clickedMarkerTitle) {
    boolean handled = false;
    if (!MapSettings.isChallenge()) {
      handled = tourPlugin.showLocationActivity(itemId, clickedMarkerTitle);
    }

    if (MapSettings.isChallenge()) {
      int id = arguments.getInt("Id");
      List<Item> items = ItemManager.getChallengeMenuItem(id);

      Item item = null;
      int gotoItemIndex = 0;
      int landmarkId = 0;
      for (int i = 0; i < items.size(); i++) {
        landmarkId = TourService.getTourLocations().get(i).getItemId();
        Log.e(TAG, "ID="+landmarkId +", realId=" + itemId + ", list.get(i).getId()=" + items.get(i).getId());
        if (landmarkId == itemId) {
          item = items.get(i);
          gotoItemIndex = i;
          break;
        }
      }
      ChallengeObjectiveManager.setPosition(gotoItemIndex);
      ChallengeObjectiveManager.setObjectivesItemArray(items);
      if (item == null) {
        return;
      }
      Intent intent = Factory.getNavigationManager().getIntentForItemId(item.getId());
      intent.putExtra("fromList", false);
      intent.putExtra("landmarkId", locationNumber);
      activity.startActivity(intent);
    } else {
      if (!handled) {
        Intent intent = Factory.getNavigationManager().getIntentForItemId(itemId);
        intent.putExtra("landmarkId", locationNumber);
        activity.startActivity(intent);
      }
    }
  }
  
  /**
   * Accessors for subclasses that extend this helper.
   */
  protected Activity getActivity() {
    return activity;
  }
  
  protected MapController getMapController() {
    return mapController;
  }
  
  protected MapStateDelegate getMapStateDelegate() {
    return mapStateDelegate;
  }
  
  protected MapSettings getMapSettings() {
    return mapSettings;
  }
  
  protected View getView() {
    return view;
  }

  protected SliderPlugin getSliderPlugin() {
    return sliderPlugin;
  }
}
