/*
 * Hosts a ToggleMenuFragment as this activity's content through the base activity's onCreate.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class ToggleMenuActivity extends AmpFragmentActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, new ToggleMenuFragment());
    }
}
