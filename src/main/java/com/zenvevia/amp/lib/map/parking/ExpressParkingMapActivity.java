/*
 * Opens a screen whose only content is a new ExpressParkingMapFragment handed to the base
 * activity.
 */
package com.zenvevia.amp.lib.map.parking;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts ExpressParkingMapFragment.
 */
public class ExpressParkingMapActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ExpressParkingMapFragment());
	}
}
