/*
 * A tile overlay whose only operation is removal from the map.
 */
package com.zenvevia.amp.lib.map.gps_map.model;

/**
 * A tile overlay added through MapController.
 */
public interface MapTileLayer {
	public void remove();
}
