/*
 * Callbacks that a drawer uses on its host: one to close the drawer, and one that receives the
 * item the user picked.
 */
package com.zenvevia.amp.lib.slider;

import com.zenvevia.amp.lib.item.Item;

/**
 * The host of the slider drawer: closes it and opens what was picked in it.
 */
public interface DrawerHandledListener {
	public void closeDrawer();

	public void handleItemSelected(Item item);
}
