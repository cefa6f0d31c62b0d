/*
 * Activity shell whose whole work is to hand a new StandardPoiFragment to AmpFragmentActivity's
 * onCreate, which hosts it.
 */
package com.zenvevia.amp.lib.poi;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a StandardPoiFragment: a point of interest shown as its Overview page.
 */
public class StandardPoiActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new StandardPoiFragment());
	}
}
