/*
 * Activity that only hosts a new TourLocationsFragment through AmpFragmentActivity's two-argument
 * onCreate.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class TourLocationsActivity extends AmpFragmentActivity{
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new TourLocationsFragment());
    }
}
