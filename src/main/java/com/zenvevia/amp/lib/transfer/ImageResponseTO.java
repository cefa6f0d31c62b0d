/*
 * Narrows the added rows to ImageTO.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are ImageTOs.
 */
public class ImageResponseTO extends AbstractResponseTO {
	private List<ImageTO> addedOrUpdated;

	@Override
	public List<ImageTO> getAddedOrUpdated() {
		// Created on first use, so a missing list reads as empty.
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<ImageTO>();
		return addedOrUpdated;
	}
}
