/*
 * Adds the setting's name and value columns to the shared id and revision.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One AppDomainSettings row (a named setting of the app domain).
 */
public class AppDomainSettingTO extends AbstractObjectTO {

	private String name;
	private String value;

	@Override
	public ContentValues asContentValues() {
		// Starts from the base values, so [_id] and [Revision] are always present.
		ContentValues values = super.asContentValues();
		values.put("[Name]", name);
		values.put("[Value]", value);
		return values;
	}
}
