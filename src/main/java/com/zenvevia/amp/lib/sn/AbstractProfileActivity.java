/*
 * Hosts a profile fragment in an activity and titles the window from the "Name" intent extra. When
 * search is requested it shows an alert instead of starting a search.
 */
package com.zenvevia.amp.lib.sn;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public abstract class AbstractProfileActivity extends AmpFragmentActivity {
	
	AbstractProfileFragment fragment;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Fragment fragment = new AbstractProfileFragment();
		super.onCreate(savedInstanceState, fragment);
		
		String activityName = getIntent().getStringExtra("Name");
		setTitle(activityName);
		
		setContentView(R.layout.profile_pbn);
	}
	
	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		// Returning false tells the framework that no search was started.
		return false;
	}

}
