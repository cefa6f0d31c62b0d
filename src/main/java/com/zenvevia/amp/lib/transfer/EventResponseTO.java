/*
 * Narrows the added rows to EventTO.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are EventTOs.
 */
public class EventResponseTO extends AbstractResponseTO {
	private List<EventTO> addedOrUpdated;

	@Override
	public List<EventTO> getAddedOrUpdated() {
		// Created on first use, so a missing list reads as empty.
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<EventTO>();
		return addedOrUpdated;
	}
}
