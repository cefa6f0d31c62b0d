/*
 * Narrows the added rows to ItemExtraPropertyTO.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are ItemExtraPropertyTOs.
 */
public class ItemExtraPropertyResponseTO extends AbstractResponseTO {
	private List<ItemExtraPropertyTO> addedOrUpdated;

	@Override
	public List<ItemExtraPropertyTO> getAddedOrUpdated() {
		// Created on first use, so an answer without AddedOrUpdated reads as an empty list.
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<ItemExtraPropertyTO>();
		return addedOrUpdated;
	}
}
