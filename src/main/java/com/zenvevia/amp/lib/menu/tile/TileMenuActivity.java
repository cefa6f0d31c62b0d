/*
 * Hosts a tile menu by passing a new TileMenuFragment to the base activity's onCreate.
 */
package com.zenvevia.amp.lib.menu.tile;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class TileMenuActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new TileMenuFragment());
	}
}
