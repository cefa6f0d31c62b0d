/*
 * Receives each new fix through onLocationChanged, and a call without data through
 * onLocationSourceUnavailable.
 */
package com.zenvevia.amp.lib.locations;

import android.location.Location;

/**
 * Receives the fixes fanned out by AmpLocationManager.
 */
public interface AmpLocationListener {
	public void onLocationChanged(Location location);

	public void onLocationSourceUnavailable();
}
