/*
 * Builds a new fragment on every onCreate and hands it, together with the saved state, to the base
 * activity.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts SocialTourIntroFragment, the opening screen of a social tour.
 */
public class SocialTourIntroActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new SocialTourIntroFragment());
	}
}
