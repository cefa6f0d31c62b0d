// Stand-in for Google Play services maps: a marker kept on the stand-in map (see GoogleMap.getMarkers).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private LatLng position;
	private String title, snippet;
	private final BitmapDescriptor icon;
	private final float anchorU, anchorV;
	private boolean visible;
	private final boolean draggable;
	private boolean infoWindowShown;

	public Marker(MarkerOptions o, GoogleMap map) {
		this.map = map;
		position = o.position;
		title = o.title;
		snippet = o.snippet;
		icon = o.icon;
		anchorU = o.anchorU;
		anchorV = o.anchorV;
		visible = o.visible;
		draggable = o.draggable;
	}

	public LatLng getPosition() { return position; }
	public void setPosition(LatLng position) { this.position = position; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getSnippet() { return snippet; }
	public void setSnippet(String snippet) { this.snippet = snippet; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isDraggable() { return draggable; }
	public BitmapDescriptor getIcon() { return icon; }
	public float getAnchorU() { return anchorU; }
	public float getAnchorV() { return anchorV; }

	public void showInfoWindow() {
		// Another marker's flag stays set here; on the real map, showing one info window hides any
		// other.
		infoWindowShown = true;
		map.infoWindowShown(this);
	}
	public void hideInfoWindow() { infoWindowShown = false; }
	public boolean isInfoWindowShown() { return infoWindowShown; }

	public void remove() {
		map.getMarkers().remove(this);
	}
}
