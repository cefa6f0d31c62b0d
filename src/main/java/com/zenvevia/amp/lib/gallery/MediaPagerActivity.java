package com.zenvevia.amp.lib.gallery;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts MediaPagerFragment by class name; the two keys below name the item list and the start
 * position handed to the pager.
 */
public class MediaPagerActivity extends AmpFragmentActivity {

	public static final String ITEMS_EXTRA = "ItemsExtra";
	public static final String POSITION_EXTRA = "StartPosition";
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, MediaPagerFragment.class.getName());
	}
	
	
}
