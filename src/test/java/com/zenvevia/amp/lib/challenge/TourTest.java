/*
 * Drives the tour screens under Robolectric from seeded content. A tour menu lists its tours, and
 * a tour lists its stops. The tour's start button opens the GPS map, which steps through route
 * legs with next, previous and quit buttons. A social tour's intro list opens a stop screen that
 * shows the stop's description. tour(...) seeds a tour item with three stop pages and a Location
 * row for each stop; headerWraps and name read back what the list header and rows hold.
 */
package com.zenvevia.amp.lib.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.zenvevia.amp.lib.tour.SocialTourIntroActivity;
import com.zenvevia.amp.lib.tour.SocialTourStopActivity;
import com.zenvevia.amp.lib.tour.TourActivity;
import com.zenvevia.amp.lib.tour.TourMenuActivity;

import org.junit.Test;

public class TourTest extends ChallengeTestCase {

	/** A tour of three stops with their locations, under a parent menu. */
	void tour(int id, int parent, String name, String... ieps) {
		// The tour item has type "Tour", the intro page "<p>name intro</p>", order 1 under its
		// parent, and the extra key/value pairs given as ieps.
		item(id, name, "Tour", "<p>" + name + " intro</p>", parent, 1, "/1/" + parent + "/", ieps);
		String[] stops = { "North Gate", "Fountain", "Lake" };
		// For id 300 the stops get ids 301, 302 and 303, orders 1 to 3 and the path "/1/300/".
		// Each Location row reuses the stop's id as both Id and ItemId and steps 0.002 degrees
		// north and west: 30.68/-83.28, 30.682/-83.282, 30.684/-83.284.
		for (int i = 0; i < 3; i++) {
			item(id + 1 + i, stops[i], "Page", "<p>" + stops[i] + "</p>", id, i + 1, "/1/" + id + "/", "TourStopDescription", "About the " + stops[i]);
			putRow("Location", "Id", id + 1 + i, "ItemId", id + 1 + i, "Latitude", 30.68 + i * 0.002,
					"Longitude", -83.28 - i * 0.002);
		}
	}

