/*
 * Shows the results of a schedule search, optionally limited to events within a distance of the
 * user. setupSearchFilters reads the query, keywords, date range and distance from the arguments,
 * and requests location updates when a distance is set. queryEvents searches the event service and
 * then keeps the events that are within range of the last known location. A distance search that
 * runs before any location fix returns no events; onLocationChanged stops the updates and reloads
 * when the first fix arrives.
 */
package com.zenvevia.amp.lib.schedule;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleSearchResultsFragment extends ScheduleFragment implements AmpLocationListener {
	@Inject private AmpLocationManager locMan;
	/**
	 * EVENTS_LIMIT is 101, so the cap on kept events, EVENTS_LIMIT - 1, is 100.
	 */
	protected int EVENTS_LIMIT = 100 + 1;
	
	int maxDistance;
	Calendar fromDate;
	Calendar toDate;
	String searchQuery;
	String[] keywords;
	private static String TAG = "ScheduleSearchResultsFragment";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().getIntent().putExtra("Name", "Schedule Search Results");
	}

	@Override
	protected void setupSearchFilters() {
		// -1 means no distance filter and no location updates.
		maxDistance = getArguments().getInt("DistanceFilter", -1);
		
		int fromYear = getArguments().getInt("FromYear", -1);
		int fromMonth = getArguments().getInt("FromMonth", -1);
		int fromDay = getArguments().getInt("FromDay", -1);
		Log.d(TAG, "from:" + fromMonth + "/" + fromDay + "/" + fromYear);
		// A bound is set only when all three parts are present, and the month goes to
		// GregorianCalendar unchanged, which counts months from 0.
		if(fromYear != -1 && fromMonth != -1 && fromDay != -1)
			fromDate = new GregorianCalendar(fromYear, fromMonth, fromDay, 0, 0, 0);
		
		int toYear = getArguments().getInt("ToYear", -1);
		int toMonth = getArguments().getInt("ToMonth", -1);
		int toDay = getArguments().getInt("ToDay", -1);
		Log.d(TAG, "to:" + toMonth + "/" + toDay + "/" + toYear);
		if(toYear != -1 && toMonth != -1 && toDay != -1)
			toDate = new GregorianCalendar(toYear, toMonth, toDay, 23, 59, 59);
		
		keywords = getArguments().getStringArray("Keywords");
		searchQuery = getArguments().getString("SearchQuery");
		
		if(maxDistance != -1)
			locMan.requestLocationUpdates(this);
	}
	
	@Override
	public List<Event> queryEvents() {
		// The start and limit arguments are not used by queryEvents(int, int), so the search
		// returns whatever searchEvents yields.
		List<Event> tempEvents = queryEvents(0, EVENTS_LIMIT + 1);
		List<Event> actualEvents = new ArrayList<Event>();
		
		//If we are using distance to filter, keep only the events within range of the user's location
		if(maxDistance != -1) {
			Location myLocation = locMan.getLastLocation();
			if(myLocation == null) {
				Log.d(TAG, "invalid user location");
				// Without a known location, a distance search yields no events until the first fix.
				return actualEvents;
			}
			
			Log.d(TAG, "user location:" + myLocation.getLatitude() + "," + myLocation.getLongitude());
			
			// Events without a location are skipped. distanceTo gives metres, which are converted
			// to miles; for example, with maxDistance 5 an event 4.2 miles away is kept, and the
			// loop stops once 100 events are kept.
			for(Event event : tempEvents) {
				AmpLocation ampLoc = event.getLocation();
				if(ampLoc != null) {
					double distance = ampLoc.getLocation().distanceTo(myLocation);
					double distanceInMiles = DistanceConverter.toMiles(distance);
					Log.d(TAG, "location:" + ampLoc.getLatitude() + "," + ampLoc.getLongitude() + " distance:" + distance + " miles:" + distanceInMiles);
					if(distanceInMiles <= maxDistance)
						actualEvents.add(event);
						
					if(actualEvents.size() >= EVENTS_LIMIT - 1)
						break;
				}
			}
		} else {
			//otherwise, set the events to a subset of at most EVENTS_LIMIT - 1 and return the data set as is
			int end = tempEvents.size();
			// Only the first 100 results go to setEvents; for example, 150 results give the
			// sublist from 0 to 100.
			if(end > EVENTS_LIMIT - 1)
				end = EVENTS_LIMIT - 1;
			setEvents(tempEvents.subList(0, end));
			actualEvents = tempEvents;
		}
		
		return actualEvents;
	}
	
	@Override
	public ArrayList<Event> queryEvents(int start, int limit) {
		ArrayList<Event> events;

		Log.d(TAG, "Getting events...");

		events = getEventSvc().searchEvents(searchQuery, fromDate, toDate, false, keywords);

		return events;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates are removed first, so only the first fix triggers a reload.
		locMan.removeUpdates(this);
		// A distance search queried before this first fix found no events; it is queried again.
		new LoadEventsTask().execute();
	}

	@Override
	public void onLocationSourceUnavailable() {
	}
}
