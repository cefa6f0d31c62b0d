package com.zenvevia.amp.lib.datacollection;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a single DataCollectionFragment; the form itself is built and submitted by that fragment.
 */
public class DataCollectionActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new DataCollectionFragment());
	}

	/**
	 * Leaving the form with back cancels it, which tells the screen that asked for the form.
	 */
	@Override
	public void onBackPressed() {
		setResult(DataCollectionFragment.FORM_RESULT_CANCELLED);
		super.onBackPressed();
	}
	
}
