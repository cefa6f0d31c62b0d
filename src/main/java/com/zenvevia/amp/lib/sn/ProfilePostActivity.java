/*
 * Creates a new fragment on every onCreate and passes it, with the saved state, to the base
 * activity.
 */
package com.zenvevia.amp.lib.sn;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a ProfilePostFragment.
 */
public class ProfilePostActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ProfilePostFragment());
	}
}
