/*
 * Shows the user's own schedule by specialising AbstractScheduleFragment. It sets the schedule
 * type to "myschedule", passes a limit of 250 into the base setup and takes its day count from
 * resources.
 */
package com.zenvevia.amp.lib.schedule;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.zenvevia.amp.lib.R;

public class MyScheduleFragment extends AbstractScheduleFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		// The one-argument callback always delegates to the limit overload with 250.
		onActivityCreated(savedInstanceState, 250);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState, int limit){
		super.onActivityCreated(savedInstanceState, limit);
	}
	
	@Override
	public void setScheduleType() {
		setScheduleType("myschedule");
	}
	
	public int getNumDays() {
		boolean hideOldEvents = getResources().getBoolean(R.bool.hide_old_events);
		
		// When hide_old_events is set the count is -1; otherwise it is parsed from the
		// schedule_num_days string, which must hold an integer or parseInt throws
		// NumberFormatException.
		int numDays = hideOldEvents ? -1 : Integer.parseInt(getResources().getString(R.string.schedule_num_days));
		return numDays;
	}
	
	@SuppressLint("NewApi")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set the action bar title    	
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getActionBar().setTitle("My Schedule");
        }
    }
}
