/*
 * Converts a distance in meters to statute miles, for example 3218.688 meters to 2.0.
 */
package com.zenvevia.amp.lib;

/**
 * Converts distances given in meters.
 */
public class DistanceConverter {
	private static final double METERS_PER_MILE = 1609.344;

	public static double toMiles(double meters) {
		return meters / METERS_PER_MILE;
	}
}
