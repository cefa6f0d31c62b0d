package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;

import com.zenvevia.amp.lib.map.AmpLocation;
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
	private static int directionType = -1;

	public static void setDirectionType(int type) {
		directionType = type;
	}

	/**
	 * Clears the stops and goes back to the start.
	 */
	public static void restartTour() {
		tourLocations = new ArrayList<AmpLocation>();
		indexInTour = -1;
	}

	public static void addTourLocation(AmpLocation location) {
		tourLocations.add(location);
	}

	public static List<AmpLocation> getTourLocations() {
		return tourLocations;
	}

	/**
	 * Tells the delegate on the UI thread that the legs are ready. No routing service is at hand
	 * here, so the legs have no Track; the delegate is told all the same, since callers wait for it
	 * before starting.
	 */
	public static void setupTour(final DirectionsService.DirectionsDelegate delegate, Activity activity) {
		Runnable done = new Runnable() {
			public void run() {
				delegate.finishedLoading();
			}
		};
		if (activity != null) {
			activity.runOnUiThread(done);
		} else {
			done.run();
		}
	}

	/**
	 * The Track for the leg from the current stop to the next; null, as no routing service gives
	 * one.
	 */
	public static Track getCurrentDirections() {
		return null;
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
