/*
 * Holds one map position as two public, mutable fields that callers read and write directly.
 */
package com.zenvevia.amp.lib.map.gps_map.model;

/**
 * A map position, independent of the map library behind MapController.
 */
public class LatLngPair {
	public double latitude;
	public double longitude;

	public LatLngPair(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
