/*
 * Shows one event page and lets the user add it to or remove it from My Schedule. On creation it
 * takes the Event and the Expired flag, and a background task then asks the event service whether
 * the event is scheduled and refreshes the menu. Both the menu item and the interaction bar's left
 * button lead to updateSchedule. It changes the service state and may pass the event to the
 * external calendar. It then flips the local flag and updates the visible row and adapter data of
 * the shared schedule list.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.web.PageFragment;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

public class EventFragment extends PageFragment{

	@Inject
	EventService eventSvc;
	
	private static final String TAG = "EventFragment";
	/**
	 * One id is used to remove the old schedule menu entry, add the new one and recognise its
	 * selection.
	 */
	private static final int SCHEDULE = 4;
	
	/**
	 * Written by the background task and by updateSchedule; it stays false until the task
	 * finishes, so the menu first offers Add.
	 */
	private boolean inMySchedule;
	private int eventId;
	private boolean expired = false;
	
	private Event event;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.event = (Event)getItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View myView = super.onCreateView(inflater, container, savedInstanceState);
    	// onPrepareOptionsMenu reads this to decide whether the schedule item appears at all.
    	expired = getArguments().getBoolean("Expired", false);
    	return myView;
    }
    
    @Override
    public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
            setupEvent();
            
    }
	
	private void setupEvent() {
        // A missing EventId argument defaults to 0, and that 0 is then sent to the service.
        eventId = getArguments().getInt("EventId", 0);
        CheckMyScheduleTask task = new CheckMyScheduleTask();
        task.execute();
    }
	
	@Override
	public void setupLandmarkId() {
            // The event-based lookup is tried first; when it returns zero or less, the plain id
            // lookup on the same rootId is used.
            int landmarkId = LocationInfoManager.getLocationIdForEventId(rootId);
            if (landmarkId <= 0) {
                landmarkId = LocationInfoManager.getLocationIdForId(rootId);
            }
            setLandmarkId(landmarkId);
	}
	
	/**
	 * Setup menu items for this activity.  Differs depending on expired or not.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (!expired) {
			// Removing before adding means each menu refresh leaves a single schedule entry
			// carrying the current label.
			menu.removeItem(SCHEDULE);
			String menuText;
			if(inMySchedule)
				menuText = "Remove from My Schedule";
			else
				menuText = "Add to My Schedule";
			menu.add(0, SCHEDULE, 2, menuText).setIcon(R.drawable.icon_schedule);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		switch (item.getItemId()) {
			case SCHEDULE:
				// -1 means no list position, and then updateSchedule leaves the list views
				// untouched.
				int position = getActivity().getIntent().getIntExtra("EventPosition", -1);
				updateSchedule(position);
				selected = true;
				break;
			default:
				// Other items go to the base class, but its result is dropped and false is
				// returned.
				super.onOptionsItemSelected(item);
				break;
		}
		return selected;
	}
	
	@Override
	protected String getHeaderDetail() {
		return event != null ? "Time- " + event.getStartTimeString() : null;
	}
	
	@Override
	protected String getAlternateTitle() {
		return getResources().getString(R.string.page_title_event);
	}
	
	@Override
    protected void setupInteractionBar(View content) {
		super.setupInteractionBar(content);
		interactionBar.setUseScheduleOption(true);
	}

	@Override
	public boolean isLeftButtonSelected() {
		return inMySchedule;
	}
	
	@Override
	public void toggleLeftButton() {
		int position = getActivity().getIntent().getIntExtra("EventPosition", -1);
		updateSchedule(position);
	}
	
	/**
	 * Toggles the event in My Schedule. On ICS and later, when local native reminders
	 * are enabled, a newly added event is also passed to the external calendar.
	 * @param position position of the event in the schedule list, or -1
	 */
	public void updateSchedule(int position){
		// inMySchedule still holds the old state here, so the service receives its negation, the
		// new target state.
		eventSvc.updateMySchedule(eventId, !inMySchedule);
		boolean remindersEnabled = false;
		String setting = LibraryApplication.getAppDomainSetting("scheduledremindertype");
		// A missing or blank setting leaves reminders off; otherwise the value is compared
		// ignoring case.
		if(setting != null && setting.trim().length() > 0)
			remindersEnabled = setting.equalsIgnoreCase("localnative");
		// Because inMySchedule is not yet flipped, false here means the event is being added, so
		// only additions reach the external calendar. The Event sent is rebuilt from the fragment
		// arguments, not taken from the stored event.
		if (!inMySchedule && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && remindersEnabled) {
			Event e = new Event();
			e.setName(getArguments().getString("Name"));
			e.setId(rootId);
			e.setStartDateString(getArguments().getString("StartDate"));
			e.setStartTimeString(getArguments().getString("StartTime"));
			e.setEndDate((Date)getArguments().getSerializable("EndDate"));
			e.setLocationName(getArguments().getString("Location"));
			eventSvc.handleExternalCalendarAdd(getActivity(), e);
		}
		inMySchedule = !inMySchedule;
		
		if(position != -1)
		{
			ListView lv = AbstractScheduleFragment.getEventListView();
			// Child views exist only for visible rows, so the position is turned into a child
			// index. With position 12 and first visible 10, child 2 is used; an off-screen row
			// gives null.
			int offset = lv.getFirstVisiblePosition();
			View result = lv.getChildAt(position-offset);
			
			if(result != null)
			{
				ToggleButton cb = (ToggleButton) result.findViewById(R.id.nextarrow);
				cb.setChecked(inMySchedule);
				Log.d(TAG,"nextarrow checked?: "+cb.isChecked());
				// Finds the adapter entry whose id equals rootId and updates its flag. In My
				// Schedule view it also removes that entry. The break stops after the first match,
				// so the loop never runs on past a removal.
				List<Event> items = ((AbstractScheduleFragment.ScheduleAdapter)lv.getAdapter()).menuItems;
				for(int i = 0; i < items.size() ; i++)
				{
					if(items.get(i).getId() == rootId)
					{
						((AbstractScheduleFragment.ScheduleAdapter)lv.getAdapter()).menuItems.get(i).setMySchedule(inMySchedule);
						boolean showMySchedule = getActivity().getIntent().getBooleanExtra("MySchedule", false);
						if(showMySchedule)
							((AbstractScheduleFragment.ScheduleAdapter)lv.getAdapter()).menuItems.remove(i);
						break;
					}
				}
			}
			
			// The adapter is notified only in My Schedule view, where an entry may have been
			// removed; elsewhere only the toggle button was changed directly.
			boolean showMySchedule = getActivity().getIntent().getBooleanExtra("MySchedule", false);
			if(showMySchedule)
				((AbstractScheduleFragment.ScheduleAdapter)lv.getAdapter()).notifyDataSetChanged();
			
		}
	}
	
	private class CheckMyScheduleTask extends AsyncTask<Void, Void, Void> {
		@Override
        protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the menu reads the result only after onPostExecute
			// invalidates it.
			inMySchedule = eventSvc.getMySchedule(eventId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The fragment may be detached by the time the task finishes, in which case
			// getActivity returns null and no refresh happens.
			if (getActivity() != null)
				getActivity().supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	protected String getShareUrl()
	{
		// With no event, an empty string is returned instead of a link.
		return event != null ? "http://s.amp.example/e/"+event.getItemId() : "";
	}
}
