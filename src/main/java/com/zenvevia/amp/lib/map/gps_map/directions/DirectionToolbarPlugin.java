/*
 * Gives directions from the last known fix to the destination in the arguments. mapLoaded picks
 * the travel mode, marks the destination and fetches the route on a background task. showTrack
 * then draws the line, fits the camera to both ends and shows the duration and the step list. The
 * toolbar button toggles the list, and onDestroy clears the line.
 */
package com.zenvevia.amp.lib.map.gps_map.directions;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.gps_map.DirectionsPolyline;
import com.zenvevia.amp.lib.map.gps_map.DirectionsService;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.toolbar.ToolbarPlugin;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.google.inject.Inject;

/**
 * Directions from the current fix to the map's travel destination ("lat,lng" in
 * traveldestinationvalue) in the travel mode (walking, biking or driving; else the saved choice):
 * the route line, its duration and its text steps, which a toolbar button shows or hides.
 */
public class DirectionToolbarPlugin extends ToolbarPlugin {
	private static final String TAG = "DirectionToolbarPlugin";
	public static final int DIRECTIONS_ITEM = Menu.FIRST + 21;

	/**
	 * Supplies the last known fix that the route starts from.
	 */
	@Inject private AmpLocationManager locationManager;
	private DirectionsPolyline directionsPolyline;
	/**
	 * Null until the background request returns, and null again if it returns no route.
	 */
	private Track track;
	/**
	 * Set in mapLoaded before the request starts; showTrack reads it for the mode word.
	 */
	private int mode;

	@Override
	public void mapLoaded() {
		super.mapLoaded();
		String modeName = getArguments().getString("travelmode");
		if (modeName == null) {
			// The travelmode argument wins; otherwise the saved SelectedDirectionType is used,
			// defaulting to "driving".
			modeName = LibraryApplication.context.getSharedPreferences("DirectionsPrefs", Context.MODE_PRIVATE).getString("SelectedDirectionType", "driving");
		}
		mode = DirectionsService.getMode(modeName);

		// Expects "lat,lng", for example "48.8584, 2.2945" gives 48.8584 and 2.2945; a missing
		// value, a missing comma or a non-number throws here.
		String[] destination = getArguments().getString("traveldestinationvalue").split(",");
		final LatLngPair to = new LatLngPair(Double.parseDouble(destination[0].trim()), Double.parseDouble(destination[1].trim()));
		// The destination marker is added before the fix check, so it appears even when no route
		// can be fetched.
		getLocationDelegate().addMarker(getArguments().getString("traveldestinationname"), to, MarkerInfoMap.MarkerType.WAYPOINT);

		Location here = locationManager.getLastLocation();
		// With no fix the request is never made and only the notice is shown.
		if (here == null) {
			Log.d(TAG, "no fix for directions");
			setInfoText(LibraryApplication.context.getString(R.string.location_unknown));
			return;
		}
		final LatLngPair from = new LatLngPair(here.getLatitude(), here.getLongitude());
		new AsyncTask<Void, Void, Track>() {
			@Override
			protected Track doInBackground(Void... params) {
				// Runs off the UI thread; a null result is handled in showTrack, which
				// onPostExecute calls on the UI thread.
				return DirectionsService.getDirections(from, to, mode);
			}

			@Override
			protected void onPostExecute(Track result) {
				showTrack(result, from, to);
			}
		}.execute();
	}

	private void showTrack(Track result, LatLngPair from, LatLngPair to) {
		// Stored even when null, so getTrack always returns the latest outcome.
		track = result;
		if (track == null) {
			setInfoText(LibraryApplication.context.getString(R.string.directions_unavailable));
			return;
		}
		directionsPolyline = new DirectionsPolyline(getMapController(), track);
		directionsPolyline.drawLine();
		// Frames the start and the destination with 50 pixels of padding.
		getMapController().moveCamera(from, to, 50);

		// WALKING gives "walk", BIKING gives "bike ride", any other mode gives "drive".
		String modeType = mode == DirectionsService.WALKING ? "walk" : mode == DirectionsService.BIKING ? "bike ride" : "drive";
		setInfoText(String.format(LibraryApplication.context.getString(R.string.directions_duration_string), track.getDurationString(), modeType));

		ListView list = (ListView) getView().findViewById(R.id.directions_list);
		// Skips the steps if the layout has no list or the activity has gone.
		if (list != null && getActivity() != null) {
			list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, track.getSteps()));
		}
	}

	private void setInfoText(String text) {
		// Missing in some layouts, in which case the text is dropped.
		TextView info = (TextView) getView().findViewById(R.id.tour_info_text);
		if (info != null) {
			info.setText(text);
			info.setVisibility(View.VISIBLE);
		}
	}

	public Track getTrack() {
		return track;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removing first keeps repeated menu creation from adding the button twice.
		menu.removeItem(DIRECTIONS_ITEM);
		menu.add(Menu.NONE, DIRECTIONS_ITEM, Menu.NONE, "Directions").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == DIRECTIONS_ITEM) {
			View list = getView().findViewById(R.id.directions_list);
			if (list != null) {
				// Each press flips the step list between visible and gone.
				list.setVisibility(list.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// The line exists only after a route was drawn.
		if (directionsPolyline != null) {
			directionsPolyline.clearDirectionsLines();
		}
	}
}
