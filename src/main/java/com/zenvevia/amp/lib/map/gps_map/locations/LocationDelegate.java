package com.zenvevia.amp.lib.map.gps_map.locations;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.LocationMarkers;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MapStateDelegate;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.NearMeTask;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.google.inject.Inject;

import java.util.List;

public class LocationDelegate implements NearMeTask.NearMeDelegate {
	private static final String TAG = "LocationDelegate";
	
	private Bundle arguments;
	@Inject private AmpLocationManager locationManager;
	
	private boolean finishedLoadingNearMe;
	
	// markers shown on the map
	private volatile LocationMarkers locationMarkers;
	private boolean infoWindowEnabled;
	private MapController mapController;
	private MapStateDelegate mapStateDelegate;
	private MapSettings settings;
	private int landmarkId;
	private AmpLocation landmarkLocation;
	private int nearMeRadius;
	private String mapPinPath;
	private List<AmpLocation> locations;
	private int mapId;
	
	public void init(Bundle arguments, MapController mapController, int mapId, MapStateDelegate stateDelegate, boolean isChallenge) {
		this.arguments = arguments;
		
		//get the map settings from the state delegate
		this.settings = stateDelegate.getMapSettings();
		
		this.mapStateDelegate = stateDelegate;
		
		this.landmarkId = arguments.getInt("LandmarkId", 0);
		this.mapController = mapController;
		
		//near me settings
		this.nearMeRadius = arguments.getInt("nearMeRadius", 0);
		this.mapPinPath = arguments.getString("mappinpath", arguments.getString("MapPinPath"));
		
		//start off infowindow disabled
		this.infoWindowEnabled = false;
		
		this.mapId = mapId;
	}
	
	/**
	 * The landmark and keyword locations are loaded here, before mapLoaded uses them to place
	 * markers.
	 */
	public void loadMap() {
		loadLandmark();
		
		loadKeywords();
	}

	//we must wait until map is loaded to put markers on it
	public void mapLoaded() {
		// if desired then mark the center
		if (arguments.getBoolean("markCenter", false)) {
			markCenter();
		}
		
		// Near me runs only when no landmark id was passed and settings both show it and do not
		// disable it; a nonzero id always wins and shows the landmark instead.
		if (landmarkId == 0 && settings.showNearMe() && !settings.isNearMeDisabled()) {
			// show the near me locations if no landmark is to be shown
			setupNearMe();
		} else if (landmarkId != 0) {
			showLandmark();
		}
		
		//even if doing near me, plot any locations specified
		if(locations != null) {
			plotLocations(locations);
		}
	}

	public void onDestroy() {
		removeLocationMarkers();
	}

	public void showLandmark() {
		Log.d(TAG, "is landmarkLocation null?"+(landmarkLocation==null));
		if (landmarkLocation != null) {
			getLocationMarkers();
			Log.d(TAG, "move camera to landmark");
			mapController.moveCamera(landmarkLocation.getLatitude(), landmarkLocation.getLongitude());
			final MapMarker item = setupLocation(landmarkLocation);
			item.showInfoWindow();
		}
	}

