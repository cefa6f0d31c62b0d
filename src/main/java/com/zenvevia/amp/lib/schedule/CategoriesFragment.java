/*
 * Builds the list of event categories shown as a menu and opens the schedule for a tapped
 * category. populateMenuItems reads the fragment arguments to choose either one given day or a
 * span of days starting today. It stores that choice in isOneDay and categoryDate and asks the
 * event service for the categories. handleItemClick reuses those two fields to build the
 * navigation intent, so populateMenuItems must run first.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Intent;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CategoriesFragment extends AbstractMenuFragment {
	
	private final String TAG = "CategoriesFragment";
    @Inject EventService eventSvc;
    private Calendar categoryDate;
    private boolean isOneDay;
    
    @Override
    public List<Item> populateMenuItems(int categoryId) {
        List<Item> categories;
        // A category id of 0 returns an empty list without reading the arguments, so isOneDay and
        // categoryDate keep whatever values they held before.
        if (categoryId == 0) {
        	categories = new ArrayList<Item>();
        } 
        else {
        	isOneDay = getArguments().getBoolean("isOneDay",false);
        	Calendar searchStartDate = Calendar.getInstance();
        	int numSearchDays;
        	if (isOneDay){
        		// In one-day mode the "Date" argument must hold a Calendar; it becomes both the
        		// search start and the date handed on when a category is clicked.
        		searchStartDate = (Calendar)getArguments().getSerializable("Date");
        		numSearchDays = 1;
        		categoryDate = searchStartDate;
        	} else{
        		categoryDate = null;
        		// Multi-day searches start at the beginning of the current day rather than the
        		// current moment.
        		searchStartDate.set(Calendar.HOUR_OF_DAY, 0);
        		searchStartDate.set(Calendar.MINUTE, 0);
        		searchStartDate.set(Calendar.SECOND, 0);
        		// The day count comes from a string resource and must parse as an integer, or
        		// parseInt throws NumberFormatException.
        		numSearchDays = Integer.parseInt(getResources().getString(R.string.schedule_num_days));
        	}
        	categories = eventSvc.getCategoriesForEvents(searchStartDate, false, numSearchDays, categoryId);
        }
        return categories;
    }
    
    @Override
    public void handleItemClick(long id, int position) {
        // The click id is used as an index into the menu list, so it must be a list position, not
        // an item id.
        Item item = getMenuItems().get((int)id);
        Intent i = Factory.getNavigationManager().getScheduleForCategory(getRootItem(), rootId, isOneDay, categoryDate, item.getId());
        Log.d(TAG,"putting name:"+item.getName());
        // The navigation manager may return null, and then no dialog is shown and nothing is
        // started.
        if(i != null) {
        	i.putExtra("Name", item.getName());
        	showLoadingDialog(i.getStringExtra("Name"));
            startActivity(i);
        }
    }

}
