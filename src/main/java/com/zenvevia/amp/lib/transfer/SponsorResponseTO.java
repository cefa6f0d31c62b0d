/*
 * Carries the sponsor rows of one sync answer; when the answer had none, the getter hands back a
 * new empty list.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are SponsorTOs.
 */
public class SponsorResponseTO extends AbstractResponseTO {
	private List<SponsorTO> addedOrUpdated;

	@Override
	public List<SponsorTO> getAddedOrUpdated() {
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<SponsorTO>();
		return addedOrUpdated;
	}
}
