/*
 * Defines event data access for the schedule screens. Its methods fetch events by day range,
 * schedule, category, location, keyword or alphabet, and read or change My Schedule membership.
 * Others list categories and event days or return the query strings behind some fetches. The
 * fragments here receive an implementation through @Inject.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;

import com.zenvevia.amp.lib.item.Item;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public interface EventService {
	
	/**
	 * Fields in an interface are static and final, so every implementation and caller shares this
	 * log tag.
	 */
	public static final String TAG = "EventManager";
	
	public List<Event> getEvents(boolean withExpired, Calendar startDate, int numDays, int scheduleId, boolean descending);
	/**
	 * The limit and offset overload lets callers fetch one page of the same results.
	 */
	public List<Event> getEvents(boolean withExpired, Calendar startDate, int numDays, int scheduleId, int limit, int offset, boolean descending);
	public List<Event> getEventsAtLocation(Integer locationId);
	public ArrayList<Event> searchEvents(String text, Calendar startDate, Calendar endDate, boolean zeroTime, String[] keywords);
	public ArrayList<Event> getMyScheduleEvents();
	public Event getEvent(Item item);
	public List<Event> getEventsForCategory(Calendar startDate, boolean withExpired, int numDays, int categoryId, int limit);
	/**
	 * EventFragment passes the desired new state, the negation of its current flag.
	 */
	public void updateMySchedule(int eventId, boolean inSchedule);
	public boolean changeMyScheduleState(Event event);
	/**
	 * EventFragment calls this only when adding an event, passing the host Activity and an Event
	 * built from its arguments.
	 */
	public void handleExternalCalendarAdd(Activity activity, Event event);
	public ArrayList<Event> getKeywordEvents(Calendar date2, boolean isPastExcluded, int days, int deadlineTimeframe,
			int limit, int offset, String[] scheduleIds);
	public ArrayList<Event> getAlphabetEvents(Calendar date2, boolean isPastExcluded, int days,
			int deadlineTimeframe, int limit, int offset, boolean descending);
	public long getMinDate();
	public long getMaxDate();
	/**
	 * EventFragment calls this from a background task and treats true as the event already being
	 * in My Schedule.
	 */
	public boolean getMySchedule(int eventId);
	/**
	 * CategoriesFragment passes false for isPastExcluded and its category id as the last argument.
	 */
	public List<Item> getCategoriesForEvents(Calendar searchStartDate, boolean isPastExcluded, int numSearchDays, int scheduleId);
	public Calendar getCalendarStartDate(int scheduleId);
	public Calendar getCalendarEndDate(int scheduleId);
	public String getEventDaysQuery(Calendar startDate, int numDays, int scheduleId, boolean unified, int locationId);
	public List<Calendar> getEventDays(Calendar startDate, int numDays, int scheduleId, boolean unified,int locationId);
	public ArrayList<Event> getEventsAtLocation(int locationId, int scheduleId, Calendar startDate, int numDays);
	public ArrayList<Event> getEventsAtLocation(int locationId, Calendar startDate, int numDays);
	/**
	 * The ...Query methods return query text as a String rather than a list of events.
	 */
	public String getEventsQuery(boolean withExpired, Calendar startDate, int numDays, int scheduleId, int limit, int offset,boolean descending);
	public String getCollapseEventsQuery(boolean withExpired, Calendar startDate, int numDays, int scheduleId, boolean descending);
	public List<Event> getEventsForItemId(int itemId, Calendar startDate, int numDays);
	public Item getHeaderRow(int itemId);
	public ArrayList<Item> getEventsAndItemsAtLocation(Integer locationId, String locationName);
}
