// Stand-in for Google Play services maps: what a new polygon is made of.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	boolean visible = true;
	float strokeWidth = 10, zIndex;
	int strokeColor = 0xff000000, fillColor;

	public PolygonOptions add(LatLng point) { points.add(point); return this; }
	public PolygonOptions visible(boolean visible) { this.visible = visible; return this; }
	public PolygonOptions strokeWidth(float w) { strokeWidth = w; return this; }
	public PolygonOptions strokeColor(int c) { strokeColor = c; return this; }
	public PolygonOptions fillColor(int c) { fillColor = c; return this; }
	public PolygonOptions zIndex(float z) { zIndex = z; return this; }
}
