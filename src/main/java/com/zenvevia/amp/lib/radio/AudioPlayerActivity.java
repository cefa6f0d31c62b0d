/*
 * Activity shell whose whole work is to hand a new AudioPlayerFragment to AmpFragmentActivity's
 * onCreate, which hosts it.
 */
package com.zenvevia.amp.lib.radio;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts an AudioPlayerFragment, which streams the station of the .pls playlist in "Content".
 */
public class AudioPlayerActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new AudioPlayerFragment());
	}
}
