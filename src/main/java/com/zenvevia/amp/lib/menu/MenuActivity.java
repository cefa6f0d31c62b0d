package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a MenuFragment, the plain list of a menu item's children.
 */
public class MenuActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new MenuFragment());
	}

	/**
	 * The id of the menu item this activity lists, 0 for the root.
	 */
	public int getRootId() {
		return getIntent().getIntExtra("Id", 0);
	}
}
