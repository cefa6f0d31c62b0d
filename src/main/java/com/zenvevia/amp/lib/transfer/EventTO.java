/*
 * Carries one event's item, locations, schedule source and times.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One Event row. Times are WCF dates, "/Date(ms+zone)/".
 */
public class EventTO extends AbstractObjectTO {

	private int itemId;
	private String locationIds;
	private int scheduleSourceId;
	private String startTimeWithOffsetDateTime;
	private String endTimeWithOffsetDateTime;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[ItemId]", itemId);
		// The location ids stay in one string column as sent; nothing here splits them.
		values.put("[LocationIds]", locationIds);
		values.put("[ScheduleSourceId]", scheduleSourceId);
		// Times are written as the raw strings and are not converted to dates.
		values.put("[StartTimeWithOffsetDateTime]", startTimeWithOffsetDateTime);
		values.put("[EndTimeWithOffsetDateTime]", endTimeWithOffsetDateTime);
		return values;
	}
}
