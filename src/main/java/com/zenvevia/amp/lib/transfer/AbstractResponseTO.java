/*
 * Holds the deleted ids of one answer and leaves the typed list of added rows to each subclass.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * A "since revision" answer of the content server: {"AddedOrUpdated":[rows],"Deleted":[ids]}.
 */
public abstract class AbstractResponseTO {
	private List<Integer> deleted;

	public abstract List<? extends ObjectTO> getAddedOrUpdated();

	public List<Integer> getDeleted() {
		// Created on first use, so a missing Deleted field still reads as an empty list.
		if (deleted == null)
			deleted = new ArrayList<Integer>();
		return deleted;
	}
}
