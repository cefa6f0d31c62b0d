/*
 * Starts the activity with a new StaggeredTileFragment handed to the base class's onCreate.
 */
package com.zenvevia.amp.lib.menu.tile;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class StaggeredTileActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,new StaggeredTileFragment());
		
	}

}
