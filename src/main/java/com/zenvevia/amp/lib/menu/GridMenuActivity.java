/*
 * Activity that shows a grid menu by passing a new GridMenuFragment to its base class's onCreate.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class GridMenuActivity extends AmpFragmentActivity {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new GridMenuFragment());
	}

}
