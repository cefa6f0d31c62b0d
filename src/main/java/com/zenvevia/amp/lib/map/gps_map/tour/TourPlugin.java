/*
 * Narrows the shared tour plugin to plain tours: resume does nothing, the directions list shows
 * the walking track's text steps, and the update alert just closes the activity.
 */
package com.zenvevia.amp.lib.map.gps_map.tour;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.track.Track;

/**
 * Runs plain, custom and social tours on the GPS map. The tour engine is shared with
 * ChallengesTourPlugin, which runs it with isChallenge set; here it runs without the challenge
 * parts: no objective count or completion image, and Quit just leaves the map.
 */
public class TourPlugin extends ChallengesTourPlugin {

	@Override
	public void resumeMap() {
	}

	/**
	 * A plain tour lists the steps of the leg rather than a challenge's objectives.
	 */
	@Override
	protected void populateDirectionsList(Track walkingTrack, String fromAddress, String toAddress, int mode) {
		ListView directionsList = (ListView) getView().findViewById(R.id.directions_list);
		// Each step string becomes one row of the platform's simple list layout.
		directionsList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, walkingTrack.getSteps()));
	}

	@Override
	public void showUpdateAlert(Activity ctx) {
		// No dialog is shown; finishing the activity leaves the map.
		ctx.finish();
	}
}
