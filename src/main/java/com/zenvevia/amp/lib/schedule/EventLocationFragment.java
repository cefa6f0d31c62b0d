/*
 * Builds a menu of the distinct locations used by not-yet-ended events within a day window that
 * starts at today's midnight. Each row then launches ScheduleActivity narrowed to that location.
 * The schedule id and day count are resolved the same way for both the query and the intent, so
 * the opened schedule covers the same window the list was built from. The events come from
 * EventService.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Intent;

import com.google.inject.Inject;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the locations where the schedule has events that have not ended, within the days that the
 * schedule it opens lists; a tap opens the
 * schedule narrowed to that location ("LocationId").
 */
public class EventLocationFragment extends AbstractMenuFragment {

	private static final String TAG = "EventLocationFragment";
	@Inject private EventService eventSvc;

	/**
	 * An absent or zero "ScheduleId" argument falls back to rootId.
	 */
	private int getScheduleId() {
		int schedId = getArguments().getInt("ScheduleId", 0);
		return schedId == 0 ? rootId : schedId;
	}

	/** The days the opened schedule lists: "NumDays", else schedule_num_days. */
	private int getNumDays() {
		// A missing or zero "NumDays" falls back to the string resource, which must parse as an
		// integer or Integer.parseInt throws NumberFormatException.
		int numDays = getArguments().getInt("NumDays", 0);
		return numDays == 0 ? Integer.parseInt(getString(R.string.schedule_num_days)) : numDays;
	}

	@Override
	public List<Item> populateMenuItems(int id) {
		Calendar now = Calendar.getInstance();
		// Keeps only year, month and day, so the window starts at local midnight rather than at
		// the current time of day.
		Calendar today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		// LinkedHashSet drops repeated location ids but keeps the first-seen order, which follows
		// the events' start-time order.
		Set<Integer> ids = new LinkedHashSet<Integer>();
		// With withExpired false and today as start, the query asks for events whose end is not
		// yet past and that start from today 00:00 until numDays later; for 3 days, that is up to
		// but not including 00:00 three days on.
		for (Event event : eventSvc.getEvents(false, today, getNumDays(), getScheduleId(), false)) {
			// Events with no location come back with id 0 and are skipped here.
			if (event.getLocationId() > 0) {
				ids.add(event.getLocationId());
			}
		}
		return ItemManager.getItemsForIds(new ArrayList<Integer>(ids));
	}

	@Override
	public void handleItemClick(long id, int position) {
		// The row id, not the position, is the index into the menu items.
		Item location = getMenuItems().get((int) id);
		Intent intent = new Intent(getActivity(), ScheduleActivity.class);
		intent.putExtra("Id", rootId);
		intent.putExtra("Item", getRootItem());
		intent.putExtra("ScheduleId", getScheduleId());
		intent.putExtra("LocationId", location.getId());
		intent.putExtra("NumDays", getNumDays());
		intent.putExtra("Name", location.getName());
		startActivity(intent);
	}
}
