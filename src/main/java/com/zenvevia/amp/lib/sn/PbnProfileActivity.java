/*
 * Shows the PBN profile fragment under a title taken from the "Name" extra and passes every
 * activity result to the active Facebook session.
 */
package com.zenvevia.amp.lib.sn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;

public class PbnProfileActivity extends AbstractProfileActivity {
	
	private static final String TAG = "PBNPROFILEACTIVITY";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Calls the two-argument onCreate directly, so AbstractProfileActivity's onCreate, with
		// its own fragment and setContentView, does not run.
		super.onCreate(savedInstanceState, new PbnProfileFragment());
		
		String activityName = getIntent().getStringExtra("Name");
		setTitle(activityName);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "on activity result pbn profile activity");
        // The session gets the result even when the request did not come from Facebook.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
