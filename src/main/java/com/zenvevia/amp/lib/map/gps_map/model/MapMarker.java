/*
 * A placed marker that callers move, show or hide, give snippet text, open the info window of, and
 * take off the map.
 */
package com.zenvevia.amp.lib.map.gps_map.model;

/**
 * A marker placed through MapController.
 */
public interface MapMarker {
	public void setPosition(double latitude, double longitude);

	public void setVisible(boolean visible);

	public void setSnippet(String snippet);

	public String getSnippet();

	public void remove();

	public void destroy();

	public void showInfoWindow();

	public String getTitle();

	public LatLngPair getPosition();
}
