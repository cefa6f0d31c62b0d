/*
 * Marks, by its type alone, an item that SocialTourManager.getTourStop accepted as a stop.
 */
package com.zenvevia.amp.lib.tour;

import com.zenvevia.amp.lib.item.Item;

/**
 * A stop of a social tour: a copy of the stop's item.
 */
public class SocialTourItem extends Item {

	public SocialTourItem(Item item) {
		super(item);
	}
}
