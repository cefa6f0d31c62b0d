/*
 * Hosts SettingsFragment by handing its class name to the base activity's two-argument onCreate.
 */
package com.zenvevia.amp.lib;

import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class SettingsActivity extends AmpFragmentActivity {

	private static final String TAG = "SettingsActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, SettingsFragment.class.getName());
		Log.d(TAG, "loaded SettingsFragment");
	}

}
