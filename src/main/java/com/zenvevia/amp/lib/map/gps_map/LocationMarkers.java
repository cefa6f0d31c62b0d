/*
 * Wraps a MapController to add markers and keeps each one in a list, so the whole set can be
 * hidden, shown or removed together. Every marker is also recorded in the controller's marker info
 * with an item id and a MarkerType: location markers carry their item id, and all other markers
 * get id 0. The addMarker overloads chain down to two bodies, filling in no camera move and the
 * shared pin.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Bitmap;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of markers drawn with one pin image. Location markers carry their item id, so a click on
 * their info window opens the location.
 */
public class LocationMarkers {
	private final MapController mapController;
	private final Bitmap pin;
	private final List<MapMarker> markers = new ArrayList<MapMarker>();

	public LocationMarkers(MapController mapController, Bitmap pin) {
		this.mapController = mapController;
		this.pin = pin;
	}

	public MapMarker addMarker(String title, int itemId, LatLngPair location) {
		return addMarker(title, itemId, location, false);
	}

	public MapMarker addMarker(String title, int itemId, LatLngPair location, boolean moveCamera) {
		return addMarker(title, itemId, location, moveCamera, pin);
	}

	/** A location marker drawn with its own image instead of the map's pin. */
	public MapMarker addMarker(String title, int itemId, LatLngPair location, boolean moveCamera, Bitmap image) {
		MapMarker marker = mapController.addMarker(location.latitude, location.longitude, title, image);
		mapController.saveMarkerInfo(marker, itemId, MarkerInfoMap.MarkerType.LOCATION);
		markers.add(marker);
		// Only when asked; the shorter overloads pass false.
		if (moveCamera) {
			mapController.moveCamera(location.latitude, location.longitude);
		}
		return marker;
	}

	public MapMarker addMarker(String title, LatLngPair location, MarkerInfoMap.MarkerType markerType) {
		MapMarker marker = mapController.addMarker(location.latitude, location.longitude, title, pin);
		// Item id 0 is stored for every marker added this way, so only markers from the location
		// overloads carry a real item id.
		mapController.saveMarkerInfo(marker, 0, markerType);
		markers.add(marker);
		return marker;
	}

	public MapMarker addMarker(String title, LatLngPair location) {
		return addMarker(title, location, MarkerInfoMap.MarkerType.OTHER);
	}

	public void addMarkers(List<AmpLocation> locations) {
		addMarkers(locations, true);
	}

	public void addMarkers(List<AmpLocation> locations, boolean visible) {
		for (AmpLocation location : locations) {
			// List markers are added with the given visibility, are not draggable and never move
			// the camera; setAllVisible can show hidden ones later.
			MapMarker marker = mapController.addMarker(location.getLatitude(), location.getLongitude(), location.getName(), pin, visible, false);
			mapController.saveMarkerInfo(marker, location.getItemId(), MarkerInfoMap.MarkerType.LOCATION);
			markers.add(marker);
		}
	}

	public void removeMarkers() {
		for (MapMarker marker : markers) {
			marker.remove();
		}
		// Clearing the list after taking each marker off the map lets the same object collect a
		// fresh set.
		markers.clear();
	}

	public void setAllVisible() {
		for (MapMarker marker : markers) {
			marker.setVisible(true);
		}
	}

	public void setAllInvisible() {
		for (MapMarker marker : markers) {
			marker.setVisible(false);
		}
	}

	public boolean isEmpty() {
		return markers.isEmpty();
	}
}
