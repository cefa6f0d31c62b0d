/*
 * Activity that hosts a FriendFinderFragment through the base class's two-argument onCreate.
 */
package com.zenvevia.amp.lib.ff;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class FriendFinderActivity extends AmpFragmentActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState, new FriendFinderFragment() );
    }
}
