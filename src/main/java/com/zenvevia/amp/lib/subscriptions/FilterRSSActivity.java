/*
 * Opens the RSS filter screen in the shared fragment activity, rooted at the subscription manager
 * item, with slide animations applied on each resume.
 */
package com.zenvevia.amp.lib.subscriptions;

import android.os.Bundle;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class FilterRSSActivity extends AmpFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Started without extras: the filters belong to the subscription manager item, their root.
        getIntent().putExtra("Id", LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0));
        super.onCreate(savedInstanceState, new FilterRSSFragment());
    }

    @Override
    protected void onResume() {
        // Set on every resume, so returning to this screen also uses the slide animations.
        overridePendingTransition(R.anim.slide_on_up,R.anim.slide_off_down);
        super.onResume();
    }
}
