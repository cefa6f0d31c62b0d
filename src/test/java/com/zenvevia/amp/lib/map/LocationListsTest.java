/*
 * Covers the nearest-location finder item in its list and map forms. One test builds 25 campground
 * sites spaced 0.001 degrees north of the fix. It checks the twenty-row cap, the distance text,
 * filtering by keyword, the map of nearby markers, and the alert shown with GPS off. The other
 * test opens the map form before any fix has arrived. Every finder points at the Campground map
 * through mapid and lists the locations under it.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.NearestLocationActivity;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationListsTest extends MapsTestCase {

	@Test
	public void nearestFinderListsTheTwentyNearestShowsThoseAroundOnAMapAndAlertsWithLocationOff() throws Exception {
		item(110, "Nearest", "NearestLocationFinder", "", 2, 110, "/1/2/");
		iep(110, "mapid", "120");
		item(120, "Campground", "Map", "", 2, 120, "/1/2/");
		// Sites are written from 25 down to 1, so the ascending order checked later is not just
		// the order the rows were added.
		for (int i = 25; i >= 1; i--) {
			// Site i is i × 0.001 degrees north of the fix, about i × 111 m away.
			location(120 + i, String.format("Site %02d", i), "Location", 120, 120 + i, "/1/2/120/", 30.70 + i * 0.001, -83.30);
		}
		// a finder limited to the Showers keyword; a location without a position (0,0) is left out
		item(111, "Showers", "NearestLocationFinder", "", 2, 111, "/1/2/");
		iep(111, "mapid", "120");
		iep(111, "FilterKeywords", "Showers");
		// Nowhere also carries the Showers keyword, so its absence from the filtered list comes
		// from its 0,0 position.
		location(150, "Nowhere", "Location", 120, 150, "/1/2/120/", 0, 0);
		// a finder shown as a map: the markers of the locations within the near-me radius (1000 m)
		item(112, "Around Me", "NearestLocationFinder", "", 2, 112, "/1/2/");
		iep(112, "mapid", "120");
		iep(112, "locationdisplayviewtype", "map");
		// Keyword 9 is linked to item 123, which is Site 03, and to Nowhere, item 150.
		putRow("Keywords", "Id", 9, "Keyword", "Showers");
		putRow("ItemKeywords", "ID", 9, "ItemID", 123, "KeywordID", 9);
		putRow("ItemKeywords", "ID", 10, "ItemID", 150, "KeywordID", 9);
		launch(startApp());
		fix(30.70, -83.30);

		Intent intent = Factory.getNavigationManager().getIntentForItemId(110);
		assertEquals(NearestLocationActivity.class.getName(), intent.getComponent().getClassName());
		final Activity activity = launch(intent);
		final ListView[] list = new ListView[1];
		waitFor(() -> (list[0] = find(activity.getWindow().getDecorView(), ListView.class)) != null
				&& list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0);
		// All 25 sites have a position, but only 20 rows are listed, nearest first.
		assertEquals(20, list[0].getAdapter().getCount());
		View first = list[0].getAdapter().getView(0, null, list[0]);
		assertEquals("Site 01", ((TextView) first.findViewById(R.id.name)).getText().toString());
		// Site 01 is about 111 m away, or 0.069 miles. This is shown to two places without a
		// leading zero.
		assertEquals(".07 miles", ((TextView) first.findViewById(R.id.distance)).getText().toString());
		View last = list[0].getAdapter().getView(19, null, list[0]);
		assertEquals("Site 20", ((TextView) last.findViewById(R.id.name)).getText().toString());
		// Site 20 is 0.02 degrees away, about 2224 m or 1.382 miles.
		assertEquals("1.38 miles", ((TextView) last.findViewById(R.id.distance)).getText().toString());

		final Activity showers = launch(Factory.getNavigationManager().getIntentForItemId(111));
		final ListView[] filtered = new ListView[1];
		waitFor(() -> (filtered[0] = find(showers.getWindow().getDecorView(), ListView.class)) != null
				&& filtered[0].getAdapter() != null && filtered[0].getAdapter().getCount() > 0);
		// Only Site 03 both carries the keyword and has a position.
		assertEquals(1, filtered[0].getAdapter().getCount());
		View only = filtered[0].getAdapter().getView(0, null, filtered[0]);
		assertEquals("Site 03", ((TextView) only.findViewById(R.id.name)).getText().toString());

		Intent aroundMe = Factory.getNavigationManager().getIntentForItemId(112);
		assertEquals(GoogleMapActivity.class.getName(), aroundMe.getComponent().getClassName());
		final Activity mapActivity = launch(aroundMe);
		final GoogleMap[] map = new GoogleMap[1];
		// Waiting for Site 01 means the near-me markers have been added before they are listed.
		waitFor(() -> (map[0] = findMap(mapActivity.getWindow().getDecorView())) != null && marker(map[0], "Site 01") != null);
		StringBuilder near = new StringBuilder();
		for (Marker m : map[0].getMarkers()) {
			near.append(near.length() == 0 ? "" : ", ").append(m.getTitle());
		}
		// Sites 01 to 09 are shown. Site 10, about 1112 m away, is not among the markers.
		assertEquals("Site 01, Site 02, Site 03, Site 04, Site 05, Site 06, Site 07, Site 08, Site 09", near.toString());
		// The camera centres on the fix latitude.
		assertEquals(30.70, map[0].getCameraPosition().target.latitude, 1e-6);

		// with location off: the alert, and no rows
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With the provider off, the relaunched first finder must show the location_not_enabled
		// alert.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final Activity off = launch(intent);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.location_not_enabled), shadowOf(alert).getMessage().toString());
		ListView empty = find(off.getWindow().getDecorView(), ListView.class);
		assertNotNull(empty);
		// The list may have no adapter at all, which counts as zero rows.
		assertEquals(0, empty.getAdapter() == null ? 0 : empty.getAdapter().getCount());
	}

	@Test
	public void nearestFinderMapOpensBeforeTheFirstFix() throws Exception {
		item(112, "Around Me", "NearestLocationFinder", "", 2, 112, "/1/2/");
		iep(112, "mapid", "120");
		iep(112, "locationdisplayviewtype", "map");
		item(120, "Campground", "Map", "", 2, 120, "/1/2/");
		location(121, "Site 01", "Location", 120, 121, "/1/2/120/", 30.701, -83.30);
		launch(startApp());

		// no fix yet: the map still loads, without near-me markers
		final Activity mapActivity = launch(Factory.getNavigationManager().getIntentForItemId(112));
		final GoogleMap[] map = new GoogleMap[1];
		waitFor(() -> (map[0] = findMap(mapActivity.getWindow().getDecorView())) != null);
		// Site 01 is near enough to appear as a marker once a fix exists, as the test above shows.
		// The zero count here comes from the missing fix, not from distance.
		assertEquals(0, map[0].getMarkers().size());
	}
}
