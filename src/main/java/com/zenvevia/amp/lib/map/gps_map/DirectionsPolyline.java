/*
 * Keeps at most one route line on the map for a Track: each draw removes the line it drew before,
 * and clearing removes that line and forgets it.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Color;

import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.MapLine;
import com.zenvevia.amp.lib.map.gps_map.track.Track;

/**
 * Draws the line of a route on the map.
 */
public class DirectionsPolyline {
	private static final int LINE_COLOR = Color.argb(200, 30, 100, 230);
	private static final float LINE_WIDTH = 8;
	private static final int LINE_Z_INDEX = 1;

	private final MapController mapController;
	private final Track track;
	private MapLine line;

	public DirectionsPolyline(MapController mapController, Track track) {
		this.mapController = mapController;
		this.track = track;
	}

	public void drawLine() {
		// Removing the old line first means calling drawLine twice leaves one line on the map, not
		// two.
		clearDirectionsLines();
		line = mapController.addLine(track.getPoints(), LINE_COLOR, LINE_WIDTH, LINE_Z_INDEX);
	}

	public void clearDirectionsLines() {
		if (line != null) {
			line.remove();
			line = null;
		}
	}
}
