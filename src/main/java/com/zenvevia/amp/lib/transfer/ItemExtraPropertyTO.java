/*
 * Adds the owning item id, key and value columns to the shared id and revision.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One ItemExtraProperties row (a key/value pair of an item).
 */
public class ItemExtraPropertyTO extends AbstractObjectTO {

	private int itemId;
	private String key;
	private String value;

	@Override
	public ContentValues asContentValues() {
		// The base values supply [_id] and [Revision] first.
		ContentValues values = super.asContentValues();
		values.put("[ItemId]", itemId);
		values.put("[Key]", key);
		values.put("[Value]", value);
		return values;
	}
}
