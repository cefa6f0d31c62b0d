/*
 * Opens the scorecard screen: it sets the title, then passes a new ScorecardFragment to the base
 * activity's onCreate.
 */
package com.zenvevia.amp.lib.score;

import android.os.Bundle;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class ScorecardActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setTitle(getString(R.string.score_now));
		super.onCreate(savedInstanceState, new ScorecardFragment());
	}
	
}
