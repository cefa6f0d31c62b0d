/*
 * Shows the events of a single day. It inflates the day_event layout through the schedule base
 * class and titles the screen with the date from the "Date" argument. It also reports a span of
 * one day. Its options menu always hides the filter item and hides the My Schedule item in
 * calendar view. Choosing My Schedule opens MyScheduleActivity, and the selection is still passed
 * to the base class.
 */
package com.zenvevia.amp.lib.schedule;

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
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DayEventFragment extends AbstractScheduleFragment{
	@Inject EventService eventSvc;
	private static final String TAG = "DayEventFragment";
	
	/**
	 * Inside onActivityCreated, the parameter of the same name shadows this field, so the value
	 * passed in there goes to the base class, not this 50.
	 */
	protected int EVENTS_LIMIT = 50;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "oncreateView");
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.day_event);
    }
	
	@Override
	public void onActivityCreated(Bundle bundle, int EVENTS_LIMIT){
		super.onActivityCreated(bundle, EVENTS_LIMIT);

    	Log.d(TAG, "Getting events...");
		// The "Date" argument must be a Calendar; if it is absent, cal is null and cal.getTime()
		// throws.
		Calendar cal = (Calendar)getArguments().getSerializable("Date");

		// The pattern comes from a string resource, and this constructor formats with the device's
		// default locale.
		SimpleDateFormat format = new SimpleDateFormat(this.getString(R.string.day_event_format));
		TextView tv = (TextView) getView().findViewById(R.id.dayEventTitleTV);
		tv.setText(format.format(cal.getTime()));
		setTextColor(tv);
	}

	@Override
	public int getNumDays() {
		return 1;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            Log.i(TAG, "onCreateOptionsMenu()");
            inflater.inflate(R.menu.menu_calendar, menu);
            MenuItem menuitem_mysched = menu.findItem(R.id.menuitem_mysched);
            boolean isCalendar = isInCalendarView;
            if (isCalendar) {
                    menuitem_mysched.setVisible(false);
                    menuitem_mysched.setEnabled(false);
            }
            
            MenuItem menuitem_filter = menu.findItem(R.id.menuitem_filter);
            // The filter item is hidden and disabled in every case on this screen.
            menuitem_filter.setVisible(false);
            menuitem_filter.setEnabled(false);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.menuitem_mysched) {
                    Intent ii = new Intent(getActivity(), MyScheduleActivity.class);
                    startActivity(ii);
            }
            // The base class receives every selection, including My Schedule after the new
            // activity has been started.
            return super.onOptionsItemSelected(item);
    }

}
