package com.zenvevia.amp.lib.map.gps_map;

/**
 * The advanced GPS map on devices without the Google maps library; the bound MapController
 * (KindleMapController) does the drawing.
 */
public class KindleMapFragment extends GoogleMapFragment {
}
