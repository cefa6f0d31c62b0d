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
	
}
