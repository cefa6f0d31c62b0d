// Stand-in for Google Play services maps: the view that holds a map. It draws nothing; its GoogleMap keeps
// what the code puts on it, and its size (480x800 until laid out) drives the projection.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map;
	private boolean resumed;

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
		map = new GoogleMap(this, options);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {}
	public void onResume() {
		if (!resumed) {
			resumed = true;
			map.setMyLocationActive(true);
		}
	}

	public void onPause() {
		if (resumed) {
			resumed = false;
			map.setMyLocationActive(false);
		}
	}

	public void onDestroy() { resumed = false; }
	public void onLowMemory() {}
	public void onSaveInstanceState(Bundle outState) {}

	public boolean isResumed() {
		return resumed;
	}

	int mapWidth() {
		return getWidth() > 0 ? getWidth() : 480;
	}

	int mapHeight() {
		return getHeight() > 0 ? getHeight() : 800;
	}
}
