/*
 * Creates a MultipleDaysFragment and passes it to the base activity's onCreate. It then sets the
 * screen title from the intent's "Name" extra.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class MultipleDaysActivity extends AmpFragmentActivity {

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	            MultipleDaysFragment fragment = new MultipleDaysFragment();
	            super.onCreate(savedInstanceState, fragment);
	            setTitle(getIntent().getStringExtra("Name"));
	    }

}
