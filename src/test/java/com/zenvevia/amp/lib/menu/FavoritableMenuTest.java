/*
 * Exercises the favoritable menu. A star tapped on a row must outlast a restart: the right-hand
 * button then shows only starred rows, and the left one shows every child again. On a menu with
 * alphabetical sections, each letter-range button must keep only the children whose names start in
 * its range.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.zenvevia.amp.lib.R;

import org.junit.Test;

import java.util.Arrays;

public class FavoritableMenuTest extends MenuTestSupport {

	@Test
	public void starredRowShowsUnderFavoritesAfterARestart() throws Exception {
		item(110, "Shows", "Menu", "", 1, 0, "/");
		item(111, "Bird Show", "Page", "<p>Birds</p>", 110, 0, "/");
		item(112, "Lion Talk", "Page", "<p>Lions</p>", 110, 0, "/");
		iep(110, "favoritesenabled", "true");
		startApp();

		Intent intent = intentFor(110);
		assertEquals(FavoritableMenuActivity.class.getName(), intent.getComponent().getClassName());
		FavoritableMenuActivity menu = launch(intent);
		ListView list = (ListView) menu.findViewById(android.R.id.list);
		waitFor(() -> rows(list).size() == 2);
		// Row 1 is Lion Talk, the second child, so it alone gets starred.
		list.getAdapter().getView(1, null, list).findViewById(R.id.favorite).performClick();

		// Clearing static state and starting the app again means the star has to outlive the first
		// run's in-memory objects.
		resetStatics();
		startApp();
		FavoritableMenuActivity again = launch(intentFor(110));
		ListView list2 = (ListView) again.findViewById(android.R.id.list);
		waitFor(() -> rows(list2).size() == 2);
		again.findViewById(R.id.rightButton).performClick();
		// Only the starred row is left; the left button then restores both children in their
		// order.
		assertEquals(Arrays.asList("Lion Talk"), rows(list2));
		again.findViewById(R.id.leftButton).performClick();
		assertEquals(Arrays.asList("Bird Show", "Lion Talk"), rows(list2));
	}

	@Test
	public void letterFiltersOfAFavoritableMenuShowOnlyTheirOwnLetters() throws Exception {
		item(150, "Reptiles", "Menu", "", 1, 0, "/");
		item(151, "Tortoise", "Page", "", 150, 0, "/");
		item(152, "Boa", "Page", "", 150, 0, "/");
		item(153, "Nile croc", "Page", "", 150, 0, "/");
		iep(150, "favoritesenabled", "true");
		iep(150, "hasalphabeticalsections", "true");
		startApp();

		FavoritableMenuActivity menu = launch(intentFor(150));
		ListView list = (ListView) menu.findViewById(android.R.id.list);
		waitFor(() -> rows(list).size() == 3);
		menu.findViewById(R.id.gl_button).performClick();
		// Nothing starts with G to L. Nile croc falls in M to R, Boa in A to F and Tortoise in S
		// to Z, so each range holds at most one row.
		assertEquals(Arrays.asList(), rows(list));
		menu.findViewById(R.id.mr_button).performClick();
		assertEquals(Arrays.asList("Nile croc"), rows(list));
		menu.findViewById(R.id.af_button).performClick();
		assertEquals(Arrays.asList("Boa"), rows(list));
		menu.findViewById(R.id.sz_button).performClick();
		assertEquals(Arrays.asList("Tortoise"), rows(list));
	}
}
