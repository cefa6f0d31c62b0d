/*
 * Maps one static sponsor row onto the inherited content values, adding the ad id, the ItemSubItem
 * id it is tied to and the deleted flag.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One StaticSponsor row: a sponsor fixed to an ItemSubItem row; Deleted is stored as 0 or 1.
 */
public class StaticSponsorTO extends AbstractObjectTO {

	private int adId;
	private int itemSubItemId;
	private boolean deleted;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[AdId]", adId);
		values.put("[ItemSubItemId]", itemSubItemId);
		values.put("[Deleted]", deleted ? 1 : 0);
		return values;
	}
}
