/*
 * Makes a new fragment each time onCreate runs and gives it, with the saved state, to the base
 * activity.
 */
package com.zenvevia.amp.lib.sn;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a ProfileUploadPhotoFragment.
 */
public class ProfileUploadPhotoActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ProfileUploadPhotoFragment());
	}
}
