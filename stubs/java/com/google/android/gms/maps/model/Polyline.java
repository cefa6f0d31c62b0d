// Stand-in for Google Play services maps: a line kept on the stand-in map (see GoogleMap.getPolylines).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> owner;
	/**
	 * Here the points are fixed at creation, but Play services' Polyline can replace them with
	 * setPoints.
	 */
	private final List<LatLng> points;
	private int color;
	private float width, zIndex;
	private boolean visible;

	public Polyline(PolylineOptions o, List<Polyline> owner) {
		this.owner = owner;
		points = new ArrayList<LatLng>(o.points);
		color = o.color;
		width = o.width;
		zIndex = o.zIndex;
		visible = o.visible;
	}

	public List<LatLng> getPoints() { return points; }
	public int getColor() { return color; }
	public void setColor(int color) { this.color = color; }
	public float getWidth() { return width; }
	public void setWidth(float width) { this.width = width; }
	public float getZIndex() { return zIndex; }
	public void setZIndex(float zIndex) { this.zIndex = zIndex; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }

	public void remove() {
		owner.remove(this);
	}
}
