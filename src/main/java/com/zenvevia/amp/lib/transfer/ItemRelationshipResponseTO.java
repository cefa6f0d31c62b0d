/*
 * Narrows the added rows to ItemRelationshipTO.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are ItemRelationshipTOs.
 */
public class ItemRelationshipResponseTO extends AbstractResponseTO {
	private List<ItemRelationshipTO> addedOrUpdated;

	@Override
	public List<ItemRelationshipTO> getAddedOrUpdated() {
		// Created on first use, so an answer without AddedOrUpdated reads as empty.
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<ItemRelationshipTO>();
		return addedOrUpdated;
	}
}
