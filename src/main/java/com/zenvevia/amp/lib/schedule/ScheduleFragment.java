/*
 * Shows a schedule list with an optional calendar-view mode chosen by the fragment arguments.
 * onCreate reads the calendar-view flag, the add-to-schedule flag, the background colour string
 * and the day count. In calendar view, onCreateView then hides the toggle and builds the location
 * filter list, with "All Locations" at index 0. The location dialogs replace the shown events with
 * those at the chosen location, or run queryEvents again for index 0, then rebuild the list
 * adapter and remember the choice. The options menu hides and disables its my-schedule and filter
 * items.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;

import java.util.List;

public class ScheduleFragment extends AbstractScheduleFragment {

	private static final String TAG = "Menu-ScheduleFragment";
	TextView locationText;
	private List<AmpLocation> locations;
	String unselecteddatebackground;

	/**
	 * Index of the location last picked in a dialog; it preselects that entry the next time a
	 * dialog opens, and 0 means all locations.
	 */
	private int lastSelectedLocation = 0;

	/**
	 * -1 marks the day count as not yet resolved; getNumDays resolves it once and keeps the
	 * result.
	 */
	private int numDays = -1;

	public void setupBackground(View layout) {

		// In calendar view the background is a flat colour parsed from the string that onCreate
		// reads, so onCreate must have run before this.
		if (isInCalendarView) {
			layout.setBackgroundColor(ColorService
					.getColorInt(unselecteddatebackground));
		} else {
			super.setupBackground(layout);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "getArguments()=" + getArguments());

		// Missing boolean keys read as false, so calendar view and the add-to-schedule button are
		// off unless they are passed.
		isInCalendarView = getArguments().getBoolean("sameView");
		Log.i(TAG, "isInCalendarView=" + isInCalendarView);

		displayaddtoschedulebutton = getArguments().getBoolean(
				"displayaddtoschedulebutton1");
		Log.i(TAG, "displayaddtoschedulebutton=" + displayaddtoschedulebutton);

		unselecteddatebackground = getArguments().getString(
				"unselecteddatebackgroundString");
		Log.i(TAG, "unselecteddatebackground=" + unselecteddatebackground);

		// numDays is still -1 at this point, so this call resolves it from the arguments or the
		// resources.
		numDays = getNumDays();

		Log.i(TAG, "numDays=" + numDays);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		if (isInCalendarView) {

			root.findViewById(R.id.toggle)
					.setVisibility(View.GONE);

			// locations is set only in calendar view, and the dialogs index into it.
			locations = LocationInfoManager.getScheduleLocationFilterItems();

			Log.i(TAG, "locations.size()=" + locations.size());

			AmpLocation noLoc = new AmpLocation("All Locations", 0f, 0f, 0);
			// Putting "All Locations" first makes dialog index 0 mean no filter and shifts each
			// real location up by one.
			locations.add(0, noLoc);
		}
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState, int limit) {

		super.onActivityCreated(savedInstanceState, limit);
	}

	private void showLocationsDialog() {
		locationText = (TextView) getView().findViewById(
				R.id.selected_location_text);
		String[] locationNames = LocationInfoManager
				.getLocationNames(locations);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose Location");
		builder.setSingleChoiceItems(locationNames, lastSelectedLocation,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						// Index 0 runs the full schedule query again; any other index asks the
						// event service for events at that location's item id and shows the
						// location's name in the label.
						if (index != 0) {
							AmpLocation loc = locations.get(index);
							locationText.setText(loc.getName());

							EventService eventSvc = getEventSvc();
							List<Event> events = eventSvc.getEventsAtLocation(loc.getItemId());
							setEvents(events);
							
							// A new adapter is built from the replaced events so the list shows
							// them.
							setListAdapter(getNewScheduleAdapter(getEvents()));
						} else {
							setEvents(queryEvents());
							locationText.setText("All Locations");
							setListAdapter(getNewScheduleAdapter(getEvents()));
						}

						// Stored so that the next dialog opens with this entry already selected.
						lastSelectedLocation = index;
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Works like showLocationsDialog but leaves the selected-location label unchanged and logs the
	 * events and the choice.
	 */
	private void showLocationsDialog2() {

		Log.i(TAG, "showLocationsDialog2() lastSelectedLocation="
				+ lastSelectedLocation);

		String[] locationNames = LocationInfoManager
				.getLocationNames(locations);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose Location");
		builder.setSingleChoiceItems(locationNames, lastSelectedLocation,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						if (index != 0) {
							List<Event> l_events;
							AmpLocation loc = locations.get(index);

							EventService eventSvc = getEventSvc();
							l_events = eventSvc.getEventsAtLocation(loc
									.getItemId());
							setEvents(l_events);
							
							Log.i(TAG, "getEvents()=" + getEvents());

							setListAdapter(getNewScheduleAdapter(getEvents()));
						} else {
							List<Event> l_events;
							l_events = queryEvents();
							setEvents(l_events);
							Log.i(TAG, "getEvents()=" + getEvents());

							setListAdapter(getNewScheduleAdapter(getEvents()));
						}

						lastSelectedLocation = index;
						Log.i(TAG,
								"showLocationsDialog2() clicked lastSelectedLocation="
										+ lastSelectedLocation);
						dialog.dismiss();
					}
				});

		builder.show();
	}

	@Override
	public int getNumDays() {

		Log.d(TAG + "-getNumDays():", "before numDays=" + numDays);

		// Only a negative value is resolved: a non-zero "NumDays" argument wins, otherwise the
		// schedule_num_days resource is parsed. For example, NumDays 1 gives 1, and an absent key
		// gives the resource value.
		if (numDays < 0) {
			numDays = this.getArguments().getInt("NumDays", 0);
			if (numDays == 0) {
				numDays = Integer.parseInt(getResources().getString(
						R.string.schedule_num_days));
			}
		}

		Log.d(TAG + "-getNumDays():", "after numDays=" + numDays);
		return numDays;

	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG, "onCreateOptionsMenu()");
		inflater.inflate(R.menu.menu_calendar, menu);
		MenuItem menuitem_mysched = menu.findItem(R.id.menuitem_mysched);

		Log.d(TAG + "-onCreateOptionsMenu():",
				"menuitem_mysched.getItemId()="
						+ menuitem_mysched.getItemId());

		if (isInCalendarView) {
		} else {
		}
		// Both menu items are hidden and disabled whatever the view mode.
		menuitem_mysched.setVisible(false);
		menuitem_mysched.setEnabled(false);

		MenuItem menuitem_filter = menu.findItem(R.id.menuitem_filter);
		menuitem_filter.setVisible(false);
		menuitem_filter.setEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG + "-onOptionsItemSelected():", "item.getItemId()="
				+ item.getItemId());

		// The my-schedule item opens MyScheduleActivity, and the result of the superclass is still
		// returned.
		if (item.getItemId() == R.id.menuitem_mysched) {

			Intent intent = new Intent(getActivity(),
					com.zenvevia.amp.lib.schedule.MyScheduleActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}
}
