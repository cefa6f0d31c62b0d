/*
 * Holds one tour for the whole process in static fields: the stops, the per-leg Tracks, the
 * current index and the direction mode. Callers add stops, set the mode, call setupTour, wait for
 * finishedLoading, and then move the index. The getters read stops and legs relative to that index
 * and give null outside the list. restartTour replaces both lists, which lets a setupTour that is
 * already running see that its result is stale.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.util.Log;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.track.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's tour engine, shared by the tour plugins: the stops in order, the index of the current
 * stop (-1 = at the starting point, before the first leg) and the direction type. Leg i runs from
 * stop i to stop i+1.
 */
public class TourService {
	private static final String TAG = "TourService";

	private static List<AmpLocation> tourLocations = new ArrayList<AmpLocation>();
	private static int indexInTour = -1;
	/**
	 * -1 means no mode is set; otherwise it is passed to getDirections as its mode.
	 */
	private static int directionType = -1;
	private static List<Track> tourLegs = new ArrayList<Track>();

	public static void setDirectionType(int type) {
		directionType = type;
	}

	/**
	 * Clears the stops and goes back to the start.
	 */
	public static void restartTour() {
		// New lists are made instead of calling clear(), because a running setupTour still holds
		// the old stops list and its identity check then sees the change.
		tourLocations = new ArrayList<AmpLocation>();
		tourLegs = new ArrayList<Track>();
		indexInTour = -1;
	}

	public static void addTourLocation(AmpLocation location) {
		tourLocations.add(location);
	}

	public static List<AmpLocation> getTourLocations() {
		return tourLocations;
	}

	/**
	 * Fetches the leg directions (stop i to stop i+1) in the background with the direction type,
	 * then tells the delegate on the UI thread. With no direction type (-1) the legs have no
	 * Track; the delegate is told all the same, since callers wait for it before starting.
	 */
	public static void setupTour(final DirectionsService.DirectionsDelegate delegate, final Activity activity) {
		// The stops and the mode are read once, on the calling thread, so later changes do not
		// alter the legs this run fetches.
		final List<AmpLocation> stops = tourLocations;
		final int type = directionType;
		new Thread(new Runnable() {
			public void run() {
				List<Track> legs = new ArrayList<Track>();
				// n stops give n-1 legs, so 3 stops fetch stop0→stop1 and stop1→stop2; a leg the
				// service cannot route is stored as null.
				for (int i = 0; type != -1 && i + 1 < stops.size(); i++) {
					AmpLocation a = stops.get(i);
					AmpLocation b = stops.get(i + 1);
					legs.add(DirectionsService.getDirections(new LatLngPair(a.getLatitude(), a.getLongitude()),
							new LatLngPair(b.getLatitude(), b.getLongitude()), type));
				}
				Log.d(TAG, "have directions for legs:" + legs.size());
				// The legs are stored only if restartTour has not swapped the stops list in the
				// meantime.
				if (stops == tourLocations) {
					tourLegs = legs;
				}
				Runnable done = new Runnable() {
					public void run() {
						delegate.finishedLoading();
					}
				};
				// Without an activity, the delegate is called on this background thread.
				if (activity != null) {
					activity.runOnUiThread(done);
				} else {
					done.run();
				}
			}
		}).start();
	}

	/**
	 * The Track for the leg from the current stop to the next, or null when it has none.
	 */
	public static Track getCurrentDirections() {
		// Example: at -1 (the start) there is no leg, so this gives null; at 0 it gives the first
		// leg's Track.
		return indexInTour >= 0 && indexInTour < tourLegs.size() ? tourLegs.get(indexInTour) : null;
	}

	public static AmpLocation getTourStart() {
		return tourLocations.isEmpty() ? null : tourLocations.get(0);
	}

	public static AmpLocation getCurrentTourLocation() {
		return getLocation(indexInTour);
	}

	public static AmpLocation getNextTourLocation() {
		return getLocation(indexInTour + 1);
	}

	public static AmpLocation getPreviousTourLocation() {
		return getLocation(indexInTour - 1);
	}

	private static AmpLocation getLocation(int index) {
		if (index >= 0 && index < tourLocations.size()) {
			return tourLocations.get(index);
		}
		return null;
	}

	/**
	 * True when the current leg ends at the last stop, so there is no leg after it.
	 */
	public static boolean isLastLocation() {
		// Example with 3 stops: index 0 gives 2 < 3, so false; index 1 gives 3 >= 3, so true. With
		// one stop, even -1 gives true.
		return indexInTour + 2 >= tourLocations.size();
	}

	public static int getIndexInTour() {
		return indexInTour;
	}

	public static void setIndexInTour(int index) {
		indexInTour = index;
	}

	public static void incrementIndexInTour() {
		indexInTour++;
	}

	public static void decrementIndexInTour() {
		indexInTour--;
	}
}
