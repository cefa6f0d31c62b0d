/*
 * Tests the image-based map view, which places geographic points on a bitmap using the map item's
 * corner coordinates. The first test checks the linear placement of a landmark, the live fix dot,
 * saving and restoring the car spot, and the Near Me and search intents. The second checks that a
 * lookup table snaps a fix to its nearest row, that a fix outside the corners is reported, and
 * that a Cartesian map treats locations as pixels. Private view state is read through field, and
 * fixUntil resends fixes until the view reacts.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ImageMapTest extends MapsTestCase {

	@Test
	public void gpsImageMapPlacesFixLandmarkAndCarSpotAndOpensLocationLists() throws Exception {
		// Park Map (item 3, MapType Gps) with its corners: 30.69N,83.29W at the image's top-left
		iep(3, "LocationAware", "true");
		iep(3, "showcarspot", "true");
		// A 200 by 100 image over 0.01 degrees each way, so one pixel spans 0.00005 degrees of
		// longitude across and 0.0001 degrees of latitude down.
		iep(3, "MapUrl", png("park.png", 200, 100, 0x00ff00));
		// minlat is the top edge (30.69) and maxlat the bottom (30.68), so y grows southwards.
		// minlon is the left edge and maxlon the right.
		iep(3, "minlat", "30.69");
		iep(3, "minlon", "-83.29");
		iep(3, "maxlat", "30.68");
		iep(3, "maxlon", "-83.28");
		// BypassLocationPage makes loading item 31 return the map intent checked below instead of
		// a location page.
		iep(31, "BypassLocationPage", "true");
		Activity home = launch(startApp());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is switched on before the map opens, since the fix dot and car-spot
		// button tested below follow a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// the Main Gate location (30.6857, -83.2846) opens the map with itself as landmark
		Intent intent = Factory.getNavigationManager().loadActivityHelper(home, 0, ItemManager.getItemForId(31));
		assertEquals(AmpMapActivity.class.getName(), intent.getComponent().getClassName());
		final AmpMapActivity map = launch(intent);
		final AmpMapView view = map.mapView;
		waitFor(() -> view.getMapImage() != null && !((List<?>) field(view, "places")).isEmpty());
		assertEquals(200, view.getMapImage().getWidth());
		Object place = ((List<?>) field(view, "places")).get(0);
		assertEquals("Main Gate", field(place, "name"));
		MyPoint landmark = field(place, "location");
		// Placement is linear. x = 200 × (-83.2846 + 83.29) / 0.01 = 200 × 0.54 = 108, and y = 100
		// × (30.69 - 30.6857) / 0.01 = 100 × 0.43 = 43. The 0.5 delta allows for rounding.
		assertEquals(200 * 0.54, landmark.x, 0.5);
		assertEquals(100 * 0.43, landmark.y, 0.5);

		// a fix in the middle puts the dot in the middle and offers the car-spot button
		fixUntil(30.685, -83.285, () -> field(view, "currLocPxl") != null);
		// The fix sits at the fraction 0.5 of both spans, hence pixel (100, 50).
		MyPoint dot = field(view, "currLocPxl");
		assertEquals(100, dot.x, 0.5);
		assertEquals(50, dot.y, 0.5);
		View spot = map.findViewById(R.id.mark_my_spot_button);
		assertEquals(View.VISIBLE, spot.getVisibility());
		spot.performClick();
		// The press stores the fix latitude in the mySpotPrefs preferences. The delta covers the
		// double-to-float conversion.
		assertEquals(30.685f, map.getSharedPreferences("mySpotPrefs", Context.MODE_PRIVATE).getFloat("mySpotLatitude", 0), 0.0001);
		MyPoint car = field(view, "mySpotPxl");
		assertEquals(100, car.x, 0.5);
		// opened again, the saved spot is placed once the image is there
		AmpMapView again = ((AmpMapActivity) launch(intent)).mapView;
		// On a second launch the saved spot is read back. Its pixel needs the image size, so the
		// wait covers the image and the places first.
		waitFor(() -> again.getMapImage() != null && !((List<?>) field(again, "places")).isEmpty());
		assertEquals(100, ((MyPoint) field(again, "mySpotPxl")).x, 0.5);

		// Near Me opens the locations list around the fix
		shadowOf(map).clickMenuItem(android.view.Menu.FIRST + 1);
		// The Near Me intent carries the map id 3 and the last fix as a Location extra.
		Intent nearMe = shadowOf(map).getNextStartedActivity();
		assertEquals(LocationsActivity.class.getName(), nearMe.getComponent().getClassName());
		assertTrue(nearMe.getBooleanExtra("nearMe", false));
		assertEquals(3, nearMe.getIntExtra("mapId", 0));
		Location at = nearMe.getParcelableExtra("currLocation");
		assertNotNull(at);
		assertEquals(30.685, at.getLatitude(), 1e-6);

		// a search opens the locations list with the query
		search(map, "gate");
		Intent found = shadowOf(map).getNextStartedActivity();
		assertEquals(LocationsActivity.class.getName(), found.getComponent().getClassName());
		// SearchManager.QUERY is the same "query" key the other tests read.
		assertEquals("gate", found.getStringExtra(SearchManager.QUERY));
		assertEquals(3, found.getIntExtra("mapId", 0));
	}

	@Test
	public void lookupTableSnapsTheFixOffMapIsReportedAndCartesianPlacesByPixels() throws Exception {
		// corners given as north-west and south-east (the map is not rotated)
		iep(3, "LocationAware", "true");
		// With UseLookupTable on, the fix is placed from the Lookup rows rather than from the
		// corners.
		iep(3, "UseLookupTable", "true");
		iep(3, "MapUrl", png("park.png", 200, 100, 0x00ff00));
		iep(3, "nwlat", "30.69");
		iep(3, "nwlon", "-83.29");
		iep(3, "selat", "30.68");
		iep(3, "selon", "-83.28");
		// Each Lookup row pairs a coordinate with an image pixel. Row 1 lies next to the fix sent
		// below and row 2 far from it.
		putRow("Lookup", "Id", 1, "Latitude", 30.685, "Longitude", -83.285, "X", 40, "Y", 70);
		putRow("Lookup", "Id", 2, "Latitude", 30.689, "Longitude", -83.289, "X", 5, "Y", 6);
		// a Cartesian map, whose locations are image pixels (x = longitude, y = latitude)
		item(140, "Cave Plan", "Map", "", 2, 140, "/1/2/");
		iep(140, "MapType", "Cartesian");
		iep(140, "MapUrl", png("plan.png", 300, 200, 0x00ff00));
		// On the Cartesian map, latitude 30.5 and longitude 120.5 are read as the y and x pixels.
		location(141, "Crystal Room", "Location", 140, 141, "/1/2/140/", 30.5, 120.5);
		iep(141, "BypassLocationPage", "true");
		Activity home = launch(startApp());

		final AmpMapActivity map = launch(Factory.getNavigationManager().getIntentForItemId(3));
		final AmpMapView view = map.mapView;
		waitFor(() -> view.getMapImage() != null);
		// the fix is drawn at the table's pixel for the nearest row
		fixUntil(30.6851, -83.2852, () -> field(view, "currLocPxl") != null);
		// Row 1 is about 0.0002 degrees from the fix and row 2 about 0.005, so row 1's pixel (40,
		// 70) wins. The corners alone would give about (96, 49).
		MyPoint dot = field(view, "currLocPxl");
		assertEquals(40, dot.x, 0.01);
		assertEquals(70, dot.y, 0.01);
		TextView status = (TextView) map.findViewById(R.id.status_text);
		// While the fix is on the map, the status text stays hidden.
		assertEquals(View.GONE, status.getVisibility());

		// a fix outside the corners is reported as off the map
		fixUntil(30.60, -83.285, () -> status.getVisibility() == View.VISIBLE);
		// Latitude 30.60 is 0.08 degrees south of the 30.68 bottom edge. fixUntil keeps sending it
		// until the status turns visible.
		assertEquals(map.getString(R.string.location_off_map), status.getText().toString());

		AmpMapActivity plan = launch(Factory.getNavigationManager().loadActivityHelper(home, 0, ItemManager.getItemForId(141)));
		final AmpMapView planView = plan.mapView;
		waitFor(() -> planView.getMapImage() != null && !((List<?>) field(planView, "places")).isEmpty());
		MyPoint room = field(((List<?>) field(planView, "places")).get(0), "location");
		// The expected pixels drop the fractions: 120.5 gives 120 and 30.5 gives 30, within the
		// 0.01 delta.
		assertEquals(120, room.x, 0.01);
		assertEquals(30, room.y, 0.01);
	}
}
