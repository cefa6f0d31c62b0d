/*
 * Builds the map screen by passing a new GoogleMapFragment to AmpFragmentActivity's two-argument
 * onCreate each time it is created.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts GoogleMapFragment, the advanced GPS map.
 */
public class GoogleMapActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new GoogleMapFragment());
	}
}
