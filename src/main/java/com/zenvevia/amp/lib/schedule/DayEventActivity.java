/*
 * Creates a DayEventFragment and passes it to the base activity's onCreate, which hosts it.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class DayEventActivity extends AmpFragmentActivity {

	@Override
	    public void onCreate(Bundle savedInstanceState) {
			
			DayEventFragment fragment = new DayEventFragment();
	    	super.onCreate(savedInstanceState, fragment);
	}

}
