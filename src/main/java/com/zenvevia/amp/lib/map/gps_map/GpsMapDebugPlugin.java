/*
 * Keeps the last location-update request flag and the last fix, and renders both into one TextView
 * laid over the map container. The setters may run before the dashboard exists; the stored values
 * appear once displayDashboard creates it.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;

/**
 * The GPS dashboard of the advanced map: whether updates are requested and the last fix with its
 * accuracy and provider.
 */
public class GpsMapDebugPlugin {
	private TextView dashboard;
	private Activity activity;
	private View parent;
	private boolean requested;
	private Location lastFix;

	public void init(MapStateDelegate mapStateDelegate, Activity activity, View parent) {
		this.activity = activity;
		this.parent = parent;
	}

	public void displayDashboard() {
		ViewGroup container = (ViewGroup) parent.findViewById(R.id.map_container);
		// The dashboard is created only once; if parent has no map_container, no view is added and
		// show does nothing.
		if (container != null && dashboard == null) {
			dashboard = new TextView(activity);
			dashboard.setTextColor(Color.BLUE);
			dashboard.setBackgroundColor(Color.argb(160, 255, 255, 255));
			container.addView(dashboard);
		}
		show();
	}

	public void setRequestedLocationUpdates(boolean requested) {
		this.requested = requested;
		show();
	}

	public void updateGpsInfoDisplay(Location location) {
		this.lastFix = location;
		show();
	}

	private void show() {
		if (dashboard != null) {
			// Example: latitude 52.5, longitude 13.4, accuracy 12.3 from provider "gps" with
			// updates on reads "GPS on: 52.500000,13.400000 ±12m (gps)".
			String fix = lastFix == null ? "no fix" : String.format("%.6f,%.6f ±%.0fm (%s)", lastFix.getLatitude(), lastFix.getLongitude(), lastFix.getAccuracy(), lastFix.getProvider());
			dashboard.setText("GPS " + (requested ? "on" : "off") + ": " + fix);
		}
	}
}
