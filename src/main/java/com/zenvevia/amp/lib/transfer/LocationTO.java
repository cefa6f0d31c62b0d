/*
 * Maps one location row to content values, adding the item id, latitude and longitude to the
 * inherited columns.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One Location row: the position of a location item.
 */
public class LocationTO extends AbstractObjectTO {

	private int itemId;
	private double latitude;
	private double longitude;

	@Override
	public ContentValues asContentValues() {
		// Starts from the inherited values so the row keeps its id column alongside these fields.
		ContentValues values = super.asContentValues();
		values.put("[ItemId]", itemId);
		values.put("[Latitude]", latitude);
		values.put("[Longitude]", longitude);
		return values;
	}
}
