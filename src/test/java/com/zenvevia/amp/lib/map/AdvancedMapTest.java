/*
 * Drives the Google-map screens end to end. Each test writes map and location rows through the
 * fixture helpers, starts the app, resolves the map item through the navigation manager and
 * launches its intent. It then polls the live activity until the map, markers, slider or tiles
 * appear. The first test checks centring on a landmark, info-window clicks and the Near Me and
 * search intents. The second checks category pins toggled from the slider and tiles laid from a
 * downloaded zip.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;

import org.junit.Test;

public class AdvancedMapTest extends MapsTestCase {

	/**
	 * Map 60 holds two child locations, one on each side of the fix the first test gives. With
	 * filterkeywords set to a star, both are expected as markers.
	 */
	private void trailMap() {
		item(60, "Trail Map", "Map", "", 2, 60, "/1/2/");
		iep(60, "MapType", "advancedgps");
		iep(60, "filterkeywords", "*");
		location(61, "Rapids", "Location", 60, 61, "/1/2/60/", 30.70, -83.30);
		location(62, "Lake", "Location", 60, 62, "/1/2/60/", 30.72, -83.26);
	}

	@Test
	public void advancedMapShowsLocationsOpensThemAndListsNearMeAndSearch() throws Exception {
		trailMap();
		// Rapids gets this behaviour, so clicking its info window below is expected to start
		// nothing.
		iep(61, "LocationSelectionBehavior", "none");
		launch(startApp());
		fix(30.71, -83.28);

		// The class check shows that the advancedgps map type resolves to the Google map activity.
		// The LandmarkId extra is added afterwards to centre the map on Lake.
		Intent intent = Factory.getNavigationManager().getIntentForItemId(60);
		assertEquals(GoogleMapActivity.class.getName(), intent.getComponent().getClassName());
		intent.putExtra("LandmarkId", 62);
		final Activity activity = launch(intent);
		// A one-element array lets the polling lambda, which may only capture effectively final
		// locals, hand the found map back out.
		final GoogleMap[] map = new GoogleMap[1];
		// Waiting for the Rapids marker as well as the map means the markers are in place before
		// Lake is looked up.
		waitFor(() -> (map[0] = findMap(activity.getWindow().getDecorView())) != null && marker(map[0], "Rapids") != null);
		Marker lake = marker(map[0], "Lake");
		assertNotNull(lake);
		// the camera is on the landmark, whose window is open
		assertEquals(30.72, map[0].getCameraPosition().target.latitude, 1e-6);
		assertEquals(-83.26, map[0].getCameraPosition().target.longitude, 1e-6);
		assertEquals(lake, map[0].getInfoWindowMarker());

		// a click on the window opens the location's item
		map[0].clickInfoWindow(lake);
		// getNextStartedActivity takes the next queued start, so each check consumes the intent
		// its own click produced. The null check below relies on that queue being empty again.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals("Lake", opened.getStringExtra("Name"));
		// one whose selection behaviour is none opens nothing
		map[0].clickInfoWindow(marker(map[0], "Rapids"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Near Me and search open the locations list for this map
		shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 1);
		// The Near Me intent must carry this map's id, 60, as mapId.
		Intent nearMe = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationsActivity.class.getName(), nearMe.getComponent().getClassName());
		assertTrue(nearMe.getBooleanExtra("nearMe", false));
		assertEquals(60, nearMe.getIntExtra("mapId", 0));
		// The query reaches the list intent unchanged, in lower case.
		search(activity, "lake");
		Intent found = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationsActivity.class.getName(), found.getComponent().getClassName());
		assertEquals("lake", found.getStringExtra("query"));
		assertEquals(60, found.getIntExtra("mapId", 0));
	}

	@Test
	public void sliderCategoriesShowAndHidePinsAndTiledGpsMapLaysTiles() throws Exception {
		// A tiled GPS map whose tiles come from a zip on the test server and whose bounds are the
		// four corner values. showslidermenu turns on the category bar.
		item(70, "Zoo Map", "Map", "", 2, 70, "/1/2/");
		iep(70, "MapType", "Tiled");
		iep(70, "TiledMapType", "Gps");
		iep(70, "MapUrl", server.getBaseUrl() + "maps/zoo.zip");
		iep(70, "showslidermenu", "true");
		iep(70, "nelat", "30.72");
		iep(70, "nelon", "-83.26");
		iep(70, "swlat", "30.68");
		iep(70, "swlon", "-83.30");
		// Food is a Menu item under the map and Snack Bar sits under Food, so Food is the only
		// slider category.
		item(71, "Food", "Menu", "", 70, 71, "/1/2/70/");
		location(72, "Snack Bar", "Location", 71, 72, "/1/2/70/71/", 30.70, -83.30);
		launch(startApp());

		Intent intent = Factory.getNavigationManager().getIntentForItemId(70);
		final Activity activity = launch(intent);
		final GoogleMap[] map = new GoogleMap[1];
		final HorizontalListView[] slider = new HorizontalListView[1];
		// All three must hold before any assertion: the map, the slider's adapter and at least one
		// tile overlay. Each may arrive separately.
		waitFor(() -> (map[0] = findMap(activity.getWindow().getDecorView())) != null
				&& (slider[0] = activity.findViewById(R.id.listview)) != null && slider[0].getAdapter() != null
				&& !map[0].getTileOverlays().isEmpty());

		// no landmark: the camera is on the middle of the map's corners
		assertEquals(30.70, map[0].getCameraPosition().target.latitude, 1e-6);
		// Midpoints of the corners: (30.72 + 30.68) / 2 = 30.70 and (-83.26 + -83.30) / 2 =
		// -83.28.
		assertEquals(-83.28, map[0].getCameraPosition().target.longitude, 1e-6);

		// one button for the Food category; its pins start hidden, a press shows them, another hides them
		assertEquals(1, slider[0].getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh cell. Its button is expected to
		// toggle the markers of its category.
		View cell = slider[0].getAdapter().getView(0, null, slider[0]);
		Button button = cell.findViewById(R.id.image);
		Marker snack = marker(map[0], "Snack Bar");
		assertNotNull(snack);
		assertFalse(snack.isVisible());
		button.performClick();
		assertTrue(snack.isVisible());
		button.performClick();
		assertFalse(snack.isVisible());

		// the tiles of the downloaded zip are laid on the map
		TileOverlay tiles = map[0].getTileOverlays().get(0);
		// At zoom 2 each axis has 2^2 = 4 tiles, numbered 0 to 3. Tile (1, 1) is inside the grid,
		// while x = 4 lies past the edge and must yield null.
		Tile tile = tiles.getTile(1, 1, 2);
		assertNotNull(tile);
		assertTrue(tile.data.length > 0);
		assertEquals(null, tiles.getTile(4, 0, 2));
		// The request log shows that the tiles came from the zip fetched through MapUrl.
		assertTrue(server.getRequests().contains("GET /maps/zoo.zip"));
	}
}
