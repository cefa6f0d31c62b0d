/*
 * Makes a fresh fragment on each onCreate and passes it, with the saved state, to the base
 * activity.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts SocialTourStopFragment, one stop of a social tour (extras Id, TourId, Description, Name).
 */
public class SocialTourStopActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new SocialTourStopFragment());
	}
}
