/*
 * Robolectric tests for the plain MenuActivity. Children are sorted by name under an HTML header,
 * letter-range buttons filter the list, and a tapped row opens its page. The second test covers
 * menus where some letter ranges hold no names, and checks that each range button shows only names
 * starting in its range, or an empty list.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Test;

import java.util.Arrays;

public class PlainMenuTest extends MenuTestSupport {

	@Test
	public void menuListsChildrenUnderItsHeaderFiltersByLetterAndOpensARow() throws Exception {
		item(100, "Animals", "Menu", "", 1, 0, "/");
		item(101, "Meet the animals", "Header", "<p>Meet the animals</p>", 100, 0, "/");
		item(102, "Zebra", "Page", "<p>Stripes</p>", 100, 0, "/");
		item(103, "Bear", "Page", "<p>Brown</p>", 100, 0, "/");
		item(104, "Lion", "Page", "<p>Roar</p>", 100, 0, "/");
		// With this IEP set, the letter buttons work and the rows come out sorted as Bear, Lion,
		// Zebra.
		iep(100, "hasalphabeticalsections", "true");
		startApp();

		Intent intent = intentFor(100);
		assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
		MenuActivity menu = launch(intent);
		ListView list = (ListView) menu.findViewById(android.R.id.list);
		waitFor(() -> rows(list).contains("Zebra"));
		// The Header child is the list's single header view and is not among the rows.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(Arrays.asList("Bear", "Lion", "Zebra"), rows(list));

		// gl_button keeps the G to L names, leaving only Lion. all_button then restores all three.
		menu.findViewById(R.id.gl_button).performClick();
		assertEquals(Arrays.asList("Lion"), rows(list));
		menu.findViewById(R.id.all_button).performClick();

		// Position 1 + 2 skips one header and the two rows Bear and Lion, landing on Zebra.
		list.performItemClick(null, 1 + 2, list.getItemIdAtPosition(1 + 2));
		// The page may start after the click returns, so the test peeks until an intent appears.
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Zebra", opened.getStringExtra("Name"));
	}

	@Test
	public void letterFiltersShowOnlyTheirOwnLettersWhenGroupsAreMissing() throws Exception {
		item(120, "Reptiles", "Menu", "", 1, 0, "/");
		// Content is empty because only the names matter to the letter filters.
		item(121, "Tortoise", "Page", "", 120, 0, "/");
		item(122, "Boa", "Page", "", 120, 0, "/");
		item(123, "Nile croc", "Page", "", 120, 0, "/");
		iep(120, "hasalphabeticalsections", "true");
		item(130, "Farm", "Menu", "", 1, 0, "/");
		item(131, "Goat", "Page", "", 130, 0, "/");
		item(132, "Sheep", "Page", "", 130, 0, "/");
		item(133, "Cow", "Page", "", 130, 0, "/");
		iep(130, "hasalphabeticalsections", "true");
		item(140, "Night walk", "Menu", "", 1, 0, "/");
		item(141, "Wolf", "Page", "", 140, 0, "/");
		item(142, "Owl", "Page", "", 140, 0, "/");
		iep(140, "hasalphabeticalsections", "true");
		startApp();

		// no G-L names: the M-R name shows under M-R only
		MenuActivity reptiles = launch(intentFor(120));
		ListView list = (ListView) reptiles.findViewById(android.R.id.list);
		waitFor(() -> rows(list).size() == 3);
		reptiles.findViewById(R.id.gl_button).performClick();
		// Reptiles has no G to L name, so G-L shows an empty list rather than falling back to
		// other letters.
		assertEquals(Arrays.asList(), rows(list));
		reptiles.findViewById(R.id.mr_button).performClick();
		assertEquals(Arrays.asList("Nile croc"), rows(list));
		reptiles.findViewById(R.id.sz_button).performClick();
		assertEquals(Arrays.asList("Tortoise"), rows(list));

		// no M-R names: M-R is empty after G-L was shown
		MenuActivity farm = launch(intentFor(130));
		ListView farmList = (ListView) farm.findViewById(android.R.id.list);
		waitFor(() -> rows(farmList).size() == 3);
		// Goat is the only G to L name. Sheep and Cow fall under S-Z and A-F.
		farm.findViewById(R.id.gl_button).performClick();
		assertEquals(Arrays.asList("Goat"), rows(farmList));
		farm.findViewById(R.id.mr_button).performClick();
		assertEquals(Arrays.asList(), rows(farmList));

		// no name before M, and no header: each name shows under its own letters only
		MenuActivity night = launch(intentFor(140));
		ListView nightList = (ListView) night.findViewById(android.R.id.list);
		waitFor(() -> rows(nightList).size() == 2);
		// A-F is empty because Wolf and Owl begin with W and O.
		night.findViewById(R.id.af_button).performClick();
		assertEquals(Arrays.asList(), rows(nightList));
		night.findViewById(R.id.mr_button).performClick();
		assertEquals(Arrays.asList("Owl"), rows(nightList));
		night.findViewById(R.id.sz_button).performClick();
		assertEquals(Arrays.asList("Wolf"), rows(nightList));
	}
}
