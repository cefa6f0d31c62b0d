// Stand-in for Google Play services maps: gives the tile image for a place and zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {
	Tile getTile(int x, int y, int zoom);
}
