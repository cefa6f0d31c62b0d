/*
 * Keeps whichever activity was passed last to init or onAttach; getActivity returns null until one
 * of them is called.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;

/**
 * Base of the map plugins: keeps the hosting activity, given by init or onAttach.
 */
public abstract class AmpMapPlugin {
	private Activity activity;

	public void init(Activity activity) {
		this.activity = activity;
	}

	public void onAttach(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
}
