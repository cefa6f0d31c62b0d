/*
 * Once the map is ready, wraps the injected AmpLocationManager in a CustomMapSource and makes it
 * the map's location source with the my-location layer turned on.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.google.inject.Inject;

/**
 * Shows the user's position on the advanced map, fed by AmpLocationManager.
 */
public class MyLocationDelegate {
	@Inject private AmpLocationManager locationManager;
	private MapController mapController;
	private CustomMapSource source;

	public void init(MapController mapController, Activity activity, MapStateDelegate mapStateDelegate) {
		this.mapController = mapController;
	}

	public void onMapInitialized() {
		source = new CustomMapSource(locationManager);
		// On KindleMapController the source starts only when both a source is set and my-location
		// is on, so here it starts at setMyLocationEnabled(true).
		mapController.setLocationSource(source);
		mapController.setMyLocationEnabled(true);
	}

	/**
	 * The map itself stops the source while paused and restarts it on resume.
	 */
	public void pauseMap() {
	}
}
