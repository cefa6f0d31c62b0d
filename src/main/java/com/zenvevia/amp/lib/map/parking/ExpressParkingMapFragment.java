package com.zenvevia.amp.lib.map.parking;

import com.zenvevia.amp.lib.map.StaticMapFragment;

/**
 * The express parking map: the lot's map image.
 */
public class ExpressParkingMapFragment extends StaticMapFragment {
}
