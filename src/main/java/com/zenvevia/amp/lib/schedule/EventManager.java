/*
 * Builds SQL over the synced Event table joined to its Item, its location item and its Location
 * row. Queries run under the main database lock, and fill turns each row into an Event, with My
 * Schedule membership looked up in the user database. Filters are built in a Where object, whose
 * placeholder text and argument list must grow in the same order. window and eventsWhere supply
 * the shared date, expiry and schedule clauses that most queries start from. runEventService is a
 * separate path that queues server tables for sync and tells a delegate when they finish.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads events from the synced Event table (joined with their Item) and keeps My Schedule in the
 * user database. Event times are WCF dates "/Date(ms±hhmm)/"; the milliseconds are compared in SQL.
 */
public class EventManager implements EventService {

	/**
	 * Takes 13 characters starting just past "/Date(", so "/Date(1700000000000+0100)/" yields
	 * 1700000000000 and the offset is ignored. This relies on the milliseconds being exactly 13
	 * digits; END reads the end column the same way.
	 */
	private static final String START = "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) AS INTEGER)";
	private static final String END = "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) AS INTEGER)";
	/**
	 * The column positions are the indices fill reads, 0 to 13, so adding or moving a column means
	 * changing fill to match. LocationIds is joined as a single id to both the location's Item row
	 * (Loc) and its Location row; both joins are LEFT joins, so events without a location still
	 * appear.
	 */
	private static final String SELECT = "SELECT Event._id, Event.ItemId, Event.ScheduleSourceId, " + START + ", " + END
			+ ", Event.LocationIds, Item.Name, Item.Content, Item.ImageUrl, Item.ImageFileName, Item.ImageFolderName,"
			+ " Loc.Name, Location.Latitude, Location.Longitude FROM Event INNER JOIN Item ON Item._id = Event.ItemId"
			+ " LEFT JOIN Item AS Loc ON Loc._id = Event.LocationIds LEFT JOIN Location ON Location.ItemId = Event.LocationIds";
	private static final String MY_SCHEDULE_TABLE = "MySchedule";
	/**
	 * Used both to format the date strings in fill and to parse them back in
	 * handleExternalCalendarAdd, so the two must stay in step.
	 */
	static final String DATE_FORMAT = "EEEE, MMMM d, yyyy";
	static final String TIME_FORMAT = "h:mm a";

	@Inject private HostProvider hostProvider;
	@Inject private Provider<SyncCallableService> callableSvcProvider;

	/** WHERE clause with its arguments, built in order. */
	private static class Where {
		/**
		 * Starting with 1=1 lets every clause, the first one included, be joined with AND.
		 */
		StringBuilder sql = new StringBuilder(" WHERE 1=1");
		/**
		 * Holds the arguments in the order of the '?' marks in sql; code that pushes onto args
		 * directly must do it where its marks sit.
		 */
		List<String> args = new ArrayList<String>();

		Where add(String clause, Object arg) {
			sql.append(" AND ").append(clause);
			// A null arg adds the clause alone, for clauses with no mark or whose arguments were
			// already pushed.
			if (arg != null) {
				args.add(String.valueOf(arg));
			}
			return this;
		}
	}

	/**
	 * A null startDate gives no date bound at all. numDays of 0 or less gives only a lower bound;
	 * for example, midnight on the 1st with 3 days gives starts from the 1st 00:00 up to but not
	 * including the 4th 00:00.
	 */
	private Where window(Calendar startDate, int numDays, boolean withExpired) {
		Where w = new Where();
		if (startDate != null) {
			w.add(START + " >= ?", startDate.getTimeInMillis());
			if (numDays > 0) {
				// Cloned so the caller's calendar is not moved; adding DAY_OF_YEAR rolls over into
				// the next year when needed.
				Calendar end = (Calendar) startDate.clone();
				end.add(Calendar.DAY_OF_YEAR, numDays);
				w.add(START + " < ?", end.getTimeInMillis());
			}
		}
		if (!withExpired) {
			// The current time is taken when the clause is built, so "not ended" means not ended
			// at query time.
			w.add(END + " >= ?", System.currentTimeMillis());
		}
		return w;
	}

	private String order(boolean descending) {
		// Item.Name breaks ties between events that start at the same millisecond.
		return " ORDER BY " + START + (descending ? " DESC" : "") + ", Item.Name";
	}

