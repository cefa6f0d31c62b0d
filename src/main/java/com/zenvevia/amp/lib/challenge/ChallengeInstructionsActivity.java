/*
 * Hosts a ChallengeInstructionsFragment through AmpFragmentActivity's two-argument onCreate.
 */
package com.zenvevia.amp.lib.challenge;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Show instructions for a challenge
 *
 */
public class ChallengeInstructionsActivity extends AmpFragmentActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ChallengeInstructionsFragment f = new ChallengeInstructionsFragment();
		super.onCreate(savedInstanceState, f);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
			// Every options item, not only home, finishes the activity and is reported as handled.
			this.finish();
			return true;
	}
}
