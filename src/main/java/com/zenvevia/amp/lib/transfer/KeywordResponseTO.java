/*
 * Carries the keyword rows of one sync answer; the getter creates an empty list on first read, so
 * it never returns null.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are KeywordTOs.
 */
public class KeywordResponseTO extends AbstractResponseTO {
	private List<KeywordTO> addedOrUpdated;

	@Override
	public List<KeywordTO> getAddedOrUpdated() {
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<KeywordTO>();
		return addedOrUpdated;
	}
}
