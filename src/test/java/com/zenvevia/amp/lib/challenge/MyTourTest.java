/*
 * Builds a custom tour by hand. Three points of interest, each with a page and a location, sit
 * under a map item the tour refers to. The test adds each site through the tour's locations list
 * and the site's own page, reorders and deletes sites in edit mode, then starts the tour on the
 * map. The tour screen is held in an ActivityController and paused while the add screens run, then
 * resumed, so its list reloads each time.
 */
package com.zenvevia.amp.lib.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;
import com.zenvevia.amp.lib.tour.CustomTourActivity;
import com.zenvevia.amp.lib.tour.TourLocationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyTourTest extends ChallengeTestCase {

	@Test
	public void sitesAddedFromTheirPageReorderedDeletedAndStartedOnTheMap() throws Exception {
		item(520, "Sites Map", "Map", "", 2, 11, "/1/2/", "MapType", "advancedgps");
		String[] sites = { "Aviary", "Bridge", "Cave" };
		for (int i = 0; i < 3; i++) {
			item(521 + i, sites[i], "PointOfInterest", "", 520, i + 1, "/1/520/");
			item(531 + i, "Overview", "Page", "<p>" + sites[i] + "</p>", 521 + i, 1, "/1/" + (521 + i) + "/");
			// Sites step 0.002 degrees apart in latitude on one longitude, with location ids
			// matching their item ids, so the map can place each one apart from the others.
			putRow("Location", "Id", 521 + i, "ItemId", 521 + i, "Latitude", 30.68 + i * 0.002,
					"Longitude", -83.28);
		}
		item(500, "My Tour", "Tour", "<p>Your own tour</p>", 2, 10, "/1/2/", "customtour", "true", "tourmapid", "520",
				"mapitemid", "520");
		startApp();

		Intent intent = open(500);
		assertEquals(CustomTourActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<CustomTourActivity> screen = Robolectric.buildActivity(CustomTourActivity.class, intent).setup();
		Activity custom = screen.get();
		ListView list = (ListView) custom.findViewById(android.R.id.list);
		// An empty custom tour has two rows. The row with the Add, Edit and Start buttons is at
		// position 1, so added sites begin at position 2.
		assertEquals(2, list.getAdapter().getCount());

		// Add: the tour map's sites; each one's page adds it to the tour
		for (int i = 0; i < 3; i++) {
			// Each pass picks site i from the three the tour map offers, so the sites are added in
			// list order.
			row(list, 1).findViewById(R.id.add_button).performClick();
			Intent add = shadowOf(custom).getNextStartedActivity();
			// Paused while the other screens run, and resumed after the choice so the list
			// rebuilds with the new site.
			screen.pause();
			assertEquals(TourLocationsActivity.class.getName(), add.getComponent().getClassName());
			Activity locations = launch(add);
			ListView siteList = (ListView) locations.findViewById(android.R.id.list);
			// The locations list fills asynchronously, so all three sites must be present before
			// one is clicked.
			waitFor(() -> siteList.getAdapter() != null && siteList.getAdapter().getCount() == 3);
			// performItemClick goes through the list's item click listener, as a tap on the row
			// would.
			siteList.performItemClick(row(siteList, i), i, i);
			Intent page = nextStarted(locations);
			assertEquals(StandardPoiActivity.class.getName(), page.getComponent().getClassName());
			Activity poi = launch(page);
			poi.findViewById(R.id.addButton).performClick();
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			// Choosing the dialog's first item is the choice that puts the site on this tour, as
			// the rows checked after the loop show.
			shadowOf(choice).clickOnItem(0);
			screen.resume();
		}
		assertEquals("Aviary", TourTest.name(row(list, 2)));
		assertEquals("Bridge", TourTest.name(row(list, 3)));
		assertEquals("Cave", TourTest.name(row(list, 4)));

		// Edit: drag Cave to the top, delete Bridge, Done
		row(list, 1).findViewById(R.id.edit_button).performClick();
		// Cave at row 4 is dropped on row 2, the first site row, giving Cave, Aviary, Bridge. The
		// count stays 5 because a move adds no rows.
		drag(list, 4, 2);
		assertEquals(5, list.getAdapter().getCount());
		// In edit mode a row's next arrow asks to remove it. After the drag, row 4 holds Bridge,
		// as the dialog message confirms.
		row(list, 4).findViewById(R.id.nextarrow).performClick();
		AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(remove).getMessage().toString().contains("Bridge"));
		remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work queued by the dialog click before the count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		// Clicking Edit again leaves edit mode. Pausing and resuming then shows the new order and
		// the removal survive a reload.
		row(list, 1).findViewById(R.id.edit_button).performClick();
		screen.pause().resume();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Cave", TourTest.name(row(list, 2)));
		assertEquals("Aviary", TourTest.name(row(list, 3)));

		// Start: the tour map, starting at the first site
		row(list, 1).findViewById(R.id.start_button).performClick();
		Intent mapIntent = shadowOf(custom).getNextStartedActivity();
		assertEquals(GoogleMapActivity.class.getName(), mapIntent.getComponent().getClassName());
		final Activity map = launch(mapIntent);
		final GoogleMap[] gmap = new GoogleMap[1];
		waitFor(() -> (gmap[0] = ChallengeMapTest.findMap(map.getWindow().getDecorView())) != null
				&& ChallengeMapTest.marker(gmap[0], "Cave") != null);
		// At the start only the first stop has a marker, which is Cave after the reorder.
		assertEquals(1, gmap[0].getMarkers().size());
		// Two stops remain, so there is one leg to wait for before moving to the next stop.
		ChallengeMapTest.waitForLegs(1);
		map.findViewById(R.id.next_tour_button).performClick();
		assertNotNull(ChallengeMapTest.marker(gmap[0], "Aviary"));
	}

	/** Drags the row by its grabber onto the other row. */
	static void drag(ListView list, int from, int to) {
		View row = row(list, from);
		View grabber = row.findViewById(R.id.grabber_icon);
		int[] g = new int[2];
		int[] l = new int[2];
		grabber.getLocationInWindow(g);
		list.getLocationInWindow(l);
		// Centre of the grabber in the list's own coordinates. Both positions are taken in window
		// coordinates and the list's origin is subtracted, because the list reads event positions
		// relative to itself.
		float x = g[0] - l[0] + grabber.getWidth() / 2f;
		float y = g[1] - l[1] + grabber.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The release lands 1 pixel below the target row's top, inside that row rather than on the
		// border with the row above, 10 ms after the press.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, row(list, to).getTop() + 1, 0));
	}
}
