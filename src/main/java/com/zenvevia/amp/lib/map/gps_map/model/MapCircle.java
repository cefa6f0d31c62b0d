/*
 * A drawn circle that callers can move, resize or take off the map.
 */
package com.zenvevia.amp.lib.map.gps_map.model;

/**
 * A circle drawn through MapController.
 */
public interface MapCircle {
	public void remove();

	public void setCenter(LatLngPair center);

	public void setRadius(double radius);
}