	@Test
	public void tourMenuTourStopsAndMapStartNextPreviousQuit() throws Exception {
		// Map item 320 has type "advancedgps"; the tour below points to it through its "mapitemid"
		// extra.
		item(320, "Tour Map", "Map", "", 2, 11, "/1/2/", "MapType", "advancedgps");
		item(330, "Tours", "Menu", "", 2, 10, "/1/2/", "menutype", "tour");
		tour(300, 330, "City Walk", "mapitemid", "320", "tourdirectionstype", "walking");
		startApp();

		Intent intent = open(330);
		assertEquals(TourMenuActivity.class.getName(), intent.getComponent().getClassName());
		Activity menu = launch(intent);
		ListView rows = (ListView) menu.findViewById(android.R.id.list);
		// Row 0 is the header page, so "My Tour" comes first in row 1 and the seeded tour follows
		// in row 2.
		assertEquals("My Tour", name(row(rows, 1)));
		assertEquals("City Walk", name(row(rows, 2)));
		// The header page must hold the tag exactly once after two getView calls, so rebinding the
		// header must not add its content again.
		assertEquals(1, headerWraps(rows, "<p>"));
		// Clicks row 2 with position 2 and id 2.
		rows.performItemClick(row(rows, 2), 2, 2);
		Intent tourIntent = nextStarted(menu);
		assertEquals(TourActivity.class.getName(), tourIntent.getComponent().getClassName());

		Activity tour = launch(tourIntent);
		ListView stops = (ListView) tour.findViewById(android.R.id.list);
		// Rows 2 to 4 hold the stops in order; row 1 holds the start button used below.
		assertEquals("North Gate", name(row(stops, 2)));
		assertEquals("Fountain", name(row(stops, 3)));
		assertEquals("Lake", name(row(stops, 4)));
		assertEquals(1, headerWraps(stops, "<div style="));
		row(stops, 1).findViewById(R.id.start_button).performClick();
		Intent mapIntent = shadowOf(tour).getNextStartedActivity();
		assertEquals(GoogleMapActivity.class.getName(), mapIntent.getComponent().getClassName());

		final Activity map = launch(mapIntent);
		final GoogleMap[] gmap = new GoogleMap[1];
		// Polls until the map view exists and has a "North Gate" marker. The one-slot array lets
		// the lambda hand the found map out, because a captured local must be effectively final.
		waitFor(() -> (gmap[0] = ChallengeMapTest.findMap(map.getWindow().getDecorView())) != null
				&& ChallengeMapTest.marker(gmap[0], "North Gate") != null);
		// Only the starting point has a marker at first, not each of the three stops.
		assertEquals(1, gmap[0].getMarkers().size());
		assertTrue(text(map, R.id.tour_info_text).contains("Starting Point"));
		// Three stops make two legs: North Gate to Fountain and Fountain to Lake.
		ChallengeMapTest.waitForLegs(2);
		// The first next click moves from the starting point to the first leg and fills the
		// directions list. The second reaches the last leg, which disables next.
		map.findViewById(R.id.next_tour_button).performClick();
		assertTrue(text(map, R.id.tour_info_text).contains("North Gate to Fountain"));
		assertTrue(((ListView) map.findViewById(R.id.directions_list)).getAdapter().getCount() > 0);
		map.findViewById(R.id.next_tour_button).performClick();
		assertTrue(text(map, R.id.tour_info_text).contains("Fountain to Lake"));
		assertFalse(map.findViewById(R.id.next_tour_button).isEnabled());
		// Previous steps back from the last leg to the first.
		map.findViewById(R.id.prev_tour_button).performClick();
		assertTrue(text(map, R.id.tour_info_text).contains("North Gate to Fountain"));
		map.findViewById(R.id.quit_btn).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void socialTourIntroListsStopsThatOpenTheirScreen() throws Exception {
		// The "tourtype" value "social" sends the tour, here directly under parent 2, to
		// SocialTourIntroActivity instead of TourActivity.
		tour(400, 2, "Art Walk", "tourtype", "social");
		startApp();

		Intent intent = open(400);
		assertEquals(SocialTourIntroActivity.class.getName(), intent.getComponent().getClassName());
		Activity intro = launch(intent);
		ListView stops = (ListView) intro.findViewById(android.R.id.list);
		// The second stop, Fountain, sits at position 3.
		assertEquals("Fountain", name(row(stops, 3)));
		stops.performItemClick(row(stops, 3), 3, 3);
		Intent stopIntent = shadowOf(intro).getNextStartedActivity();
		assertEquals(SocialTourStopActivity.class.getName(), stopIntent.getComponent().getClassName());
		Activity stop = launch(stopIntent);
		// The stop screen shows the "TourStopDescription" extra seeded by tour().
		assertEquals("About the Fountain", ((TextView) stop.findViewById(R.id.description)).getText().toString());
	}

	/** How often the list's header page holds the wrapping tag, after the list has built the header twice. */
	static int headerWraps(ListView list, String tag) {
		// The header is built once fresh, then again with itself as the convert view, so the count
		// reflects a reused header.
		View header = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(0, header, list);
		// Reads the data of the last loadDataWithBaseURL call on the header's WebView.
		String html = shadowOf((WebView) header.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		// The tag is used as a regular expression. A limit of -1 keeps trailing empty pieces, so n
		// matches always give n + 1 pieces: for example, "<p>a</p>" split on "<p>" gives ["",
		// "a</p>"], which counts 1.
		return html.split(tag, -1).length - 1;
	}

	/**
	 * Returns the text of the row's R.id.name TextView.
	 */
	static String name(android.view.View row) {
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}
}
