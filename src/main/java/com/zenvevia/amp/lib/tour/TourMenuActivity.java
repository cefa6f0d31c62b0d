/*
 * Activity that hosts a new TourMenuFragment, handing it and the saved state to
 * AmpFragmentActivity's onCreate.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class TourMenuActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TourMenuFragment fragment = new TourMenuFragment();
		super.onCreate(savedInstanceState, fragment);
	}
}
