/*
 * Runs off the UI thread to filter the map's locations, or all locations when there is no map id,
 * by straight-line distance from one fix, and to pick and size the pin image. Back on the UI
 * thread it wraps the results in a new LocationMarkers drawn with that pin and passes it to the
 * delegate, which also supplies the radius and the pin width.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the map's locations within the near-me radius (metres) of a fix and hands them back as
 * markers.
 */
public class NearMeTask extends AsyncTask<Location, Void, List<AmpLocation>> {
	private static final String TAG = "NearMeTask";

	public interface NearMeDelegate {
		public int getNearMeRadius();

		public void finishedNearMeUpdate(LocationMarkers nearLocationMarkers);

		public int getMapPinWidth();
	}

	private final NearMeDelegate delegate;
	private final MapController mapController;
	private final int mapId;
	private final String mapPinPath;
	private Bitmap pin;

	public NearMeTask(NearMeDelegate delegate, MapController mapController, int mapId, String mapPinPath) {
		this.delegate = delegate;
		this.mapController = mapController;
		this.mapId = mapId;
		this.mapPinPath = mapPinPath;
	}

	@Override
	protected List<AmpLocation> doInBackground(Location... params) {
		Location here = params[0];
		int radius = delegate.getNearMeRadius();
		// A radius of zero or less falls back to the near_me_radius integer resource.
		if (radius <= 0) {
			radius = LibraryApplication.context.getResources().getInteger(R.integer.near_me_radius);
		}
		List<AmpLocation> all = mapId > 0 ? LocationInfoManager.getLocationsForMap(mapId) : LocationInfoManager.getAllLocations(null);
		List<AmpLocation> near = new ArrayList<AmpLocation>();
		for (AmpLocation location : all) {
			// distanceTo gives metres: with radius 500, a location 480 m away is kept and marked
			// with its distance, and one 520 m away is dropped. Only the first Location passed to
			// execute is used.
			float distance = here.distanceTo(location.getLocation());
			if (distance <= radius) {
				location.setDistance(distance);
				near.add(location);
			}
		}
		Log.d(TAG, near.size() + " of " + all.size() + " locations within " + radius + " m");

		BitmapDrawable marker = null;
		if (mapPinPath != null && mapPinPath.trim().length() > 0) {
			// The file name is the last path segment, so "pins/red/pin.png" gives "pin.png",
			// passed together with the full path.
			String[] pieces = mapPinPath.split("/");
			Bitmap image = ImageFinder.getBitmap(LibraryApplication.context, pieces[pieces.length - 1], mapPinPath);
			if (image != null) {
				marker = (BitmapDrawable) ImageFinder.resizeDrawableToMaxDimension(new BitmapDrawable(LibraryApplication.context.getResources(), image), delegate.getMapPinWidth());
			}
		}
		if (marker == null) {
			// With no usable custom pin image, the map's custom marker is used, with
			// LOCATION_DRAWABLE passed along and sized to the pin width.
			marker = (BitmapDrawable) LocationInfoManager.getCustomMapMarker(mapId,
					LibraryApplication.context.getResources().getDrawable(MapSettings.LOCATION_DRAWABLE), delegate.getMapPinWidth());
		}
		// pin is written here and read in onPostExecute; AsyncTask makes work done in the
		// background visible to the UI-thread callback.
		pin = marker.getBitmap();
		return near;
	}

	@Override
	protected void onPostExecute(List<AmpLocation> near) {
		LocationMarkers markers = new LocationMarkers(mapController, pin);
		markers.addMarkers(near);
		delegate.finishedNearMeUpdate(markers);
	}
}
