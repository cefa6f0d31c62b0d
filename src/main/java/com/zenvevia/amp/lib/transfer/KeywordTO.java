/*
 * Turns one keyword row into content values: the inherited columns plus the keyword under its
 * bracketed column name.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One Keywords row.
 */
public class KeywordTO extends AbstractObjectTO {

	private String keyword;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[Keyword]", keyword);
		return values;
	}
}
