package com.zenvevia.amp.lib.home;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.menu.MenuFragment;

/**
 * Home screen of the "sublevel" navigation style: the root items (the children of item 0) as a
 * menu, each row opening its item's screen.
 */
public class HomeActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("IsTopLevel", true);
		super.onCreate(savedInstanceState, new MenuFragment());
	}

}
