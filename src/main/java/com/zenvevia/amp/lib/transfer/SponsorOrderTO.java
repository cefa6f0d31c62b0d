/*
 * Maps one sponsor order row to content values: banner id, rotation position and display time, on
 * top of the inherited columns.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One SponsorOrder row: the place of a banner in the rotation.
 */
public class SponsorOrderTO extends AbstractObjectTO {

	private int bannerId;
	private int order;
	private int displayTime;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[BannerId]", bannerId);
		// The brackets quote the column name, so Order can't be read as the SQL keyword.
		values.put("[Order]", order);
		values.put("[DisplayTime]", displayTime);
		return values;
	}
}
