/*
 * Carries the location rows of one sync answer; a missing list is replaced by an empty one on
 * first read, so callers never iterate over null.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are LocationTOs.
 */
public class LocationResponseTO extends AbstractResponseTO {
	private List<LocationTO> addedOrUpdated;

	@Override
	public List<LocationTO> getAddedOrUpdated() {
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<LocationTO>();
		return addedOrUpdated;
	}
}
