/*
 * Shows the member login by handing a new LoginFragment to the shared AmpFragmentActivity setup.
 */
package com.zenvevia.amp.lib.auth;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a LoginFragment.
 */
public class LoginActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new LoginFragment());
	}
}
