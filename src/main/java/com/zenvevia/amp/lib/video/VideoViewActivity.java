/*
 * Passes a new VideoViewFragment to the base class's two-argument onCreate instead of building its
 * own layout.
 */
package com.zenvevia.amp.lib.video;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a VideoViewFragment, which plays the "VideoUrl" extra (audio or video).
 */
public class VideoViewActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new VideoViewFragment());
	}
}
