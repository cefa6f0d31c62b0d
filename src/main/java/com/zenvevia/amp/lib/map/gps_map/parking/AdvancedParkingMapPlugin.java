/*
 * Lets the user mark where the car is parked on the GPS map and keeps that spot across sessions.
 * The menu item places the car marker at the last location fix, or at the map centre when there is
 * no fix, and writes the spot to private preferences. mapLoaded restores the marker from those
 * preferences and installs a drag listener that rewrites the spot whenever the parking-tagged
 * marker is dropped. init must run first, since every other method uses the stored MapController.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.AmpMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.google.inject.Inject;

/**
 * My car on a parking map: a "Mark My Car" button puts a draggable car marker at the current fix
 * (or the map centre) and keeps the spot in the mySpotPrefs preferences the image map also uses.
 */
public class AdvancedParkingMapPlugin extends AmpMapPlugin implements MapPlugin {
	/**
	 * Menu id of the mark-car item; onCreateOptionsMenu and onOptionsItemSelected both match on
	 * it.
	 */
	public static final int MARK_CAR_ITEM = Menu.FIRST + 22;
	private static final String PREFS = "mySpotPrefs";

	@Inject private AmpLocationManager locationManager;
	private MapController mapController;
	/**
	 * The one car marker on the map, or null before any is shown; showCar replaces it each time.
	 */
	private MapMarker carMarker;

	public void init(MapController mapController, MapSettings mapSettings, Activity activity) {
		super.init(activity);
		this.mapController = mapController;
	}

	private SharedPreferences getPrefs() {
		return getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void mapLoaded() {
		SharedPreferences prefs = getPrefs();
		// saveSpot always writes both keys together, so the latitude key alone tells whether a
		// spot was saved.
		if (prefs.contains("mySpotLatitude")) {
			showCar(prefs.getFloat("mySpotLatitude", 0), prefs.getFloat("mySpotLongitude", 0));
		}
		mapController.setOnMarkerDragListener(new MapController.MarkerDragListener() {
			public void onMarkerDragStart(MapMarker marker, MarkerInfoMap.MarkerInfo info) {
			}

			public void onMarkerDrag(MapMarker marker, MarkerInfoMap.MarkerInfo info) {
			}

			public void onMarkerDragEnd(MapMarker marker, MarkerInfoMap.MarkerInfo info) {
				// Only the marker that showCar tagged PARKING is saved; drags of other markers, or
				// of markers with no info, are ignored.
				if (info != null && info.getMarkerType() == MarkerInfoMap.MarkerType.PARKING) {
					saveSpot(marker.getPosition());
				}
			}
		});
	}

	private void showCar(double latitude, double longitude) {
		// Removing the previous marker first keeps a single car marker when the spot is marked
		// again.
		if (carMarker != null) {
			carMarker.remove();
		}
		carMarker = mapController.addMarker(latitude, longitude, 0.5f, 0.5f, true, R.drawable.carspot);
		// The PARKING tag is what the drag listener and infoWindowClicked check to recognise the
		// car marker.
		mapController.saveMarkerInfo(carMarker, 0, MarkerInfoMap.MarkerType.PARKING);
	}

	private void saveSpot(LatLngPair spot) {
		// Stored as floats, the type mapLoaded reads back; commit writes synchronously before
		// returning.
		getPrefs().edit().putFloat("mySpotLatitude", (float) spot.latitude).putFloat("mySpotLongitude", (float) spot.longitude).commit();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removing the id first keeps the item from appearing twice when the menu is built again.
		menu.removeItem(MARK_CAR_ITEM);
		menu.add(Menu.NONE, MARK_CAR_ITEM, Menu.NONE, "Mark My Car").setIcon(R.drawable.carspot);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MARK_CAR_ITEM) {
			return false;
		}
		Location fix = locationManager.getLastLocation();
		// With no fix yet, the spot falls back to whatever point the map is centred on.
		LatLngPair spot = fix != null ? new LatLngPair(fix.getLatitude(), fix.getLongitude()) : mapController.getMapCenter();
		showCar(spot.latitude, spot.longitude);
		saveSpot(spot);
		return true;
	}

	public void onLowMemory() {
	}

	public void loadMap() {
	}

	public void pauseMap() {
	}

	public void resumeMap() {
	}

	public void onDestroyView() {
	}

	public void onDestroy() {
	}

	/**
	 * True only for a marker tagged PARKING, which is the car marker showCar placed.
	 */
	public boolean infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo) {
		return markerInfo != null && markerInfo.getMarkerType() == MarkerInfoMap.MarkerType.PARKING;
	}
}
