/*
 * Hosts a ScheduleFragment by default; the two-argument onCreate passes any fragment it is given
 * straight to the base class, so a caller can supply a different schedule fragment.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class ScheduleActivity extends AmpFragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState, new ScheduleFragment());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState, Fragment scheduleFragment) {
		 super.onCreate(savedInstanceState, scheduleFragment);
	}
	
}
