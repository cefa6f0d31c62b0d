/*
 * Adds the parent, child, order and path columns to the shared id and revision.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One ItemSubItem row: the child placed under the parent, its position, and the path of ids above it ("/1/5/").
 */
public class ItemRelationshipTO extends AbstractObjectTO {

	private int parentId;
	private int childId;
	private int sortOrder;
	private String path;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[ParentId]", parentId);
		values.put("[ChildId]", childId);
		// SortOrder is written as sent; nothing here renumbers the siblings.
		values.put("[SortOrder]", sortOrder);
		values.put("[Path]", path);
		return values;
	}
}
