package com.zenvevia.amp.lib.map.gps_map.tour;

import android.app.Activity;

/**
 * Runs plain, custom and social tours on the GPS map. The tour engine is shared with
 * ChallengesTourPlugin, which runs it with isChallenge set; here it runs without the challenge
 * parts: no objective count or completion image, and Quit just leaves the map.
 */
public class TourPlugin extends ChallengesTourPlugin {

	@Override
	public void resumeMap() {
	}

	@Override
	public void showUpdateAlert(Activity ctx) {
		ctx.finish();
	}
}