	private ArrayList<Event> query(String sql, List<String> args) {
		ArrayList<Event> events = new ArrayList<Event>();
		// The My Schedule ids are read once from the user database before the main database is
		// locked, so each row's flag is a set lookup.
		Set<Integer> mine = getMyScheduleIds();
		DatabaseService db = DatabaseManager.getMainDatabase();
		try {
			db.lock();
			Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
			while (c.moveToNext()) {
				Event e = new Event();
				fill(e, c);
				e.setMySchedule(mine.contains(e.getEventId()));
				events.add(e);
			}
			c.close();
		} finally {
			db.unlock();
		}
		return events;
	}

	/**
	 * Both Id and ItemId get the item id, while EventId is the Event row's own _id. The expired
	 * flag and all display strings are computed when the row is read, in the default time zone and
	 * locale.
	 */
	private void fill(Event e, Cursor c) {
		e.setEventId(c.getInt(0));
		e.setId(c.getInt(1));
		e.setItemId(c.getInt(1));
		e.setItemType("event");
		e.setScheduleSourceId(c.getInt(2));
		Date start = new Date(c.getLong(3));
		Date end = new Date(c.getLong(4));
		e.setStartDate(start);
		e.setEndDate(end);
		e.setEpoch(start.getTime());
		e.setEventLength(end.getTime() - start.getTime());
		e.setExpired(end.getTime() < System.currentTimeMillis());
		e.setStartDateString(new SimpleDateFormat(DATE_FORMAT).format(start));
		e.setShortStartDateString(new SimpleDateFormat("MM/dd").format(start));
		e.setStartTimeString(new SimpleDateFormat(TIME_FORMAT).format(start));
		e.setEndTimeString(new SimpleDateFormat(TIME_FORMAT).format(end));
		// A NULL location becomes 0, which callers treat as having no location.
		e.setLocationId(c.isNull(5) ? 0 : c.getInt(5));
		e.setName(c.getString(6));
		e.setContent(c.getString(7));
		e.setImageUrl(c.getString(8));
		e.setImageFileName(c.getString(9));
		e.setImageFolderName(c.getString(10));
		e.setLocationName(c.getString(11));
		// A location object is built only when both coordinates are present, meaning the LEFT JOIN
		// found a Location row.
		if (!c.isNull(12) && !c.isNull(13)) {
			e.setLocation(new AmpLocation(c.getString(11), c.getFloat(12), c.getFloat(13), e.getLocationId()));
		}
	}

