/*
 * Activity shell whose whole work is to hand a new CalendarFragment to AmpFragmentActivity's
 * onCreate, which hosts it.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a CalendarFragment.
 */
public class CalendarActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new CalendarFragment());
	}
}
