/*
 * Hosts a LocalRssFragment as the screen content by passing a new instance to the base activity's
 * onCreate.
 */
package com.zenvevia.amp.lib.rss;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class LocalRssActivity extends AmpFragmentActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new LocalRssFragment());
    }
}
