/*
 * Follows the locations list from a map's Near Me menu through All Locations and two searches. Row
 * names are read through rows, which waits until the list text differs from the text passed in.
 * Two AppDomainSettings rows set the near-me limits as degree offsets from the fix.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationsActivity;

import org.junit.Test;

public class LocationsSearchTest extends MapsTestCase {

	/** The names of the list's rows, once it shows rows other than the given ones. */
	private static String rows(final Activity activity, final String before) throws Exception {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		final String[] names = new String[1];
		// An empty adapter also gives an empty string. So passing "" waits for any row text, while
		// passing the old text waits for a refresh.
		waitFor(() -> list.getAdapter() != null && !(names[0] = names(list)).equals(before));
		return names[0];
	}

	private static String names(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row's first TextView is taken as its name. A row with no TextView throws here.
			names.append(i == 0 ? "" : ", ").append(find(adapter.getView(i, null, list), TextView.class).getText());
		}
		return names.toString();
	}

	@Test
	public void nearMeKeepsLocationsInTheBoxAndSearchListsMatches() throws Exception {
		// NearMeLat and NearMeLon of 0.01 keep only locations within 0.01 degrees of the fix on
		// each axis.
		putRow("AppDomainSettings", "Id", 50, "Name", "NearMeLat", "Value", "0.01");
		putRow("AppDomainSettings", "Id", 51, "Name", "NearMeLon", "Value", "0.01");
		item(130, "Forest", "Map", "", 2, 130, "/1/2/");
		iep(130, "MapType", "advancedgps");
		location(131, "Oak Grove", "Location", 130, 131, "/1/2/130/", 30.705, -83.305);
		location(132, "Oak Ridge", "Location", 130, 132, "/1/2/130/", 30.80, -83.30);
		location(133, "Pine Camp", "Location", 130, 133, "/1/2/130/", 30.695, -83.295);
		launch(startApp());
		fix(30.70, -83.30);

		// Near Me on the forest map lists the locations within 0.01 degrees of the fix
		Activity map = launch(Factory.getNavigationManager().getIntentForItemId(130));
		shadowOf(map).clickMenuItem(android.view.Menu.FIRST + 1);
		final Activity nearMe = launch(shadowOf(map).getNextStartedActivity());
		// Oak Grove and Pine Camp are each 0.005 degrees off on both axes. Oak Ridge is 0.10
		// degrees north and drops out.
		assertEquals("Oak Grove, Pine Camp", rows(nearMe, ""));

		// All Locations lists them all
		nearMe.findViewById(R.id.leftButton).performClick();
		// The old text is passed so the wait outlasts the near-me rows still on screen.
		assertEquals("Oak Grove, Oak Ridge, Pine Camp", rows(nearMe, "Oak Grove, Pine Camp"));

		// a search for "oak" lists the matching ones
		search(nearMe, "oak");
		Intent found = shadowOf(nearMe).getNextStartedActivity();
		assertEquals(LocationsActivity.class.getName(), found.getComponent().getClassName());
		final Activity results = launch(found);
		// The match ignores case: "oak" finds both names that start with Oak.
		assertEquals("Oak Grove, Oak Ridge", rows(results, ""));

		// a search that matches nothing says so
		search(results, "maple");
		// Even with no matches, the message is shown as a row of the list.
		assertEquals("No search results found.", rows(launch(shadowOf(results).getNextStartedActivity()), ""));
	}
}
