/*
 * Hosts a TourFragment as this activity's content through the base class's two-argument onCreate.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class TourActivity extends AmpFragmentActivity
{
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, new TourFragment()); 

    }
	
}
