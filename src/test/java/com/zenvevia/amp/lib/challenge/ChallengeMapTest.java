/*
 * Tests a challenge whose objectives are location check-ins shown on its map item, for GPS and
 * tiled maps. A helper adds two spots and two objectives tied to them, starts the app with a
 * location fix at the first spot, and follows the instructions screen to the map's intent. The GPS
 * test steps through the tour legs, checks marker icons, leg text and the route line, then checks
 * in. The tiled test checks tiles and the first objective's info window.
 */
package com.zenvevia.amp.lib.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.TourService;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

public class ChallengeMapTest extends ChallengeTestCase {

	@Test
	public void challengeOnGpsMapShowsObjectiveMarkersCountAndDirections() throws Exception {
		item(220, "Quest Map", "Map", "", 2, 10, "/1/2/", "MapType", "Gps");
		item(200, "Map Quest", "Challenge", "<p>Walk</p>", 2, 9, "/1/2/", "mapitemid", "220", "tourdirectionstype", "walking");
		Intent intent = openChallengeMap();
		final Activity map = launch(intent);
		final GoogleMap[] gmap = new GoogleMap[1];
		// The one-element array lets the lambda hand back the map it finds. The Gate marker is
		// also waited for, because markers arrive after the map appears.
		waitFor(() -> (gmap[0] = findMap(map.getWindow().getDecorView())) != null && marker(gmap[0], "Gate") != null);
		// the start: the first objective, unlocked (in range); the list of objectives and the count
		assertEquals(1, gmap[0].getMarkers().size());
		assertTrue(sameIcon(marker(gmap[0], "Gate"), R.drawable.challenge_detail_unlocked));
		assertEquals("2 more", text(map, R.id.objectives_count_tv));
		assertEquals(2, ((ListView) map.findViewById(R.id.directions_list)).getAdapter().getCount());

		// next (once the leg's directions are in): the leg to the second objective, locked (out of
		// range), with walking directions
		waitForLegs(1);
		map.findViewById(R.id.next_tour_button).performClick();
		// Spot 211 is 0.0014 degrees of latitude and 0.0023 of longitude from the fix, about 270
		// m, which is beyond the 100 radius, so Lake is locked.
		assertTrue(sameIcon(marker(gmap[0], "Lake"), R.drawable.challenge_detail_locked));
		assertTrue(sameIcon(marker(gmap[0], "Gate"), R.drawable.challenge_detail_unlocked));
		assertTrue(text(map, R.id.tour_info_text).contains("Gate to Lake"));
		assertEquals(1, gmap[0].getPolylines().size());
		// With two objectives this leg is the last one, and next is disabled on it.
		assertFalse(map.findViewById(R.id.next_tour_button).isEnabled());

		// previous: back to the start
		map.findViewById(R.id.prev_tour_button).performClick();
		assertEquals(1, gmap[0].getMarkers().size());
		assertTrue(text(map, R.id.tour_info_text).contains("Starting Point"));

		// a tap on the objective's window opens the objective, checked in from where it is
		gmap[0].clickInfoWindow(marker(gmap[0], "Gate"));
		Intent objective = nextStarted(map);
		assertEquals(ChallengeObjectiveDetailActivity.class.getName(), objective.getComponent().getClassName());
		assertEquals("Gate", objective.getStringExtra("Name"));
		Activity detail = launch(objective);
		// Checking in from the fix at spot 210 passes objective 201, which leaves one of the two
		// objectives to do.
		detail.findViewById(R.id.challenge_detail_submit_btn).performClick();
		assertEquals("PASSED", ChallengeObjectiveDBManager.getObjectiveStatusValue(201));
		assertEquals("1 more", text(detail, R.id.challenge_detail_tocomplete_qns_tv));
	}

	/**
	 * Compares icons by pixel content: the expected drawable is decoded from the app's resources
	 * and compared with the marker icon's bitmap.
	 */
	static boolean sameIcon(Marker marker, int drawable) {
		Bitmap expected = ((BitmapDrawable) RuntimeEnvironment.getApplication().getResources().getDrawable(drawable)).getBitmap();
		return marker.getIcon().bitmap.sameAs(expected);
	}

	@Test
	public void challengeOnTiledMapShowsTilesObjectiveMarkersAndCount() throws Exception {
		item(220, "Cave Map", "Map", "", 2, 10, "/1/2/", "MapType", "Tiled", "MapPath", server.getBaseUrl() + "maps/cave.zip",
				"nelat", "30.70", "nelon", "-83.27", "swlat", "30.67", "swlon", "-83.30");
		item(200, "Cave Quest", "Challenge", "<p>Walk</p>", 2, 9, "/1/2/", "mapitemid", "220", "tourdirectionstype", "walking");
		Intent intent = openChallengeMap();
		assertTrue(intent.getBooleanExtra("isTiledMap", false));
		final Activity map = launch(intent);
		final GoogleMap[] gmap = new GoogleMap[1];
		// The tiled map is ready only once a tile overlay is added and an info window is open on
		// the starting marker.
		waitFor(() -> (gmap[0] = findMap(map.getWindow().getDecorView())) != null && !gmap[0].getTileOverlays().isEmpty()
				&& gmap[0].getInfoWindowView() != null);
		// the start: the first objective's marker with its status, and its window with its name
		Marker start = gmap[0].getInfoWindowMarker();
		assertTrue(sameIcon(start, R.drawable.challenge_detail_unlocked));
		// 30.6857 is spot 210's latitude, so the window belongs to the Gate objective.
		assertEquals(30.6857, start.getPosition().latitude, 1e-6);
		assertEquals("1  Gate", ((TextView) gmap[0].getInfoWindowView().findViewById(R.id.map_overlay_objective_name)).getText().toString());
		assertEquals("2 more", text(map, R.id.objectives_count_tv));
	}

	/**
	 * Adds two spots and challenge 200's two check-in objectives at them (the challenge and its map
	 * item 220 are the test's), starts the app at the first spot and passes the instructions: the
	 * intent of the challenge's map.
	 */
	private Intent openChallengeMap() throws Exception {
		location(210, "Spot 210", "Page", 1, 99, "/1/1/", 30.6857, -83.2846);
		location(211, "Spot 211", "Page", 1, 99, "/1/1/", 30.6871, -83.2869);
		// Each objective names its spot through RequiredLocationItemId and unlocks within 100 of
		// it, which the marker icons reflect.
		item(201, "Gate", "ChallengeObjective", "<p>Gate</p>", 200, 1, "/1/200/", "objectivetype", "checkin",
				"RequiredLocationItemId", "210", "LocationUnlockRadius", "100", "providehint", "false");
		item(202, "Lake", "ChallengeObjective", "<p>Lake</p>", 200, 2, "/1/200/", "objectivetype", "checkin",
				"RequiredLocationItemId", "211", "LocationUnlockRadius", "100", "providehint", "false");
		startApp();
		// The fix is set after startApp and on spot 210, so the map sees the user at Gate.
		fix(30.6857, -83.2846);

		Activity instructions = launch(open(200));
		instructions.findViewById(R.id.challenge_instructions_btn).performClick();
		Intent intent = shadowOf(instructions).getNextStartedActivity();
		return intent;
	}

	/** Waits until the tour engine has the directions of the legs. */
	static void waitForLegs(int count) throws Exception {
		// tourLegs is a private static field, so reflection reads it with a null target, and the
		// wait ends when the list holds the wanted number of legs.
		final Field legs = TourService.class.getDeclaredField("tourLegs");
		legs.setAccessible(true);
		waitFor(() -> ((List<?>) legs.get(null)).size() == count);
	}
}
