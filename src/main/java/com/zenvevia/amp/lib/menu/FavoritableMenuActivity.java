package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a FavoritableMenuFragment: the menu rows with a favorites star and an All/Favorites toggle.
 */
public class FavoritableMenuActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new FavoritableMenuFragment());
	}
}
