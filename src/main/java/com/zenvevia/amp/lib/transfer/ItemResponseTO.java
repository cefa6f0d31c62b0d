/*
 * Narrows the added rows to ItemTO.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are ItemTOs.
 */
public class ItemResponseTO extends AbstractResponseTO {
	private List<ItemTO> addedOrUpdated;

	@Override
	public List<ItemTO> getAddedOrUpdated() {
		// Created on first use, so a missing list reads as empty.
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<ItemTO>();
		return addedOrUpdated;
	}
}
