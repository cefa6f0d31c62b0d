/*
 * A drawn line whose stacking order, colour, width and visibility can change until it is removed.
 */
package com.zenvevia.amp.lib.map.gps_map.model;

/**
 * A line drawn through MapController.
 */
public interface MapLine {
	public void zIndex(int zIndex);

	public void remove();

	public void setColor(int color);

	public void setWidth(float width);

	public void setVisibility(boolean visible);
}
