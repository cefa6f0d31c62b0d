/*
 * Holds the fields every row shares and builds the base ContentValues that subclasses extend; the
 * revision column takes its name from getRevisionName, so a subclass can rename it.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * Common part of the element transfer objects: the row id and revision, written as "[_id]" and "[Revision]".
 */
public abstract class AbstractObjectTO implements ObjectTO {

	protected long id;
	protected int revision;

	@Override
	public String getRevisionName() {
		return "Revision";
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getRevision() {
		return revision;
	}

	/** The id and revision; subclasses add their own columns. */
	@Override
	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();
		// Square brackets quote the column names for SQLite.
		values.put("[_id]", id);
		values.put("[" + getRevisionName() + "]", revision);
		return values;
	}

	@Override
	public void canonicalize() {
	}

	@Override
	public void doExtraDbWork() {
	}
}
