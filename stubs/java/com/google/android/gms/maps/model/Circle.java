// Stand-in for Google Play services maps: a circle kept on the stand-in map (see GoogleMap.getCircles).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
	private final List<Circle> owner;
	private LatLng center;
	private double radius;
	/**
	 * Here the colours and stroke width are fixed at creation, but Play services' Circle has
	 * setters for them.
	 */
	private final int fillColor, strokeColor;
	private final float strokeWidth;

	public Circle(CircleOptions o, List<Circle> owner) {
		this.owner = owner;
		center = o.center;
		radius = o.radius;
		fillColor = o.fillColor;
		strokeColor = o.strokeColor;
		strokeWidth = o.strokeWidth;
	}

	public LatLng getCenter() { return center; }
	public void setCenter(LatLng center) { this.center = center; }
	public double getRadius() { return radius; }
	public void setRadius(double radius) { this.radius = radius; }
	public int getFillColor() { return fillColor; }
	public int getStrokeColor() { return strokeColor; }
	public float getStrokeWidth() { return strokeWidth; }

	public void remove() {
		owner.remove(this);
	}
}
