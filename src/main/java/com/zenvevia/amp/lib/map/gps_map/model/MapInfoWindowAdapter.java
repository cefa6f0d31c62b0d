/*
 * Lets a caller replace a marker's info window; each method gets the marker together with the
 * MarkerInfo record kept for it, so the adapter can choose by marker type.
 */
package com.zenvevia.amp.lib.map.gps_map.model;

import android.view.View;

import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;

/**
 * Supplies the info window of a marker. handleInfoWindow returns true when it shows its own window
 * for the marker, so the default window leaves out the title.
 */
public interface MapInfoWindowAdapter {
	public boolean handleInfoWindow(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo);

	public View getInfoWindow(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo);

	public View getInfoContents(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo);
}
