/*
 * Mutable pair of doubles, (0,0) by default, used for both image and canvas coordinates.
 */
package com.zenvevia.amp.lib.map;

/**
 * A point on the image map, in image or canvas pixels.
 */
public class MyPoint {
	public double x;
	public double y;

	public MyPoint() {
	}

	public MyPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
