// Stand-in for Google Play services maps: start options of a map view.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
	boolean compassEnabled = true, rotateGestures = true, tiltGestures = true, scrollGestures = true;
	int mapType = GoogleMap.MAP_TYPE_NORMAL;

	public GoogleMapOptions compassEnabled(boolean b) { compassEnabled = b; return this; }
	public GoogleMapOptions mapType(int t) { mapType = t; return this; }
	public GoogleMapOptions rotateGesturesEnabled(boolean b) { rotateGestures = b; return this; }
	public GoogleMapOptions tiltGesturesEnabled(boolean b) { tiltGestures = b; return this; }
	public GoogleMapOptions scrollGesturesEnabled(boolean b) { scrollGestures = b; return this; }
}
