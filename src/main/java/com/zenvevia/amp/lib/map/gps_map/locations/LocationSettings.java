package com.zenvevia.amp.lib.map.gps_map.locations;

/**
 * Defaults for location pins on the maps.
 */
public class LocationSettings {
	/** The largest side of a map pin, in dp, when the map sets no mappinmaxdimension. */
	public static final Integer MAP_PIN_DEFAULT_WIDTH = 30;
}
