/*
 * Checks the schedule screens against a fixed set of events. Each view is an item whose properties
 * pick its kind and source; it is launched through the navigation manager and read once its list
 * has an adapter. clickRow clicks a row and returns the intent it started, which the tests then
 * launch in turn. Calendar checks compare in-month grid cells with day() midnights and take a
 * trailing bullet as the mark of a day with events. regrid waits for a new grid adapter after each
 * month change or pick.
 */
package com.zenvevia.amp.lib.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

public class ScheduleViewsTest extends ScheduleTestCase {

	/** The list of the screen once its rows are loaded. */
	private static ListView loadedList(final Activity activity) throws Exception {
		return loadedList(activity, android.R.id.content);
	}

	/**
	 * The parent is looked up on every poll and may be null before the screen builds its layout. A
	 * non-null adapter marks the rows as loaded.
	 */
	private static ListView loadedList(final Activity activity, final int within) throws Exception {
		final ListView[] list = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View parent = activity.findViewById(within);
				list[0] = parent == null ? null : (ListView) parent.findViewById(android.R.id.list);
				return list[0] != null && list[0].getAdapter() != null;
			}
		});
		return list[0];
	}

	/**
	 * Reads whatever list ll_sched holds at this moment, with no wait, so a poll can tell when
	 * that list has been replaced.
	 */
	private static ListView loadedListNow(Activity activity) {
		return (ListView) activity.findViewById(R.id.ll_sched).findViewById(android.R.id.list);
	}

	private static List<String> shown(Intent intent) throws Exception {
		return rows(loadedList(launch(intent)));
	}

	private static Intent clickRow(Activity activity, int position) throws Exception {
		ListView list = loadedList(activity);
		// With no convert view, getView builds a fresh row to pass as the clicked view. Idling the
		// main looper runs the work the click posts before the started intent is read.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void eachScheduleViewShowsTheEventsOfItsDays() throws Exception {
		putEvent(1, 41, 32, 4, 1, 10);
		putEvent(2, 42, 31, 4, 2, 19);
		// Event 3 has source 56, the id of the Concerts item, so it stays out of every view set to
		// source 4.
		putEvent(3, 43, 31, 56, 1, 15);
		// the only event at the Amphitheater lies past the days a location's list shows
		item(35, "Amphitheater", "Location", "", 0, 0, "/");
		// Day 11 also lies past item 4's seven days, so of the source-4 views only the
		// multiple-days list shows it.
		putEvent(4, 41, 35, 4, 11, 10);
		putRow("Keywords", "Id", 3, "Keyword", "Music");
		putRow("ItemKeywords", "ID", 3, "ItemID", 43, "KeywordID", 3);
		// Index i becomes item 51 + i: 51 daily, 52 multiple days, 53 calendar, 54 shifted
		// calendar and 55 locations. A second entry, when present, is stored as the calendartype.
		String[][] views = { { "daily" }, { "multipledays" }, { "calendar" }, { "calendar", "shifted" }, { "locations" } };
		for (int i = 0; i < views.length; i++) {
			item(51 + i, "View " + i, "ScheduleView", "<p>View " + i + "</p>", 4, 10 + i, "/1/4/");
			iep(51 + i, "scheduletype", views[i][0]);
			iep(51 + i, "schedulesource", "4");
			if (views[i].length > 1) {
				iep(51 + i, "calendartype", views[i][1]);
			}
		}
		item(56, "Concerts", "Schedule", "<p>Concerts</p>", 4, 20, "/1/4/");
		iep(56, "scheduletype", "multipledays");
		iep(56, "groupby", "keywords");
		startApp();

		// N days (schedule_num_days 7) from today
		assertEquals(Arrays.asList("Dolphin Show", "Night Parade"), shown(Factory.getNavigationManager().getIntentForItemId(4)));
		// day view opens on today, which has none
		Activity day = launch(Factory.getNavigationManager().getIntentForItemId(51));
		assertEquals(Collections.emptyList(), rows(loadedList(day)));
		assertEquals(new SimpleDateFormat(day.getString(R.string.day_event_format)).format(Calendar.getInstance().getTime()),
				((TextView) day.findViewById(R.id.dayEventTitleTV)).getText().toString());
		// multiple days: the days with events; a day opens its events
		Activity days = launch(Factory.getNavigationManager().getIntentForItemId(52));
		SimpleDateFormat dayFormat = new SimpleDateFormat("MMMM dd, yyyy");
		// The rows are days 1, 2 and 11, holding events 1, 2 and 4. Row 1 is day 2, whose only
		// source-4 event is Night Parade.
		assertEquals(Arrays.asList(dayFormat.format(day(1).getTime()), dayFormat.format(day(2).getTime()), dayFormat.format(day(11).getTime())),
				rows(loadedList(days)));
		assertEquals(Arrays.asList("Night Parade"), shown(clickRow(days, 1)));
		// locations with events; a location opens its events
		Activity locations = launch(Factory.getNavigationManager().getIntentForItemId(55));
		List<String> places = rows(loadedList(locations));
		assertEquals(2, places.size());
		assertTrue(places.containsAll(Arrays.asList("Main Gate", "Splash Zone")));
		// The order of the locations is not checked, so the row of Splash Zone is found with
		// indexOf before it is clicked.
		assertEquals(Arrays.asList("Dolphin Show"), shown(clickRow(locations, places.indexOf("Splash Zone"))));
		// categories of a day, then the events of a category
		Activity concerts = launch(Factory.getNavigationManager().getIntentForItemId(56));
		// Row 0 is day 1, the only day with a source-56 event. Its category screen lists the
		// keyword linked to item 43.
		Activity categories = launch(clickRow(concerts, 0));
		assertEquals(Arrays.asList("Music"), rows(loadedList(categories)));
		assertEquals(Arrays.asList("Spring Concert"), shown(clickRow(categories, 0)));
	}

	@Test
	public void calendarsMarkTheDaysWithEventsAndListThemBelow() throws Exception {
		// two days of this month other than today
		int first = day(2).get(Calendar.MONTH) == day(0).get(Calendar.MONTH) ? 1 : -2;
		// Example: on the 10th, day(2) falls in this month, so first is 1 and the events fall on
		// the 11th and 12th. On April 30, day(2) is May 2, so first is -2 and the events fall on
		// April 28 and 29.
		putEvent(1, 41, 32, 4, first, 10);
		putEvent(2, 42, 31, 4, first + 1, 19);
		item(51, "Month", "ScheduleView", "<p>Month</p>", 4, 10, "/1/4/");
		iep(51, "scheduletype", "calendar");
		iep(51, "schedulesource", "4");
		item(52, "Shifted", "ScheduleView", "<p>Shifted</p>", 4, 11, "/1/4/");
		iep(52, "scheduletype", "calendar");
		iep(52, "schedulesource", "4");
		iep(52, "calendartype", "shifted");
		startApp();

		for (int id : new int[] { 51, 52 }) {
			final Activity calendar = launch(Factory.getNavigationManager().getIntentForItemId(id));
			// today: no events
			assertEquals(Collections.emptyList(), rows(loadedList(calendar, R.id.ll_sched)));
			GridView grid = (GridView) calendar.findViewById(R.id.monthGridview);
			int position = -1;
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				CalendarEventStatus status = (CalendarEventStatus) grid.getAdapter().getItem(i);
				String cell = ((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString();
				Calendar c = status.getCalendar();
				// The cell's date is rebuilt at midnight so it compares equal to day() for the
				// same date, whatever time the cell's calendar holds.
				long time = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
				boolean inMonth = status.getCalendar().get(Calendar.MONTH) == day(0).get(Calendar.MONTH);
				// Cells of the neighbouring months that share the grid are skipped.
				if (!inMonth) {
					continue;
				}
				// A cell must end in a bullet exactly when it is one of the two event days. The
				// failure message names the item and the cell text.
				assertEquals(id + ":" + cell, time == day(first).getTimeInMillis() || time == day(first + 1).getTimeInMillis(), cell.endsWith("\u2022"));
				if (time == day(first + 1).getTimeInMillis()) {
					position = i;
				}
			}
			assertTrue(position >= 0);
			// Keeps the list shown for today, so the wait below holds only once picking a day has
			// put a different list into ll_sched.
			final ListView today = loadedList(calendar, R.id.ll_sched);
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return loadedListNow(calendar) != today;
				}
			});
			assertEquals(Arrays.asList("Night Parade"), rows(loadedList(calendar, R.id.ll_sched)));
		}
	}

	/** Runs the action, then waits for the calendar to show its month again. */
	private static void regrid(final GridView grid, Runnable action) throws Exception {
		// An action that leaves the same adapter in place keeps the wait below unmet.
		final android.widget.ListAdapter before = grid.getAdapter();
		action.run();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != before;
			}
		});
	}

	@Test
	public void aDayPickedInTheSixthWeekLeavesTheDaysOfTheNextMonthPickable() throws Exception {
		item(51, "Month", "ScheduleView", "<p>Month</p>", 4, 10, "/1/4/");
		iep(51, "scheduletype", "calendar");
		iep(51, "schedulesource", "4");
		startApp();

		final Activity calendar = launch(Factory.getNavigationManager().getIntentForItemId(51));
		loadedList(calendar, R.id.ll_sched);
		final GridView grid = (GridView) calendar.findViewById(R.id.monthGridview);
		final Runnable next = new Runnable() {
			public void run() {
				calendar.findViewById(R.id.nextMonthBtn).performClick();
			}
		};
		// on to a month of six weeks, and its first day of the sixth week
		while (grid.getAdapter().getCount() < 42) {
			// A grid of 42 cells is six weeks of seven days.
			regrid(grid, next);
		}
		// Cell 35, that is 5 × 7, is the first day of the sixth week.
		regrid(grid, new Runnable() {
			public void run() {
				grid.performItemClick(grid.getAdapter().getView(35, null, grid), 35, 35);
			}
		});
		// the next month has fewer weeks; a day of its second week is picked
		regrid(grid, next);
		assertTrue(grid.getAdapter().getCount() < 42);
		regrid(grid, new Runnable() {
			public void run() {
				// Cell 7, that is 1 × 7, is the first day of the second week. isSelected on its
				// status shows the pick was taken after the earlier pick in a six-week month.
				grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 7);
			}
		});
		assertTrue(((CalendarEventStatus) grid.getAdapter().getItem(7)).isSelected);
	}
}
