/*
 * Adds the image's name and URL columns to the shared id and revision.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One Image row.
 */
public class ImageTO extends AbstractObjectTO {

	private String name;
	private String url;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[Name]", name);
		values.put("[Url]", url);
		return values;
	}
}
