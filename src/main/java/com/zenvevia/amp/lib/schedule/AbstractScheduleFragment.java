package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Event list of a schedule: the events of "NumDays" days from "Date" (today when absent) of the
 * schedule "ScheduleId" (else "Id"), narrowed to "CategoryId" or "LocationId" when given; or the
 * saved events when the schedule type is "myschedule" (the toggle, or "ShowMySchedule"). A tap
 * opens the event page; a row's toggle adds it to or removes it from My Schedule.
 */
public abstract class AbstractScheduleFragment extends AmpListFragment implements AbstractScheduleAdapter.ScheduleToggleDelegate {

	public static final String MY_SCHEDULE = "myschedule";
	public static final String ALL_EVENTS = "all";

	protected boolean isInCalendarView;
	protected boolean displayaddtoschedulebutton = true;
	protected int EVENTS_LIMIT = 100;

	@Inject private EventService eventSvc;

	private static ListView eventListView;
	private List<Event> events = new ArrayList<Event>();
	private String scheduleType;
	private int limit;
	@Inject private ScheduleAdapter adapter;

	/** The adapter of the schedule lists; menuItems are the events shown. */
	public static class ScheduleAdapter extends AbstractScheduleAdapter {
		@Inject
		public ScheduleAdapter(Activity activity) {
			super(activity);
		}
	}

	/** The list of the schedule shown last, whose rows an event page updates. */
	public static ListView getEventListView() {
		return eventListView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.schedule_list);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		View view = super.onCreateView(inflater, container, savedInstanceState, layout);
		setupBackground(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		onActivityCreated(savedInstanceState, EVENTS_LIMIT);
	}

	public void onActivityCreated(Bundle savedInstanceState, int limit) {
		super.onActivityCreated(savedInstanceState);
		this.limit = limit;
		setScheduleType();
		setupSearchFilters();

		ToggleButton toggle = (ToggleButton) getView().findViewById(R.id.toggle);
		toggle.setChecked(MY_SCHEDULE.equals(scheduleType));
		// A screen fixed to My Schedule has nothing to switch to.
		if (MY_SCHEDULE.equals(scheduleType) && !getArguments().getBoolean("ShowMySchedule", false)) {
			toggle.setVisibility(View.GONE);
		}
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setScheduleType(isChecked ? MY_SCHEDULE : ALL_EVENTS);
				new LoadEventsTask().execute();
			}
		});
		setupDivider(getListView());
		eventListView = getListView();
		new LoadEventsTask().execute();
	}

	class LoadEventsTask extends AsyncTask<Void, Void, List<Event>> {
		@Override
		protected List<Event> doInBackground(Void... params) {
			return queryEvents();
		}

		@Override
		protected void onPostExecute(List<Event> result) {
			if (getActivity() == null) {
				return;
			}
			setEvents(result);
			setListAdapter(getNewScheduleAdapter(getEvents()));
			eventListView = getListView();
		}
	}

	/** Schedule type from the arguments: "myschedule" when "ShowMySchedule" is set. */
	public void setScheduleType() {
		setScheduleType(getArguments().getBoolean("ShowMySchedule", false) ? MY_SCHEDULE : ALL_EVENTS);
	}

	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	/** Hook for subclasses that read search filters from their arguments. */
	protected void setupSearchFilters() {
	}

	public EventService getEventSvc() {
		return eventSvc;
	}

	public List<Event> getEvents() {
		return events;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

	/** "NumDays" argument, else the schedule_num_days resource. */
	public int getNumDays() {
		int numDays = getArguments().getInt("NumDays", 0);
		if (numDays == 0) {
			numDays = Integer.parseInt(getResources().getString(R.string.schedule_num_days));
		}
		return numDays;
	}

	public List<Event> queryEvents() {
		return queryEvents(0, limit);
	}

	public ArrayList<Event> queryEvents(int start, int limit) {
		boolean hideOld = getResources().getBoolean(R.bool.hide_old_events);
		if (MY_SCHEDULE.equals(scheduleType)) {
			ArrayList<Event> saved = eventSvc.getMyScheduleEvents();
			for (Iterator<Event> it = saved.iterator(); hideOld && it.hasNext();) {
				if (it.next().isExpired()) {
					it.remove();
				}
			}
			return saved;
		}
		Calendar date = (Calendar) getArguments().getSerializable("Date");
		if (date == null) {
			date = Calendar.getInstance();
		}
		Calendar startDate = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		int schedId = getArguments().getInt("ScheduleId", 0);
		if (schedId == 0) {
			schedId = rootId;
		}
		if (getResources().getBoolean(R.bool.unified_schedule)) {
			schedId = 0;
		}
		int categoryId = getArguments().getInt("CategoryId", -1);
		int locationId = getArguments().getInt("LocationId", 0);
		if (categoryId > 0) {
			return new ArrayList<Event>(eventSvc.getEventsForCategory(startDate, !hideOld, getNumDays(), categoryId, limit));
		}
		if (locationId > 0) {
			return eventSvc.getEventsAtLocation(locationId, schedId, startDate, getNumDays());
		}
		return new ArrayList<Event>(eventSvc.getEvents(!hideOld, startDate, getNumDays(), schedId, limit, start, false));
	}

	public ListAdapter getNewScheduleAdapter(List<Event> events) {
		adapter.showToggle = displayaddtoschedulebutton;
		adapter.init(getRootItem(), events, getActivity(), this);
		return adapter;
	}

	@Override
	public void changeMyScheduleState(int position, boolean remove) {
		Event event = events.get(position);
		eventSvc.updateMySchedule(event.getEventId(), !remove);
		event.setMySchedule(!remove);
		if (remove && MY_SCHEDULE.equals(scheduleType)) {
			events.remove(position);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Event event = events.get(position);
		Intent intent = Factory.getNavigationManager().getIntentForItem(event);
		intent.putExtra("EventPosition", position);
		intent.putExtra("MySchedule", MY_SCHEDULE.equals(scheduleType));
		intent.putExtra("Expired", event.isExpired());
		intent.putExtra("StartDate", event.getStartDateString());
		intent.putExtra("StartTime", event.getStartTimeString());
		intent.putExtra("EndDate", event.getEndDate());
		intent.putExtra("Location", event.getLocationName());
		startActivity(intent);
	}
}
