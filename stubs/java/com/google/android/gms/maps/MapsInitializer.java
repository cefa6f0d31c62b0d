// Stand-in for Google Play services maps: nothing to set up for the stand-in map.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	/**
	 * Always returns 0, the success code, whatever the device state.
	 */
	public static int initialize(Context context) {
		return 0;
	}
}
