package com.zenvevia.amp.lib.subscriptions;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts FilterEventsFragment inside the shared fragment activity shell.
 */
public class FilterEventsActivity extends AmpFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState, new FilterEventsFragment());
    }
}
