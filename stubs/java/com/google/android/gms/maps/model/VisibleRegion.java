// Stand-in for Google Play services maps: the part of the map on screen.
package com.google.android.gms.maps.model;

public class VisibleRegion {
	/**
	 * Only the bounds are kept; the maps library's VisibleRegion also gives its four corner
	 * points.
	 */
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
