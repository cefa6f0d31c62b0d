/*
 * Writes its columns itself instead of extending the base values, so its revision goes into
 * [RevisionNumber] and no [Revision] column is written.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One ItemLocation row: an item placed at a location item. Its revision comes as "RevisionNumber".
 */
public class ItemLocationTO extends AbstractObjectTO {

	private int itemId;
	private int locationId;
	private int revisionNumber;

	@Override
	public String getRevisionName() {
		return "RevisionNumber";
	}

	@Override
	public int getRevision() {
		// Reports the server's RevisionNumber, not the inherited revision field.
		return revisionNumber;
	}

	@Override
	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();
		values.put("[_id]", id);
		values.put("[ItemId]", itemId);
		values.put("[LocationId]", locationId);
		values.put("[RevisionNumber]", revisionNumber);
		return values;
	}
}
