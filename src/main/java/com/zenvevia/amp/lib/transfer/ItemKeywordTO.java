/*
 * Gson fills this class's own id fields from the server's names, and the row id is copied into the
 * inherited id before the base columns are written.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

/**
 * One ItemKeywords row; the server names its id fields ID, ItemID and KeywordID.
 */
public class ItemKeywordTO extends AbstractObjectTO {

	@SerializedName("ID")
	private long keywordRowId;
	@SerializedName("ItemID")
	private int itemId;
	@SerializedName("KeywordID")
	private int keywordId;

	@Override
	public ContentValues asContentValues() {
		// Must run before super.asContentValues so that [_id] gets the server's ID.
		id = keywordRowId;
		ContentValues values = super.asContentValues();
		values.put("[ItemID]", itemId);
		values.put("[KeywordID]", keywordId);
		return values;
	}

	@Override
	public long getId() {
		return keywordRowId;
	}
}
