/*
 * Hosts a CritterCountFragment, which is created here and handed to the base activity's onCreate
 * to be shown.
 */
package com.zenvevia.amp.lib.crittercount;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class CritterCountActivity extends AmpFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		CritterCountFragment critterCountFragment = new CritterCountFragment();
		super.onCreate(savedInstanceState,critterCountFragment);
	}
	
}
