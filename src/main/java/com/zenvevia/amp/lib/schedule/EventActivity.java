/*
 * Hosts an EventFragment for one event, titles the screen from the "Name" intent extra, and
 * answers a search request with an alert instead of starting a search.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class EventActivity extends AmpFragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		EventFragment fragment = new EventFragment();
    	super.onCreate(savedInstanceState, fragment);
    	// The title is set after the base onCreate has attached the fragment.
    	setTitle(getIntent().getStringExtra("Name"));
    }

    //search is unavailable here; tell the user instead
	@Override
    public boolean onSearchRequested() {
        AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
        // Returning false tells the platform that no search was started.
        return false;
    }
}
