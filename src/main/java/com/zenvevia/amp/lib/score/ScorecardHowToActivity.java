/*
 * Starts the screen by passing a new ScorecardHowToFragment, together with the saved state, to the
 * base activity's two-argument onCreate.
 */
package com.zenvevia.amp.lib.score;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts ScorecardHowToFragment, the screen of a ScoreCard item.
 */
public class ScorecardHowToActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ScorecardHowToFragment());
	}
}
