// Stand-in for Google Play services maps: a polygon kept on the stand-in map (see GoogleMap.getPolygons).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<Polygon> owner;
	private final List<LatLng> points;
	private boolean visible;
	/**
	 * Here stroke, fill and z-index are fixed at creation, but Play services' Polygon has setters
	 * for them.
	 */
	private final float strokeWidth, zIndex;
	private final int strokeColor, fillColor;

	public Polygon(PolygonOptions o, List<Polygon> owner) {
		this.owner = owner;
		points = new ArrayList<LatLng>(o.points);
		visible = o.visible;
		strokeWidth = o.strokeWidth;
		strokeColor = o.strokeColor;
		fillColor = o.fillColor;
		zIndex = o.zIndex;
	}

	public List<LatLng> getPoints() { return points; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public float getStrokeWidth() { return strokeWidth; }
	public int getStrokeColor() { return strokeColor; }
	public int getFillColor() { return fillColor; }
	public float getZIndex() { return zIndex; }

	public void remove() {
		owner.remove(this);
	}
}
