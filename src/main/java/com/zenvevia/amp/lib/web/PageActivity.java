/*
 * Hosts a PageFragment through the AmpFragmentActivity onCreate overload and takes its title from
 * the "Name" extra. Search requests show an unavailable alert and return false, so no search
 * starts.
 */
package com.zenvevia.amp.lib.web;

import android.os.Bundle;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * An activity wrapping a web page.
 *
 */
public class PageActivity extends AmpFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState, new PageFragment());
		setTitle(getIntent().getStringExtra("Name"));
	}
	
	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		return false;
	}
}
