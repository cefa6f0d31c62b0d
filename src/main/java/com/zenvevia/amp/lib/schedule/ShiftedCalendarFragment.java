/*
 * A calendar whose range comes from the event service for the current schedule rather than from a
 * calendar month. The start and end dates are fetched by schedule id, and both the minimum and the
 * maximum month and year are taken from the start date.
 */
package com.zenvevia.amp.lib.schedule;

import com.google.inject.Inject;

import java.util.Calendar;

public class ShiftedCalendarFragment extends CalendarFragment {

	private final String TAG = "ShiftedCalendarFragment";

	@Inject
	EventService eventSvc;

	@Override
	public CalendarAdapter getNewCalendarAdapter() {
		// The adapter gets the calendar, the start and end dates from the service, and the dates.
		return new CalendarAdapter(getActivity(), getCalendar(),
				getMonthStart(), getMonthEnd(), getDates());
	}

	@Override
	protected void setEndOfMonth(Calendar endOfMonth) {
		// The argument is ignored; the end date comes from the event service for the schedule.
		super.setEndOfMonth(eventSvc.getCalendarEndDate(getScheduleId()));
	}

	@Override
	protected void setStartOfMonth(Calendar startOfMonth) {
		// The argument is ignored; the start date is taken from the event service for the
		// schedule.
		super.setStartOfMonth(eventSvc.getCalendarStartDate(getScheduleId()));
	}

	@Override
	protected void setMinMonth() {
		setMinMonth(getMonthStart().get(Calendar.MONTH));
		setMinYear(getMonthStart().get(Calendar.YEAR));
	}

	@Override
	protected void setMaxMonth() {
		setMaxMonth(getMonthStart().get(Calendar.MONTH));
		setMaxYear(getMonthStart().get(Calendar.YEAR));
	}
}
