/*
 * Holds one day cell of a month grid: its date, whether events fall on it, and a selected flag
 * that callers read and set directly.
 */
package com.zenvevia.amp.lib.schedule;

import java.util.Calendar;

/**
 * One day of the month grid: its date, whether it has events, and whether it is the selected day.
 */
public class CalendarEventStatus {

	private Calendar calendar;
	private boolean hasEvents;
	/**
	 * A public field with no accessor; the constructor leaves it false.
	 */
	public boolean isSelected;

	public CalendarEventStatus(Calendar calendar, boolean hasEvents) {
		this.calendar = calendar;
		this.hasEvents = hasEvents;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public boolean getEventStatus() {
		return hasEvents;
	}

	/**
	 * Lets the event flag change after construction; the date can't be replaced.
	 */
	public void setEventStatus(boolean hasEvents) {
		this.hasEvents = hasEvents;
	}
}
