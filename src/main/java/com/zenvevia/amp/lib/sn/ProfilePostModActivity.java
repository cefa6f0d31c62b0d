/*
 * Builds a fresh fragment on each onCreate and hands it, together with the saved state, to the
 * base activity.
 */
package com.zenvevia.amp.lib.sn;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a ProfilePostModFragment.
 */
public class ProfilePostModActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ProfilePostModFragment());
	}
}
