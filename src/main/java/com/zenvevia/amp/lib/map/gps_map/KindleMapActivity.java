/*
 * Builds the map screen by passing a new KindleMapFragment, a GoogleMapFragment subclass, to
 * AmpFragmentActivity's two-argument onCreate each time it is created.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts KindleMapFragment, the advanced GPS map without the Google maps library.
 */
public class KindleMapActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new KindleMapFragment());
	}
}
