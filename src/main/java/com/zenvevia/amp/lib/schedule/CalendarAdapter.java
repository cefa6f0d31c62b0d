/*
 * Feeds a month grid with one cell per CalendarEventStatus in days, in list order. getView sets
 * each cell's text, weight and colours from the day's event flag, whether it is selected or today,
 * and whether it lies in the shown month and the enabled range. isEnabled applies the start..end
 * limit. When built with a CalendarFragment the colours come from that fragment; the five-argument
 * form keeps the default colours and takes the range.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;

import java.util.Calendar;
import java.util.List;

/**
 * Cells of the month grid: the day number, a dot under days with events, the selected day and
 * today in their own colours, days of other months dimmed, and days outside start..end (shifted
 * calendar) dimmed and not clickable.
 */
public class CalendarAdapter extends BaseAdapter {

	private Activity activity;
	private Calendar month;
	private Calendar start;
	private Calendar end;
	private List<CalendarEventStatus> days;
	private int textColor = Color.BLACK;
	private int backgroundColor = Color.TRANSPARENT;
	private int todayTextColor = Color.BLUE;
	private int selectedBackgroundColor = Color.LTGRAY;
	private int selectedTextColor = Color.BLACK;

	public CalendarAdapter(Activity activity, Calendar month, List<CalendarEventStatus> days, CalendarFragment fragment) {
		// Both range bounds are null here, so every cell is enabled.
		this(activity, month, null, null, days);
		textColor = orDefault(fragment.unselecteddatetextColor, textColor);
		// The background is taken as given, so 0 gives a transparent background, the same as the
		// default.
		backgroundColor = fragment.unselecteddatebackgroundColor;
		todayTextColor = orDefault(fragment.currentDateTextColor, todayTextColor);
		selectedBackgroundColor = orDefault(fragment.selectedDateBackgroundColor, selectedBackgroundColor);
		selectedTextColor = orDefault(fragment.selectedDateTextColor, selectedTextColor);
	}

	public CalendarAdapter(Activity activity, Calendar month, Calendar start, Calendar end, List<CalendarEventStatus> days) {
		this.activity = activity;
		this.month = month;
		this.start = start;
		this.end = end;
		this.days = days;
	}

	/** A missing colour (0, fully transparent) would hide the text, so the default is kept. */
	private static int orDefault(int color, int defaultColor) {
		return color == 0 ? defaultColor : color;
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// With no range every cell is enabled; with one, the grid has to ask isEnabled for each
		// cell.
		return start == null;
	}

	@Override
	public boolean isEnabled(int position) {
		Calendar day = days.get(position).getCalendar();
		// start is cut to midnight, so any time on the start day still counts, while end is
		// compared with its time as given.
		return start == null || (!day.before(dayOf(start)) && !day.after(end));
	}

	private static Calendar dayOf(Calendar c) {
		// Cloned so that the caller's start keeps its time of day.
		Calendar day = (Calendar) c.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		// YEAR together with DAY_OF_YEAR identifies a calendar day regardless of the time of day.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = (TextView) activity.getLayoutInflater().inflate(R.layout.schedule_calendar_cell, parent, false);
		}
		CalendarEventStatus status = days.get(position);
		Calendar day = status.getCalendar();
		// Example: the 7th with events shows "7" above a bullet in bold; without events a space
		// keeps the second line in place.
		cell.setText(day.get(Calendar.DAY_OF_MONTH) + "\n" + (status.getEventStatus() ? "\u2022" : " "));
		cell.setTypeface(null, status.getEventStatus() ? Typeface.BOLD : Typeface.NORMAL);

		int text = textColor;
		int background = backgroundColor;
		// Selection wins over today: a selected cell that is also today uses the selected colours.
		if (status.isSelected) {
			text = selectedTextColor;
			background = selectedBackgroundColor;
		} else if (sameDay(day, Calendar.getInstance())) {
			text = todayTextColor;
		}
		// Only the month field is compared, so the leading and trailing days that belong to
		// neighbouring months are dimmed.
		boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
		if (!inMonth || !isEnabled(position)) {
			// Alpha 96 of 255 dims the text to about 38% opacity while keeping its red, green and
			// blue; the background is left unchanged.
			text = Color.argb(96, Color.red(text), Color.green(text), Color.blue(text));
		}
		cell.setTextColor(text);
		cell.setBackgroundColor(background);
		return cell;
	}
}
