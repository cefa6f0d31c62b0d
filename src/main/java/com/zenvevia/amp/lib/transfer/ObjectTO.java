/*
 * Sets out what each sync row gives the code that stores it: an id and revision, content values
 * for the write, and the canonicalize and doExtraDbWork hooks run before and after that write.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One row of a sync response, written to its table by AbstractContentSyncer.
 */
public interface ObjectTO {
	/** Name of the column that holds the row's revision */
	public String getRevisionName();
	public long getId();
	public int getRevision();
	/** The row as bracketed column names, the id under "[_id]" */
	public ContentValues asContentValues();
	/** Normalises values (for example lower-cases types) before the row is stored */
	public void canonicalize();
	/** Any further database work after the row was stored */
	public void doExtraDbWork();
}
