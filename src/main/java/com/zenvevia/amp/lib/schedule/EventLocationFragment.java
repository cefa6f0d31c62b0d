package com.zenvevia.amp.lib.schedule;

import android.content.Intent;
import android.database.Cursor;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Lists the locations where the schedule has events that have not ended, within the days that the
 * schedule it opens lists; a tap opens the
 * schedule narrowed to that location ("LocationId").
 */
public class EventLocationFragment extends AbstractMenuFragment {

	private static final String TAG = "EventLocationFragment";

	private int getScheduleId() {
		int schedId = getArguments().getInt("ScheduleId", 0);
		return schedId == 0 ? rootId : schedId;
	}

	/** The days the opened schedule lists: "NumDays", else schedule_num_days. */
	private int getNumDays() {
		int numDays = getArguments().getInt("NumDays", 0);
		return numDays == 0 ? Integer.parseInt(getString(R.string.schedule_num_days)) : numDays;
	}

	@Override
	public List<Item> populateMenuItems(int id) {
		List<Integer> ids = new ArrayList<Integer>();
		Calendar now = Calendar.getInstance();
		Calendar start = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_YEAR, getNumDays());
		DatabaseService db = DatabaseManager.getMainDatabase();
		try {
			db.lock();
			Cursor c = db.rawQuery("SELECT DISTINCT Event.LocationIds FROM Event WHERE Event.ScheduleSourceId = ? AND CAST(Event.LocationIds AS INTEGER) > 0"
					+ " AND CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) AS INTEGER) >= ?"
					+ " AND CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) AS INTEGER) BETWEEN ? AND ?",
					String.valueOf(getScheduleId()), String.valueOf(System.currentTimeMillis()),
					String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis() - 1));
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
			c.close();
		} finally {
			db.unlock();
		}
		return ItemManager.getItemsForIds(ids);
	}

	@Override
	public void handleItemClick(long id, int position) {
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
