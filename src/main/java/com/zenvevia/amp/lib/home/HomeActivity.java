/*
 * Builds the home screen by marking its intent as top level and pointing it at the app root before
 * the base activity attaches a MenuFragment.
 */
package com.zenvevia.amp.lib.home;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuFragment;

import java.util.List;

/**
 * Home screen of the "sublevel" navigation style: the root items (the children of the app root, the
 * child of item 0) as a menu, each row opening its item's screen.
 */
public class HomeActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extras are written before super.onCreate so they are already on the intent when the
		// base activity and fragment are set up.
		getIntent().putExtra("IsTopLevel", true);
		// The last child of item 0 is the app root, as in ItemManager.getRootItems.
		List<Item> top = ItemManager.getMenuItems(0);
		if (!top.isEmpty()) {
			getIntent().putExtra("Id", top.get(top.size() - 1).getId());
			getIntent().putExtra("Name", top.get(top.size() - 1).getName());
		}
		super.onCreate(savedInstanceState, new MenuFragment());
	}

}
