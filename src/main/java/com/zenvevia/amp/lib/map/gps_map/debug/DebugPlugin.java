/*
 * Overlays the camera's zoom and centre as red text on a translucent white background. mapLoaded
 * adds the text view to the map container, fills it straight away and registers a camera listener
 * that rewrites it on every camera change.
 */
package com.zenvevia.amp.lib.map.gps_map.debug;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.AmpMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapStateDelegate;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;

/**
 * Shows the camera's zoom level and centre over the map (app setting showzoomleveltext).
 */
public class DebugPlugin extends AmpMapPlugin implements MapPlugin {
	private MapController mapController;
	/**
	 * The root view given at init; mapLoaded looks up the map container inside it.
	 */
	private View view;
	/**
	 * Null until mapLoaded has found the container.
	 */
	private TextView zoomText;

	public void init(View view, MapController mapController, MapStateDelegate mapStateDelegate, Activity activity) {
		super.init(activity);
		this.view = view;
		this.mapController = mapController;
	}

	public void mapLoaded() {
		ViewGroup container = (ViewGroup) view.findViewById(R.id.map_container);
		// Without the container or an activity it stops before creating the text, so no camera
		// listener is registered either.
		if (container == null || getActivity() == null) {
			return;
		}
		zoomText = new TextView(getActivity());
		zoomText.setTextColor(Color.RED);
		zoomText.setBackgroundColor(Color.argb(160, 255, 255, 255));
		container.addView(zoomText);
		// Fills the text before any camera change has been reported.
		showCamera(mapController.getMapCenter().latitude, mapController.getMapCenter().longitude, mapController.getMapZoomLevel());
		mapController.addMapCameraChangeListener(new MapController.MapCameraChangeListener() {
			public void onCameraChange(double latitude, double longitude, float zoom) {
				showCamera(latitude, longitude, zoom);
			}
		});
	}

	private void showCamera(double latitude, double longitude, float zoom) {
		// Uses the default locale, so the decimal separator can vary; for example zoom 15.0 at
		// 52.3702157, 4.8951679 prints "zoom 15.0  52.37022,4.89517".
		zoomText.setText(String.format("zoom %.1f  %.5f,%.5f", zoom, latitude, longitude));
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onLowMemory() {
	}

	public void loadMap() {
	}

	public void pauseMap() {
	}

	public void resumeMap() {
	}

	public void onDestroyView() {
	}

	public void onDestroy() {
	}

	/**
	 * Claims no info window click.
	 */
	public boolean infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo) {
		return false;
	}
}