	private Set<Integer> getMyScheduleIds() {
		Set<Integer> ids = new HashSet<Integer>();
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			Cursor c = db.rawQuery("SELECT EventId FROM " + MY_SCHEDULE_TABLE);
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
			c.close();
		} finally {
			db.unlock();
		}
		return ids;
	}

	/**
	 * Drops the time of day in the local time zone; for example, 14:30 on the 5th becomes 00:00 on
	 * the 5th.
	 */
	private static Calendar midnight(long millis) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Syncs the events of the window from the server, then tells the delegate; with nothing to
	 * sync it is told at once. calendarIds only choose what is shown later, the sync takes all.
	 */
	public void runEventService(Activity activity, final LoadingDelegate delegate, Calendar start, int numDays, List<Integer> calendarIds) {
		Log.d(TAG, "runEventService calendarIds=" + calendarIds);
		String base = hostProvider.getDataServiceUrl();
		String contentService = base + "Content.svc/app/" + AppDomain.getAppDomainID();
		String eventService = base + "EventService.svc/app/" + AppDomain.getAppDomainID();
		// The server takes the start day as M/d/yyyy, so March 5 becomes "3/5/" followed by the
		// four-digit year.
		String startString = new SimpleDateFormat("M/d/yyyy").format(start.getTime());
		SyncCallableService callableSvc = callableSvcProvider.get();
		boolean queued = callableSvc.addServiceToSync(contentService, "Event", 0, startString, numDays);
		for (String table : new String[] { "EventItem", "EventItemKeywords", "eventitemrelationships", "EventItemExtraProperties" }) {
			// The |= operator always evaluates its right side, so every table is queued even once
			// an earlier call returned true.
			queued |= callableSvc.addServiceToSync(eventService, table, 0, startString, numDays);
		}
		// When nothing was queued, the delegate is called at once and startSync is never started.
		if (!queued) {
			delegate.finishedLoading();
			return;
		}
		callableSvc.startSync(new SyncCallableService.CallableDelegate() {
			@Override
			public void updateProgress(int callablesRemaining) {
				// Progress updates are ignored until none remain; then the delegate is told
				// exactly once.
				if (callablesRemaining == 0) {
					delegate.finishedLoading();
				}
			}
		});
	}

	@Override
	public List<Event> getEvents(boolean withExpired, Calendar startDate, int numDays, int scheduleId, boolean descending) {
		// In SQLite, LIMIT -1 means no limit, so this returns every match.
		return getEvents(withExpired, startDate, numDays, scheduleId, -1, 0, descending);
	}

	@Override
	public List<Event> getEvents(boolean withExpired, Calendar startDate, int numDays, int scheduleId, int limit, int offset, boolean descending) {
		Where w = eventsWhere(withExpired, startDate, numDays, scheduleId);
		// Limit and offset are written into the SQL as integers; only the WHERE values are
		// parameters.
		return query(SELECT + w.sql + order(descending) + " LIMIT " + limit + " OFFSET " + offset, w.args);
	}

	private Where eventsWhere(boolean withExpired, Calendar startDate, int numDays, int scheduleId) {
		Where w = window(startDate, numDays, withExpired);
		// A scheduleId of 0 or less leaves out the schedule filter, so all schedules are included.
		if (scheduleId > 0) {
			w.add("Event.ScheduleSourceId = ?", scheduleId);
		}
		return w;
	}

	/** Returns the SQL with its values as '?' parameters, in the order the arguments are given. */
	@Override
	public String getEventsQuery(boolean withExpired, Calendar startDate, int numDays, int scheduleId, int limit, int offset, boolean descending) {
		// The caller must supply the values in this order, each only when its condition holds:
		// start ms (startDate non-null), end-of-window ms (also numDays > 0), current ms
		// (withExpired false), then the schedule id (scheduleId > 0). For example, withExpired
		// true, a start date, 0 days and schedule 4 need two values: the start ms and 4.
		return SELECT + eventsWhere(withExpired, startDate, numDays, scheduleId).sql + order(descending) + " LIMIT " + limit + " OFFSET " + offset;
	}

	/** As getEventsQuery, with one row per event item. */
	@Override
	public String getCollapseEventsQuery(boolean withExpired, Calendar startDate, int numDays, int scheduleId, boolean descending) {
		// One row per item and no LIMIT; the values needed are the same as for getEventsQuery.
		return SELECT + eventsWhere(withExpired, startDate, numDays, scheduleId).sql + " GROUP BY Event.ItemId" + order(descending);
	}

	@Override
	public List<Event> getEventsAtLocation(Integer locationId) {
		// No window clause here, so past and future events at the location are all returned.
		Where w = new Where().add("Event.LocationIds = ?", locationId);
		return query(SELECT + w.sql + order(false), w.args);
	}

	@Override
	public ArrayList<Event> getEventsAtLocation(int locationId, int scheduleId, Calendar startDate, int numDays) {
		// The location clause comes last, so its id follows the start, end and schedule values in
		// args.
		Where w = eventsWhere(true, startDate, numDays, scheduleId).add("Event.LocationIds = ?", locationId);
		return query(SELECT + w.sql + order(false), w.args);
	}

	@Override
	public ArrayList<Event> getEventsAtLocation(int locationId, Calendar startDate, int numDays) {
		// A schedule id of 0 turns off the schedule filter.
		return getEventsAtLocation(locationId, 0, startDate, numDays);
	}

	@Override
	public ArrayList<Item> getEventsAndItemsAtLocation(Integer locationId, String locationName) {
		ArrayList<Item> items = new ArrayList<Item>();
		// Only the "not ended" filter applies. Non-event items linked through ItemLocation are
		// appended after the events, selected in name order.
		Where w = window(null, 0, false).add("Event.LocationIds = ?", locationId);
		items.addAll(query(SELECT + w.sql + order(false), w.args));
		List<Integer> ids = new ArrayList<Integer>();
		DatabaseService db = DatabaseManager.getMainDatabase();
		try {
			db.lock();
			Cursor c = db.rawQuery("SELECT ItemLocation.ItemId FROM ItemLocation INNER JOIN Item ON Item._id = ItemLocation.ItemId"
					+ " WHERE ItemLocation.LocationId = ? AND Item.ItemType != 'event' ORDER BY Item.Name", String.valueOf(locationId));
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
			c.close();
		} finally {
			db.unlock();
		}
		items.addAll(ItemManager.getItemsForIds(ids));
		return items;
	}

	/** Matches the text in the name, content or a keyword; keywords, when given, narrow the match. */
	@Override
	public ArrayList<Event> searchEvents(String text, Calendar startDate, Calendar endDate, boolean zeroTime, String[] keywords) {
		Where w = new Where();
		if (startDate != null) {
			// With zeroTime, the lower bound moves back to midnight of the start day.
			Calendar from = zeroTime ? midnight(startDate.getTimeInMillis()) : startDate;
			w.add(START + " >= ?", from.getTimeInMillis());
		}
		if (endDate != null) {
			Calendar to = endDate;
			if (zeroTime) {
				// With zeroTime, the bound becomes midnight after the end day; because the test is
				// <=, an event starting exactly at that midnight also matches.
				to = midnight(endDate.getTimeInMillis());
				to.add(Calendar.DAY_OF_YEAR, 1);
			}
			w.add(START + " <= ?", to.getTimeInMillis());
		}
		String keywordMatch = "Event.ItemId IN (SELECT ItemKeywords.ItemID FROM ItemKeywords INNER JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID WHERE Keywords.Keyword LIKE ?)";
		if (text != null && text.trim().length() > 0) {
			String like = "%" + text.trim() + "%";
			// The clause has three marks, but add pushes only one; the two lines below push the
			// same pattern again, so all three line up.
			w.add("(Item.Name LIKE ? OR Item.Content LIKE ? OR " + keywordMatch + ")", like);
			w.args.add(like);
			w.args.add(like);
		}
		if (keywords != null && keywords.length > 0) {
			// Starting with "(0" gives the OR chain a first term. Each keyword is matched with
			// LIKE as given, with no added % and no trimming, so % or _ inside it act as
			// wildcards.
			StringBuilder any = new StringBuilder("(0");
			for (String keyword : keywords) {
				any.append(" OR ").append(keywordMatch);
				w.args.add(keyword);
			}
			w.add(any.append(")").toString(), null);
		}
		return query(SELECT + w.sql + order(false), w.args);
	}

	@Override
	public ArrayList<Event> getMyScheduleEvents() {
		Set<Integer> ids = getMyScheduleIds();
		Where w = new Where();
		// "(0" keeps the IN list valid when the user has no saved events; the list then matches
		// only an _id of 0.
		StringBuilder in = new StringBuilder("Event._id IN (0");
		for (Integer id : ids) {
			in.append(",?");
			w.args.add(String.valueOf(id));
		}
		w.add(in.append(")").toString(), null);
		return query(SELECT + w.sql + order(false), w.args);
	}

	/** The next event of the item that has not ended, else its latest one; the item itself if it has none. */
	@Override
	public Event getEvent(Item item) {
		Where w = new Where().add("Event.ItemId = ?", item.getId());
		String now = String.valueOf(System.currentTimeMillis());
		w.args.add(now);
		w.args.add(now);
		// Events that have not ended sort first (the comparison gives 0), by ascending start;
		// ended events follow, by descending start because of the -1 factor. At now=100, A (50–90,
		// ended), B (120–150) and C (200–250) get keys B (0,120), C (0,200), A (1,-50), so B is
		// picked; if all had ended, the latest start would win.
		List<Event> events = query(SELECT + w.sql + " ORDER BY " + END + " < ?, (CASE WHEN " + END + " < ? THEN -1 ELSE 1 END) * " + START, w.args);
		// The result is always a new Event built from the item, with name and content taken from
		// the item; only the schedule fields are copied from the row found.
		Event event = new Event(item);
		if (events.size() > 0) {
			Event found = events.get(0);
			event.setEventId(found.getEventId());
			event.setItemId(found.getItemId());
			event.setScheduleSourceId(found.getScheduleSourceId());
			event.setStartDate(found.getStartDate());
			event.setEndDate(found.getEndDate());
			event.setEpoch(found.getEpoch());
			event.setEventLength(found.getEventLength());
			event.setExpired(found.isExpired());
			event.setStartDateString(found.getStartDateString());
			event.setShortStartDateString(found.getShortStartDateString());
			event.setStartTimeString(found.getStartTimeString());
			event.setEndTimeString(found.getEndTimeString());
			event.setLocationId(found.getLocationId());
			event.setLocationName(found.getLocationName());
			event.setLocation(found.getLocation());
			event.setMySchedule(found.getMySchedule());
		}
		return event;
	}

	@Override
	public List<Event> getEventsForCategory(Calendar startDate, boolean withExpired, int numDays, int categoryId, int limit) {
		Where w = window(startDate, numDays, withExpired)
				.add("Event.ItemId IN (SELECT ItemID FROM ItemKeywords WHERE KeywordID = ?)", categoryId);
		return query(SELECT + w.sql + order(false) + " LIMIT " + limit, w.args);
	}

	@Override
	public void updateMySchedule(int eventId, boolean inSchedule) {
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			if (inSchedule) {
				ContentValues values = new ContentValues();
				values.put("EventId", eventId);
				// The write is keyed on EventId, so adding an event that is already saved leaves a
				// single row.
				db.insertOrUpdate(MY_SCHEDULE_TABLE, values, "EventId");
			} else {
				db.delete(MY_SCHEDULE_TABLE, "EventId = ?", String.valueOf(eventId));
			}
		} finally {
			db.unlock();
		}
	}

	/** Flips the stored state of the event and returns the new one; the event object is left as it is. */
	@Override
	public boolean changeMyScheduleState(Event event) {
		// The new state comes from the event's own flag, not from the database, so a stale flag
		// still writes its opposite.
		boolean inSchedule = !event.getMySchedule();
		updateMySchedule(event.getEventId(), inSchedule);
		return inSchedule;
	}

	@Override
	public boolean getMySchedule(int eventId) {
		// Reads the whole table on every call.
		return getMyScheduleIds().contains(eventId);
	}

	@Override
	public void handleExternalCalendarAdd(Activity activity, Event event) {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.TITLE, event.getName());
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocationName());
		try {
			// The start is rebuilt by parsing the display strings with the same formats fill used,
			// so it has minute precision. When the strings are missing or unparseable, no begin
			// time is sent and the calendar app chooses one.
			Date start = new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT).parse(event.getStartDateString() + " " + event.getStartTimeString());
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
		} catch (ParseException e) {
			Log.d(TAG, "no start time for " + event.getName());
		} catch (NullPointerException e) {
			Log.d(TAG, "no start time for " + event.getName());
		}
		if (event.getEndDate() != null) {
			// The end uses the stored Date directly, so it keeps full precision.
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime());
		}
		activity.startActivity(intent);
	}

	/** Events of the given schedules in the window; deadlineTimeframe is not used. */
	@Override
	public ArrayList<Event> getKeywordEvents(Calendar date2, boolean isPastExcluded, int days, int deadlineTimeframe, int limit, int offset, String[] scheduleIds) {
		// isPastExcluded is inverted into window's withExpired flag; the schedule ids are bound as
		// strings.
		Where w = window(date2, days, !isPastExcluded);
		if (scheduleIds != null && scheduleIds.length > 0) {
			StringBuilder in = new StringBuilder("Event.ScheduleSourceId IN (0");
			for (String id : scheduleIds) {
				in.append(",?");
				w.args.add(id);
			}
			w.add(in.append(")").toString(), null);
		}
		return query(SELECT + w.sql + order(false) + " LIMIT " + limit + " OFFSET " + offset, w.args);
	}

	/** Events of the window by name; deadlineTimeframe is not used. */
	@Override
	public ArrayList<Event> getAlphabetEvents(Calendar date2, boolean isPastExcluded, int days, int deadlineTimeframe, int limit, int offset, boolean descending) {
		Where w = window(date2, days, !isPastExcluded);
		// Events are ordered only by name, so the order of events with equal names is not fixed.
		return query(SELECT + w.sql + " ORDER BY Item.Name" + (descending ? " DESC" : "") + " LIMIT " + limit + " OFFSET " + offset, w.args);
	}

	/**
	 * The function and column are written into the SQL and come only from the constants of this
	 * class. An empty table or a NULL result gives 0.
	 */
	private long getDateBound(String function, String column, int scheduleId) {
		long value = 0;
		DatabaseService db = DatabaseManager.getMainDatabase();
		try {
			db.lock();
			Cursor c = scheduleId > 0
					? db.rawQuery("SELECT " + function + "(" + column + ") FROM Event WHERE Event.ScheduleSourceId = ?", String.valueOf(scheduleId))
					: db.rawQuery("SELECT " + function + "(" + column + ") FROM Event");
			if (c.moveToFirst() && !c.isNull(0)) {
				value = c.getLong(0);
			}
			c.close();
		} finally {
			db.unlock();
		}
		return value;
	}

	/** Start of the earliest event in ms, 0 when there is none. */
	@Override
	public long getMinDate() {
		return getDateBound("MIN", START, 0);
	}

	/** Start of the latest event in ms, 0 when there is none. */
	@Override
	public long getMaxDate() {
		return getDateBound("MAX", START, 0);
	}

	/** Keywords of the schedule's events in the window, as items (id = keyword id, name = keyword). */
	@Override
	public List<Item> getCategoriesForEvents(Calendar searchStartDate, boolean isPastExcluded, int numSearchDays, int scheduleId) {
		// Keywords starting with '$' are left out; that clause has no mark, so the values still
		// come only from eventsWhere.
		Where w = eventsWhere(!isPastExcluded, searchStartDate, numSearchDays, scheduleId).add("Keywords.Keyword NOT LIKE '$%'", null);
		List<Item> categories = new ArrayList<Item>();
		DatabaseService db = DatabaseManager.getMainDatabase();
		try {
			db.lock();
			Cursor c = db.rawQuery("SELECT DISTINCT Keywords._id, Keywords.Keyword FROM Event INNER JOIN ItemKeywords ON ItemKeywords.ItemID = Event.ItemId"
					+ " INNER JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID" + w.sql + " ORDER BY Keywords.Keyword",
					w.args.toArray(new String[w.args.size()]));
			while (c.moveToNext()) {
				Item category = new Item();
				category.setId(c.getInt(0));
				category.setName(c.getString(1));
				category.setItemType("category");
				categories.add(category);
			}
			c.close();
		} finally {
			db.unlock();
		}
		return categories;
	}

	/** Day of the schedule's first event; today when it has none. */
	@Override
	public Calendar getCalendarStartDate(int scheduleId) {
		long first = getDateBound("MIN", START, scheduleId);
		// 0 stands for "no events" here, so the schedule falls back to today's midnight.
		return midnight(first > 0 ? first : System.currentTimeMillis());
	}

	/** End of the schedule's last event; today when it has none. */
	@Override
	public Calendar getCalendarEndDate(int scheduleId) {
		// Uses the latest end, not the latest start, and returns the exact end time rather than
		// midnight.
		long last = getDateBound("MAX", END, scheduleId);
		if (last == 0) {
			return midnight(System.currentTimeMillis());
		}
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(last);
		return end;
	}

	private Where daysWhere(Calendar startDate, int numDays, int scheduleId, boolean unified, int locationId) {
		// With unified set, the schedule id is replaced by 0, which removes the schedule filter.
		Where w = eventsWhere(true, startDate, numDays, unified ? 0 : scheduleId);
		if (locationId > 0) {
			w.add("Event.LocationIds = ?", locationId);
		}
		return w;
	}

	/** Start times of the matching events; with a unified schedule every schedule counts. */
	@Override
	public String getEventDaysQuery(Calendar startDate, int numDays, int scheduleId, boolean unified, int locationId) {
		// The same SQL that getEventDays runs, without its values.
		return "SELECT " + START + " FROM Event" + daysWhere(startDate, numDays, scheduleId, unified, locationId).sql + " ORDER BY " + START;
	}

	/** Days (at midnight) that have events, in order; locationId 0 means any location. */
	@Override
	public List<Calendar> getEventDays(Calendar startDate, int numDays, int scheduleId, boolean unified, int locationId) {
		List<Calendar> days = new ArrayList<Calendar>();
		Where w = daysWhere(startDate, numDays, scheduleId, unified, locationId);
		DatabaseService db = DatabaseManager.getMainDatabase();
		try {
			db.lock();
			Cursor c = db.rawQuery("SELECT " + START + " FROM Event" + w.sql + " ORDER BY " + START, w.args.toArray(new String[w.args.size()]));
			while (c.moveToNext()) {
				Calendar day = midnight(c.getLong(0));
				// Rows come in start order, so comparing with the last day added is enough to drop
				// repeats; starts at 09:00 and 14:00 on the same day give one entry.
				if (days.isEmpty() || !days.get(days.size() - 1).equals(day)) {
					days.add(day);
				}
			}
			c.close();
		} finally {
			db.unlock();
		}
		return days;
	}

	@Override
	public List<Event> getEventsForItemId(int itemId, Calendar startDate, int numDays) {
		// Past events are included; only the date window and the item id filter apply.
		Where w = window(startDate, numDays, true).add("Event.ItemId = ?", itemId);
		return query(SELECT + w.sql + order(false), w.args);
	}

	/** The header child of the item, or null. */
	@Override
	public Item getHeaderRow(int itemId) {
		// Returns the first child whose type is "header", ignoring case.
		List<Item> children = ItemManager.getMenuItems(itemId);
		if (children != null) {
			for (Item child : children) {
				if ("header".equalsIgnoreCase(child.getItemType())) {
					return child;
				}
			}
		}
		return null;
	}
}
