/*
 * Carries an item's text, type and image details; canonicalize normalizes the type before it is
 * written.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One Item row; the item type is stored lower-cased.
 */
public class ItemTO extends AbstractObjectTO {

	private String name;
	private String content;
	private String itemType;
	private int imageId;
	private String imageUrl;
	private String imageFileName;
	private String imageFolderName;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[Name]", name);
		values.put("[Content]", content);
		values.put("[ItemType]", itemType);
		values.put("[ImageId]", imageId);
		values.put("[ImageUrl]", imageUrl);
		values.put("[ImageFileName]", imageFileName);
		values.put("[ImageFolderName]", imageFolderName);
		return values;
	}

	/**
	 * Example: "RSSFeed" becomes "rssfeed", and a null type stays null. Values built by
	 * asContentValues before this runs keep the original case.
	 */
	@Override
	public void canonicalize() {
		if (itemType != null)
			itemType = itemType.toLowerCase();
	}
}
