/*
 * Tells the base map fragment to open TileMapActivity as its map screen.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.app.Activity;

import com.zenvevia.amp.lib.map.AmpMapFragment;

/**
 * The offline tiled map in a tab: opens TileMapActivity.
 */
public class TileMapFragment extends AmpMapFragment {
	@Override
	protected Class<? extends Activity> getMapActivityClass() {
		return TileMapActivity.class;
	}
}
