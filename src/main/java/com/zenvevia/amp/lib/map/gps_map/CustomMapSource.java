/*
 * Connects AmpLocationManager to the map's location layer. activate stores the map's listener,
 * subscribes to updates and sends the last known fix at once. Updates are forwarded while a
 * listener is set, and deactivate unsubscribes and drops the listener.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.location.Location;

import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;

/**
 * Feeds the map's my-location layer from AmpLocationManager while the map has it active.
 */
public class CustomMapSource implements MapController.MapLocationSource, AmpLocationListener {
	private final AmpLocationManager locationManager;
	private MapController.OnLocationChangedListener listener;

	public CustomMapSource(AmpLocationManager locationManager) {
		this.locationManager = locationManager;
	}

	public void activate(MapController.OnLocationChangedListener listener) {
		this.listener = listener;
		locationManager.requestLocationUpdates(this);
		Location last = locationManager.getLastLocation();
		if (last != null) {
			// Sent right away so the position shows before the next update arrives.
			listener.onLocationChanged(last);
		}
	}

	public void deactivate() {
		locationManager.removeUpdates(this);
		listener = null;
	}

	public MapController.OnLocationChangedListener getListener() {
		return listener;
	}

	public void onLocationChanged(Location location) {
		// Updates that arrive after deactivate are dropped.
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}

	/**
	 * Nothing happens here, so the map keeps the last position it was given.
	 */
	public void onLocationSourceUnavailable() {
	}
}
