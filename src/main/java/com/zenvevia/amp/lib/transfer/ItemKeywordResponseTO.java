/*
 * Narrows the added rows to ItemKeywordTO.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are ItemKeywordTOs.
 */
public class ItemKeywordResponseTO extends AbstractResponseTO {
	private List<ItemKeywordTO> addedOrUpdated;

	@Override
	public List<ItemKeywordTO> getAddedOrUpdated() {
		// Created on first use, so a missing list reads as an empty one.
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<ItemKeywordTO>();
		return addedOrUpdated;
	}
}
