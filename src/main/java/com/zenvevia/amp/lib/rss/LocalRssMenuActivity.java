/*
 * Hosts a LocalRssMenuFragment through the base activity and sets the screen title from the
 * launching intent's "Name" extra.
 */
package com.zenvevia.amp.lib.rss;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class LocalRssMenuActivity extends AmpFragmentActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new LocalRssMenuFragment());
		setTitle(getIntent().getStringExtra("Name"));
    }
}
