/*
 * Starts the base map activity with the showMySpot flag forced on in its intent.
 */
package com.zenvevia.amp.lib.map.parking;

import android.os.Bundle;

import com.zenvevia.amp.lib.map.AmpMapActivity;

/**
 * The on-site parking map: the image map with its "mark my car" spot always on.
 */
public class GpsParkingMapActivity extends AmpMapActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in the intent while the base class sets
		// up.
		getIntent().putExtra("showMySpot", true);
		super.onCreate(savedInstanceState);
	}
}
