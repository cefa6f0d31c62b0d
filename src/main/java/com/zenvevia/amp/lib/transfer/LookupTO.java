/*
 * Maps one lookup row, which pairs a latitude and longitude with integer X and Y values, onto the
 * inherited content values.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One Lookup row: a map pixel (X, Y) for a latitude/longitude.
 */
public class LookupTO extends AbstractObjectTO {

	private double latitude;
	private double longitude;
	private int x;
	private int y;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		// Values go in as they are, doubles and ints, with no rounding or conversion here.
		values.put("[Latitude]", latitude);
		values.put("[Longitude]", longitude);
		values.put("[X]", x);
		values.put("[Y]", y);
		return values;
	}
}
