/*
 * Hosts a UrlFragment titled from the launching intent's "Name" extra, as the maps branch of
 * AmpWebViewClient supplies.
 */
package com.zenvevia.amp.lib.web;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class UrlActivity extends AmpFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, new UrlFragment());
		setTitle(getIntent().getStringExtra("Name"));
	}
}
