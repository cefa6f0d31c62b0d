// Stand-in for Google Play services maps: what a new circle is made of.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;
	int fillColor, strokeColor = 0xff000000;
	float strokeWidth = 10;

	public CircleOptions center(LatLng center) { this.center = center; return this; }
	public CircleOptions radius(double radius) { this.radius = radius; return this; }
	public CircleOptions fillColor(int c) { fillColor = c; return this; }
	public CircleOptions strokeWidth(float w) { strokeWidth = w; return this; }
	public CircleOptions strokeColor(int c) { strokeColor = c; return this; }
}
