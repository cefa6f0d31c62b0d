/*
 * Robolectric test of the schedule search results screen, driven only by intent extras:
 * SearchQuery matches text, DistanceFilter limits events by miles from the device. Each search
 * launches ScheduleSearchResultsActivity, polls until its list has an adapter, then reads the row
 * labels. The test seeds one item with a location row and three events. It then checks text
 * queries, a distance search opened before any location fix, and distance combined with a query.
 */
package com.zenvevia.amp.lib.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class ScheduleSearchTest extends ScheduleTestCase {

	/**
	 * Carries no extras, so each caller adds SearchQuery, DistanceFilter or both through the
	 * chained putExtra calls.
	 */
	private static Intent search() {
		return new Intent(RuntimeEnvironment.getApplication(), ScheduleSearchResultsActivity.class);
	}

	private static java.util.List<String> found(Intent intent) throws Exception {
		final Activity results = launch(intent);
		// A one-slot array lets the anonymous Callable hand the ListView it finds back out, since
		// a captured local must stay effectively final.
		final ListView[] list = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				list[0] = (ListView) results.findViewById(android.R.id.content).findViewById(android.R.id.list);
				return list[0] != null && list[0].getAdapter() != null;
			}
		});
		return rows(list[0]);
	}

	@Test
	public void queryAndDistanceFilterListTheMatchingEvents() throws Exception {
		item(33, "Far Field", "Location", "<p>Far Field</p>", 3, 3, "/1/3/");
		// Places item 33 about 0.81 degrees of latitude, roughly 56 miles, north of the fix
		// simulated below, so it lies outside 5 miles but inside 100.
		putRow("Location", "Id", 3, "ItemId", 33, "Latitude", 31.5, "Longitude", -83.28);
		putEvent(1, 41, 32, 4, 1, 10);
		putEvent(2, 42, 31, 4, 2, 19);
		putEvent(3, 43, 33, 4, 3, 15);
		startApp();

		// the name, the content or a keyword ("Shows") holds the query
		assertEquals(Arrays.asList("Dolphin Show"), found(search().putExtra("SearchQuery", "show")));
		assertEquals(Arrays.asList("Spring Concert"), found(search().putExtra("SearchQuery", "open-air")));

		// within 5 miles of the device at the main gate: a search opened before the first fix lists
		// its events once the fix arrives
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Permission is granted but no fix exists yet, so this screen must start with an empty
		// list and fill it only when the location arrives.
		Activity waiting = launch(search().putExtra("DistanceFilter", 5));
		ListView waitingList = (ListView) waiting.findViewById(android.R.id.content).findViewById(android.R.id.list);
		waitFor(() -> waitingList.getAdapter() != null);
		assertEquals(Arrays.asList(), rows(waitingList));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.6857);
		here.setLongitude(-83.2846);
		// The fix is stamped with the current time so it counts as a fresh reading.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Polling for exactly two rows waits on the update that the fix triggers.
		waitFor(() -> rows(waitingList).size() == 2);
		assertEquals(Arrays.asList("Dolphin Show", "Night Parade"), rows(waitingList));
		assertEquals(Arrays.asList("Dolphin Show", "Night Parade"), found(search().putExtra("DistanceFilter", 5)));
		assertEquals(Arrays.asList("Night Parade"), found(search().putExtra("DistanceFilter", 5).putExtra("SearchQuery", "parade")));
		// Widening the radius to 100 miles takes in the far item's location as well.
		assertEquals(Arrays.asList("Dolphin Show", "Night Parade", "Spring Concert"), found(search().putExtra("DistanceFilter", 100)));
	}
}
