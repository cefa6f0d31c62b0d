/*
 * Builds a directions request URL from two points and a mode, fetches it over HTTP and parses the
 * JSON answer into a Track with Gson; getMode turns a mode name into the number getDirections
 * expects.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.util.Log;

import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.google.gson.Gson;

/**
 * Asks the directions service for a route between two points. Modes: 1 walking, 2 biking,
 * 3 driving. Network work: call it off the UI thread.
 */
public class DirectionsService {
	private static final String TAG = "DirectionsService";
	public static final int WALKING = 1;
	public static final int BIKING = 2;
	public static final int DRIVING = 3;

	/**
	 * Told when the directions asked for are loaded.
	 */
	public interface DirectionsDelegate {
		public void finishedLoading();
	}

	/**
	 * The mode number of a mode name ("walking", "biking", "driving"); driving otherwise.
	 */
	public static int getMode(String modeName) {
		// Null or an unknown name such as "transit" falls through to driving, since
		// equalsIgnoreCase on a constant with a null argument gives false.
		if ("walking".equalsIgnoreCase(modeName)) {
			return WALKING;
		} else if ("biking".equalsIgnoreCase(modeName)) {
			return BIKING;
		}
		return DRIVING;
	}

	/**
	 * The route from one point to another, or null when the service gives none.
	 */
	public static Track getDirections(LatLngPair from, LatLngPair to, int mode) {
		// Any number other than WALKING or BIKING, such as 0 or 7, is sent as driving.
		String modeName = mode == WALKING ? "walking" : mode == BIKING ? "biking" : "driving";
		// For example, walking from 1.5,2.5 to 3.0,4.0 appends
		// directions?origin=1.5,2.5&destination=3.0,4.0&mode=walking to the data service base URL.
		String url = new HostProvider().getDataServiceUrl() + "directions?origin=" + from.latitude + "," + from.longitude
				+ "&destination=" + to.latitude + "," + to.longitude + "&mode=" + modeName;
		Log.d(TAG, "directions: " + url);
		return new HttpAmpService(url).getJsonForGet(Track.class, new Gson());
	}
}
