/*
 * Hosts a NearestLocationFragment in the base fragment activity and titles the screen with the
 * intent's "Name" extra.
 */
package com.zenvevia.amp.lib.locations;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class NearestLocationActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NearestLocationFragment frag = new NearestLocationFragment();
		super.onCreate(savedInstanceState,frag);
		setTitle(getIntent().getStringExtra("Name"));
	}
}
