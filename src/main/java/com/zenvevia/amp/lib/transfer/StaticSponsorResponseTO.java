/*
 * Carries the static sponsor rows of one sync answer; the getter creates an empty list on first
 * read, so it never returns null.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are StaticSponsorTOs.
 */
public class StaticSponsorResponseTO extends AbstractResponseTO {
	private List<StaticSponsorTO> addedOrUpdated;

	@Override
	public List<StaticSponsorTO> getAddedOrUpdated() {
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<StaticSponsorTO>();
		return addedOrUpdated;
	}
}
