/*
 * Starts the screen by passing a new CategoriesFragment, together with the saved state, to the
 * base activity's two-argument onCreate.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a CategoriesFragment.
 */
public class CategoriesActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new CategoriesFragment());
	}
}
