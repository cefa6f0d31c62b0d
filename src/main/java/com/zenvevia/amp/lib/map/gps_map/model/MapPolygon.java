/*
 * A drawn polygon that can be hidden, shown again or removed.
 */
package com.zenvevia.amp.lib.map.gps_map.model;

/**
 * A polygon drawn through MapController.
 */
public interface MapPolygon {
	public void setVisible(boolean visible);

	public void remove();
}
