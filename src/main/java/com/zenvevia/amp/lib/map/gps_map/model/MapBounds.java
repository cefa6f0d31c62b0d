/*
 * A map area held as two corner positions, built from four raw coordinates.
 */
package com.zenvevia.amp.lib.map.gps_map.model;

/**
 * A box on the map given by its north-east and south-west corners.
 */
public class MapBounds {
	public LatLngPair northeast;
	public LatLngPair southwest;

	/**
	 * The arguments come interleaved as both latitudes then both longitudes, so new MapBounds(10,
	 * 5, 20, 15) gives northeast (10, 20) and southwest (5, 15).
	 */
	public MapBounds(double neLatitude, double swLatitude, double neLongitude, double swLongitude) {
		this.northeast = new LatLngPair(neLatitude, neLongitude);
		this.southwest = new LatLngPair(swLatitude, swLongitude);
	}
}
