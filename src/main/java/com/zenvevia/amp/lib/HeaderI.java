/*
 * Lets a screen expose the header item among its menu items and add or remove it. The list
 * fragments in this document implement it.
 */
package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.item.Item;

/**
 * A screen whose first menu item of type header is shown as its header.
 */
public interface HeaderI {
	public void setupHeaderI();

	public Item getHeaderItem();

	public void addHeaderItem(Item itemHeader);

	public void removeHeaderItem(Item itemHeader);
}
