/*
 * Holds a route's duration, length, line points and step texts. The getters build fresh lists on
 * each call, and a missing points or steps array yields an empty list.
 */
package com.zenvevia.amp.lib.map.gps_map.track;

import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;

import java.util.ArrayList;
import java.util.List;

/**
 * A route as the directions server gives it: its duration (seconds), length (metres), the points
 * of its line and its text steps.
 */
public class Track {
	private int duration;
	private int distance;
	/**
	 * Each entry is a latitude and longitude pair, in that order, as getPoints reads them.
	 */
	private double[][] points;
	private String[] steps;

	public int getDuration() {
		return duration;
	}

	public int getDistance() {
		return distance;
	}

	public List<LatLngPair> getPoints() {
		List<LatLngPair> line = new ArrayList<LatLngPair>();
		if (points != null) {
			for (double[] point : points) {
				line.add(new LatLngPair(point[0], point[1]));
			}
		}
		return line;
	}

	public List<String> getSteps() {
		List<String> list = new ArrayList<String>();
		if (steps != null) {
			for (String step : steps) {
				list.add(step);
			}
		}
		return list;
	}

	/**
	 * The duration as text, e.g. "1 hour 5 mins" or "12 mins"; empty when unknown.
	 */
	public String getDurationString() {
		// A zero or negative duration counts as unknown.
		if (duration <= 0) {
			return "";
		}
		// Partial minutes round up: 3900 seconds gives 65 minutes, then 1 hour and 5 minutes, so
		// "1 hour 5 mins"; 30 seconds gives "1 min".
		int minutes = (duration + 59) / 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		String text = "";
		if (hours > 0) {
			text = hours + (hours == 1 ? " hour" : " hours");
		}
		// Minutes are left out only for whole hours, so 3600 seconds reads "1 hour".
		if (minutes > 0 || hours == 0) {
			text += (text.length() > 0 ? " " : "") + minutes + (minutes == 1 ? " min" : " mins");
		}
		return text;
	}
}
