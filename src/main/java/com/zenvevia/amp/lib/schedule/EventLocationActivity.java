/*
 * Creates an EventLocationFragment and passes it to the base activity's onCreate, which hosts it.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class EventLocationActivity extends AmpFragmentActivity {

	@Override
	    public void onCreate(Bundle savedInstanceState) {
			
			EventLocationFragment fragment = new EventLocationFragment();
	    	super.onCreate(savedInstanceState, fragment);
	}

}
