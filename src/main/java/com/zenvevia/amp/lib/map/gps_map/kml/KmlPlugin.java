/*
 * Draws a KML file's placemarks. loadMap downloads the file named by the kmlurl argument and
 * pull-parses it into the shared placemarks list. mapLoaded then turns each entry into a line or a
 * marker, so loadMap must finish before mapLoaded runs.
 */
package com.zenvevia.amp.lib.map.gps_map.kml;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.map.AmpMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MapStateDelegate;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the placemarks of the map's KML file (setting kmlurl): points as markers, line strings as
 * lines. Without the setting it draws nothing.
 */
public class KmlPlugin extends AmpMapPlugin implements MapPlugin {
	private static final String TAG = "KmlPlugin";
	/**
	 * A partly transparent red, drawn 6 wide at z-index 0.
	 */
	private static final int LINE_COLOR = Color.argb(200, 200, 40, 40);

	private MapController mapController;
	private MapStateDelegate mapStateDelegate;
	/**
	 * Filled by loadMap, read by mapLoaded.
	 */
	private final List<Placemark> placemarks = new ArrayList<Placemark>();

	/**
	 * One parsed placemark; line becomes true once a LineString tag is seen inside it, and points
	 * keep the order of the file.
	 */
	private static class Placemark {
		String name;
		List<LatLngPair> points = new ArrayList<LatLngPair>();
		boolean line;
	}

	public void init(MapController mapController, Activity activity, MapStateDelegate mapStateDelegate) {
		super.init(activity);
		this.mapController = mapController;
		this.mapStateDelegate = mapStateDelegate;
	}

	/**
	 * Runs off the UI thread: fetches and reads the file.
	 */
	public void loadMap() {
		// Cleared first so a second load doesn't duplicate entries.
		placemarks.clear();
		MapSettings settings = mapStateDelegate.getMapSettings();
		String url = settings == null ? null : settings.getArguments().getString("kmlurl");
		// No settings, no URL or a blank one leaves the list empty.
		if (url == null || url.trim().length() == 0) {
			return;
		}
		// A null body also leaves the list empty.
		String kml = new HttpAmpService(url).get();
		if (kml == null) {
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(kml));
			Placemark current = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("Placemark".equals(tag)) {
						// A new Placemark tag discards any earlier one that was never closed.
						current = new Placemark();
					} else if (current != null && "name".equals(tag)) {
						current.name = parser.nextText().trim();
					} else if (current != null && "LineString".equals(tag)) {
						current.line = true;
					} else if (current != null && "coordinates".equals(tag)) {
						// KML writes longitude first, so "4.89,52.37,0 4.90,52.38,0" gives (52.37,
						// 4.89) and (52.38, 4.90); tuples with fewer than two parts are skipped,
						// and several coordinates tags in one placemark append to the same list.
						for (String tuple : parser.nextText().trim().split("\\s+")) {
							String[] parts = tuple.split(",");
							if (parts.length >= 2) {
								current.points.add(new LatLngPair(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
							}
						}
					}
				} else if (event == XmlPullParser.END_TAG && "Placemark".equals(parser.getName()) && current != null) {
					// A placemark is kept only when its closing tag is reached.
					placemarks.add(current);
					current = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "can't read " + url, e);
		}
	}

	public void mapLoaded() {
		for (Placemark placemark : placemarks) {
			if (placemark.line) {
				// Line placemarks use all their points.
				mapController.addLine(placemark.points, LINE_COLOR, 6, 0);
			} else if (!placemark.points.isEmpty()) {
				LatLngPair p = placemark.points.get(0);
				// Anchor 0.5, 1 puts the bottom centre of the icon on the point.
				MapMarker marker = mapController.addMarker(p.latitude, p.longitude, placemark.name, null, 0.5f, 1f, MapSettings.LOCATION_DRAWABLE);
				// Saved with id 0, so only the KML_FEATURE type identifies these markers.
				mapController.saveMarkerInfo(marker, 0, MarkerInfoMap.MarkerType.KML_FEATURE);
			}
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onLowMemory() {
	}

	public void pauseMap() {
	}

	public void resumeMap() {
	}

	public void onDestroyView() {
	}

	public void onDestroy() {
	}

	public boolean infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo) {
		// Claims clicks on KML markers only; null info gives false.
		return markerInfo != null && markerInfo.getMarkerType() == MarkerInfoMap.MarkerType.KML_FEATURE;
	}
}