	public void markLocationAfterDelay(final MapMarker item) {
		// show the info window after a one second delay
		if(infoWindowEnabled) {
			// The Handler binds to the calling thread's looper, so this must be called from a
			// thread that has one, normally the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// Skips showing the window if markers were never created by the time the one
					// second delay ends.
					if(locationMarkers != null) {
						Log.d(TAG, "actually marking location after delay");
						item.showInfoWindow();
					}
				}
			}, 1000);
		}
	}
	
	public void setInfoWindowEnabled(boolean enabled) {
		this.infoWindowEnabled = enabled;
	}
	
	public void addMarker(String destName, LatLngPair point, MarkerInfoMap.MarkerType markerType) {
		getLocationMarkers().addMarker( destName, point, markerType); //this handles custom marker icons
	}
	
	public AmpLocation getLandmark() {
		return landmarkLocation;
	}

	/**
	 * Loads the landmark location by id from the db.
	 */
	protected void loadLandmark() {

		// only load if a landmark id was given
		if (landmarkId > 0) {
			// Get Landmark Location from the database
			landmarkLocation = getAmpLocationForLocId(landmarkId);
			this.mapStateDelegate.setLandmarkLocation(landmarkLocation);
		}
	}
	
	/**
	 * Lazily creates the marker set the first time it is needed, sized by the map pin width from
	 * settings; the field is volatile so the delayed runnable and near me callback see the latest
	 * set.
	 */
	protected LocationMarkers getLocationMarkers() {
		if(locationMarkers == null) {
			Log.d(TAG, "creating new LocationMarkers with width:" + settings.getMapPinWidth());
			BitmapDrawable drawable = (BitmapDrawable) LocationInfoManager.getCustomMapMarker(
					mapId, 
					LibraryApplication.context.getResources().getDrawable(MapSettings.LOCATION_DRAWABLE),
					settings.getMapPinWidth());
			locationMarkers = new LocationMarkers(mapController, drawable.getBitmap());
		}
		return locationMarkers;
	}

	protected AmpLocation getAmpLocationForLocId(int itemId) {
		AmpLocation loc = LocationInfoManager.getLocationForItem(itemId);
		return loc;
	}
	
	public MapMarker setupLocation(AmpLocation location) {
		MapMarker marker = getLocationMarkers().addMarker( 
				location.getName(), 
				location.getItemId(), 
				new LatLngPair(location.getLatitude(), location.getLongitude()));
		return marker;
	}

	private void markCenter() {
		BitmapDrawable drawable1 = (BitmapDrawable) LibraryApplication.context
				.getResources()
				.getDrawable(R.drawable.com_green_dot);
		// Always builds a fresh marker set with the green dot bitmap, so later markers added
		// through locationMarkers use this set rather than the custom pin set from
		// getLocationMarkers.
		locationMarkers = new LocationMarkers(mapController, drawable1.getBitmap());
		String centerName = arguments.getString("centerName");
		locationMarkers.addMarker( centerName, mapController.getMapCenter());
	}

	public void removeLocationMarkers() {
		if (locationMarkers != null) {
			locationMarkers.removeMarkers();
		}
	}

	/**
	 * Sets up the near location markers using the mapID, latitude, and
	 * longitude. Fetches near locations from a separate thread and updates the
	 * near locations.
	 * 
	 * @see NearMeTask
	 */
	private void setupNearMe() {
		// The finished flag stops a second NearMeTask once finishedNearMeUpdate has swapped in its
		// markers; it stays false until then, so calls before completion start another task.
		if (!isHaveNearMe()) {
			// execute the NearMeTask to retrieve the near me locations in the
			// background
			NearMeTask task = new NearMeTask(this, mapController, mapId, mapPinPath);

			// getLastLocation may return null when there is no fix yet; near me is skipped then.
			Location myLocation = locationManager.getLastLocation();
			if (myLocation == null) {
				return;
			}
			task.execute(myLocation);

			LatLngPair latlng = new LatLngPair(
					myLocation.getLatitude(),
					myLocation.getLongitude());
			
			// move map to this location and zoom to it
			mapController.animateCamera(latlng, 10.0f);
		}
	}

	@Override
	public int getNearMeRadius() {
		return nearMeRadius;
	}

	
	/**
	 * @return returns true if we have near me locations loaded, otherwise false.
	 */
	public boolean isHaveNearMe() {
		return finishedLoadingNearMe;
	}

	public void setHaveNearMe(boolean haveNearMe) {
		this.finishedLoadingNearMe = haveNearMe;
	}
	
	@Override
	public void finishedNearMeUpdate(LocationMarkers nearLocationMarkers) {
		setHaveNearMe(true);
		// Replaces any existing marker set, including one made by markCenter or
		// getLocationMarkers, without removing the old markers first.
		this.locationMarkers = nearLocationMarkers;
	}
	
	@Override
	public int getMapPinWidth() {
		return this.settings.getMapPinWidth();
	}

	
	
	/**
	 * If we have keywords in the arguments, then obtain list of locations from db
	 * and keep them to be plotted as markers.
	 */
	private void loadKeywords() {
		String[] keywords = getKeywords();
		//if keywords are passed
		if (keywords != null && keywords.length > 0) {
			//if first keyword is *, get all locations associated with this map
			if(keywords[0].trim().equalsIgnoreCase("*")) {
				locations = LocationInfoManager.getLocationsForMap(mapId);
			} else { //query based on the keywords
				locations = LocationInfoManager.getAllLocations(keywords);
			}
		}
		// if all locations are to be plotted
		else if (LibraryApplication.context.getResources().getBoolean(R.bool.plot_all_locations)) {
			locations = LocationInfoManager.getLocationsForMap(mapId);
		}
	}

	/**
	 * Extracts keywords from the arguments into a string array
	 * @return string array of keywords
	 */
	private String[] getKeywords() {
		// extract the filter keywords
		final String keywordString = arguments.getString("filterkeywords");
		Log.d(TAG, "have keywords:" + keywordString);
		String keywords[] = null;
		// Blank or missing filter strings give null rather than an empty array; "a,b" splits to
		// ["a","b"], with no trimming of each part.
		if (keywordString != null && keywordString.trim().length() > 0) {
			keywords = keywordString.split(",");
		}
		return keywords;
	}
	
	/**
	 * Takes a list of locations and adds them as markers
	 * @param locations
	 */
	public void plotLocations(List<AmpLocation> locations) {
		//if only 1 location, then center the camera on it
		if(locations.size() == 1) {
			final AmpLocation loc = locations.get(0);
			//create a map marker from the location
			final MapMarker marker = getLocationMarkers().addMarker(
					loc.getName(), 
					loc.getItemId(), 
					new LatLngPair(loc.getLatitude(), loc.getLongitude()),
					true); //move camera
			marker.showInfoWindow();
		} else { //else add all the locations to the map
			Log.d(TAG, "add markers");
			getLocationMarkers().addMarkers(locations);
		}
	}
	
	/**
	 * Unlike the other add methods this uses the field directly, so it fails if no marker set has
	 * been created yet.
	 */
	public MapMarker addMarker(String title, int itemId, LatLngPair location) {
		return locationMarkers.addMarker(title, itemId, location);
	}

	public MapMarker addMarkerChallenge(String title, int itemId,
			LatLngPair location, Bitmap mapImage) {
		return getLocationMarkers().addMarker(title, itemId, location, false, mapImage);
	}
}
