/*
 * Narrows the added rows to ItemLocationTO.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are ItemLocationTOs.
 */
public class ItemLocationResponseTO extends AbstractResponseTO {
	private List<ItemLocationTO> addedOrUpdated;

	@Override
	public List<ItemLocationTO> getAddedOrUpdated() {
		// Created on first use, so an answer without AddedOrUpdated reads as empty.
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<ItemLocationTO>();
		return addedOrUpdated;
	}
}
