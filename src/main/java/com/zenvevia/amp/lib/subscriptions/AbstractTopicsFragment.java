package com.zenvevia.amp.lib.subscriptions;

import android.widget.EditText;

import com.zenvevia.amp.lib.menu.AbstractMenuFragment;

/**
 * Base of the topic lists (subscribe, event filter, news filter): a menu list whose rows handle
 * their own taps, with a search box in the action bar.
 */
public abstract class AbstractTopicsFragment extends AbstractMenuFragment {

	/** The action-bar search box; set when the options menu is built. */
	protected EditText editsearch;

	/** Rows toggle their own switch or checkbox, so a list tap does nothing more. */
	@Override
	public void handleItemClick(long id, int position) {
	}
}
