/*
 * Removes the "Id" extra from the launching intent, then runs LocationsActivity's setup unchanged.
 */
package com.zenvevia.amp.lib.search;

import android.os.Bundle;

import com.zenvevia.amp.lib.locations.LocationsActivity;

/**
 * The app-wide search screen: the locations search with no map root, so a query lists the
 * matching items of all content (LocationsActivity searches globally when its root id is 0).
 */
public class SearchActivity extends LocationsActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		// The router's "Id" is the search item itself, not a map to search in.
		getIntent().removeExtra("Id");
		// Order matters: the extra must be removed before the base onCreate runs, or the base
		// class would read the search item as its root.
		super.onCreate(icicle);
	}
}
