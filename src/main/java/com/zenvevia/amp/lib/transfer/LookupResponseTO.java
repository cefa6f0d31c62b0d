/*
 * Carries the lookup rows of one sync answer; the list is created empty on first read when the
 * answer had none.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are LookupTOs.
 */
public class LookupResponseTO extends AbstractResponseTO {
	private List<LookupTO> addedOrUpdated;

	@Override
	public List<LookupTO> getAddedOrUpdated() {
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<LookupTO>();
		return addedOrUpdated;
	}
}
