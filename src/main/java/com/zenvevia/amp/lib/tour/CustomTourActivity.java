/*
 * Creates a new fragment each time onCreate runs and passes it, with the saved state, to the base
 * activity.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts CustomTourFragment, the user's own tour ("My Tour").
 */
public class CustomTourActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new CustomTourFragment());
	}
}
