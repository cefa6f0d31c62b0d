/*
 * Tells the base map fragment to open GpsParkingMapActivity as its map screen.
 */
package com.zenvevia.amp.lib.map.parking;

import android.app.Activity;

import com.zenvevia.amp.lib.map.AmpMapFragment;

/**
 * The on-site parking map in a tab: opens GpsParkingMapActivity.
 */
public class GpsParkingMapFragment extends AmpMapFragment {
	@Override
	protected Class<? extends Activity> getMapActivityClass() {
		return GpsParkingMapActivity.class;
	}
}
