/*
 * Checks the route drawn on the advanced GPS map when the map has a travel destination. With a fix
 * and a working directions server, the map shows a polyline from the fix to the destination, a
 * duration text for each travel mode and a list of steps. Without a fix, or with the server
 * stopped, it shows the matching message instead and no line.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;

import org.junit.Test;

public class DirectionsTest extends MapsTestCase {

	@Test
	public void routeLineDurationAndStepsForEachTravelMode() throws Exception {
		item(60, "Trail Map", "Map", "", 2, 60, "/1/2/");
		iep(60, "MapType", "advancedgps");
		iep(60, "traveldestinationvalue", "30.72,-83.26");
		iep(60, "traveldestinationname", "Lake");
		launch(startApp());
		// The fix is 0.02 degrees south and 0.04 degrees west of the destination. At about 111.2
		// km per degree, 0.02 gives 2224 m, and 0.04 × 111.2 km × cos 30.7° gives about 3824 m.
		fix(30.70, -83.30);

		// 2224 m north, then 3824 m east: 6048 m
		String[][] modes = { { "walking", "1 hour 12 mins walk" }, { "biking", "23 mins bike ride" }, { "driving", "8 mins drive" } };
		for (String[] mode : modes) {
			// Each pass fetches the intent again and sets only its own travelmode.
			Intent intent = Factory.getNavigationManager().getIntentForItemId(60);
			intent.putExtra("travelmode", mode[0]);
			final Activity activity = launch(intent);
			final GoogleMap[] map = new GoogleMap[1];
			// A polyline on the map is the sign that the route has arrived.
			waitFor(() -> (map[0] = findMap(activity.getWindow().getDecorView())) != null && !map[0].getPolylines().isEmpty());
			Polyline line = map[0].getPolylines().get(0);
			LatLng from = line.getPoints().get(0);
			LatLng to = line.getPoints().get(line.getPoints().size() - 1);
			// Only the start latitude (the fix) and the end longitude (the destination) are
			// checked.
			assertEquals(30.70, from.latitude, 1e-9);
			assertEquals(-83.26, to.longitude, 1e-9);
			assertNotNull(marker(map[0], "Lake"));
			assertEquals(mode[1], ((TextView) activity.findViewById(R.id.tour_info_text)).getText().toString());
			ListView steps = activity.findViewById(R.id.directions_list);
			// The step list must hold three rows, the first being the 2224 m leg north.
			assertEquals(3, steps.getAdapter().getCount());
			assertEquals("Head north for 2224 m", steps.getAdapter().getItem(0));
		}
	}

	@Test
	public void withoutAFixOrARouteTheMapSaysSo() throws Exception {
		item(60, "Trail Map", "Map", "", 2, 60, "/1/2/");
		iep(60, "MapType", "advancedgps");
		iep(60, "traveldestinationvalue", "30.72,-83.26");
		launch(startApp());

		Intent intent = Factory.getNavigationManager().getIntentForItemId(60);
		// No fix has been given yet, so the info text must report the location as unknown.
		final Activity noFix = launch(intent);
		waitFor(() -> ((TextView) noFix.findViewById(R.id.tour_info_text)).getText().length() > 0);
		assertEquals(noFix.getString(R.string.location_unknown), ((TextView) noFix.findViewById(R.id.tour_info_text)).getText().toString());

		// the directions server does not answer
		fix(30.70, -83.30);
		// The fix is given before the server is stopped, so only the route is missing. The message
		// and the empty polyline list therefore come from the failed directions request.
		server.stop();
		final Activity noRoute = launch(intent);
		waitFor(() -> ((TextView) noRoute.findViewById(R.id.tour_info_text)).getText().length() > 0);
		assertEquals(noRoute.getString(R.string.directions_unavailable), ((TextView) noRoute.findViewById(R.id.tour_info_text)).getText().toString());
		assertTrue(findMap(noRoute.getWindow().getDecorView()).getPolylines().isEmpty());
	}
}
