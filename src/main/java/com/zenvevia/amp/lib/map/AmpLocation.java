/*
 * Holds a place's coordinates together with the optional name, item id and keywords that describe
 * it. Bearing and distance start at 0 and change only through their setters. getLocation wraps the
 * coordinates in a platform Location so its distance and bearing methods can be used.
 */
package com.zenvevia.amp.lib.map;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named place (latitude, longitude) and the item it belongs to, with its keywords and the
 * bearing and distance last worked out from a fix. Serializable so it can travel in an Intent.
 */
public class AmpLocation implements Serializable {
	/**
	 * The id is set explicitly, so the serialized form is identified by this value rather than by
	 * one computed from the class.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private double latitude;
	private double longitude;
	private int itemId;
	private List<String> keywords = new ArrayList<String>();
	private float bearing;
	private float distance;

	/**
	 * The coordinate-only constructor leaves name null and itemId 0, so toString falls back to the
	 * coordinates.
	 */
	public AmpLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public AmpLocation(String name, double latitude, double longitude, int itemId) {
		this(latitude, longitude);
		this.name = name;
		this.itemId = itemId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public int getItemId() {
		return itemId;
	}

	/**
	 * Never null; filled by whoever loads the location.
	 */
	public List<String> getKeywords() {
		// This is the live list, so whatever a caller adds changes this location.
		return keywords;
	}

	/**
	 * The place as a platform Location, for distances and bearings.
	 */
	public Location getLocation() {
		// Each call builds a new Location, so changes made to it never reach this object; the
		// provider string is only a label.
		Location location = new Location("AmpLocation");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	@Override
	public String toString() {
		// Example: an unnamed place at 51.5, -0.1 prints "51.5,-0.1".
		return name != null ? name : latitude + "," + longitude;
	}
}
