package com.zenvevia.amp.lib.subscriptions;

import android.os.Bundle;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts FilterEventsFragment inside the shared fragment activity shell.
 */
public class FilterEventsActivity extends AmpFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        // Started without extras: the filters belong to the subscription manager item, their root.
        getIntent().putExtra("Id", LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0));
        super.onCreate(savedInstanceState, new FilterEventsFragment());
    }
}
