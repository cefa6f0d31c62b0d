// Stand-in for Google Play services maps: the map's control and gesture switches, kept for reading.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButton = true, zoomControls = true, scroll = true, zoomGestures = true, tilt = true, rotate = true;

	/**
	 * The compassEnabled option is dropped here; the real settings keep it and report it through
	 * isCompassEnabled.
	 */
	UiSettings(GoogleMapOptions o) {
		scroll = o.scrollGestures;
		tilt = o.tiltGestures;
		rotate = o.rotateGestures;
	}

	public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
	public boolean isMyLocationButtonEnabled() { return myLocationButton; }
	public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
	public boolean isZoomControlsEnabled() { return zoomControls; }
	public void setScrollGesturesEnabled(boolean b) { scroll = b; }
	public boolean isScrollGesturesEnabled() { return scroll; }
	public void setTiltGesturesEnabled(boolean b) { tilt = b; }
	public boolean isTiltGesturesEnabled() { return tilt; }

	public void setAllGesturesEnabled(boolean b) {
		scroll = b;
		zoomGestures = b;
		tilt = b;
		rotate = b;
	}

	public boolean isZoomGesturesEnabled() { return zoomGestures; }
	public boolean isRotateGesturesEnabled() { return rotate; }
}
