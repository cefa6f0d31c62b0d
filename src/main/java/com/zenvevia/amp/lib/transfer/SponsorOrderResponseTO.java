/*
 * Carries the sponsor order rows of one sync answer; the getter creates an empty list on first
 * read, so a missing field reads as no rows.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are SponsorOrderTOs.
 */
public class SponsorOrderResponseTO extends AbstractResponseTO {
	private List<SponsorOrderTO> addedOrUpdated;

	@Override
	public List<SponsorOrderTO> getAddedOrUpdated() {
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<SponsorOrderTO>();
		return addedOrUpdated;
	}
}
