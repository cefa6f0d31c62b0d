/*
 * Holds an Android Context, which the private init method stores in the context field.
 */
package com.zenvevia.amp.lib.beacon;

import android.content.Context;

public class AmpBeaconManager {
	/**
	 * Context
	 */
	Context context;
	
	
	/**
	 * Init the AmpBeaconManager
	 */
	private void init(Context _context) {
		this.context = _context;
	}
}
