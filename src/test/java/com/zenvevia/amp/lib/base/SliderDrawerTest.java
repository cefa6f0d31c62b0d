/*
 * Tests the slide-out drawer of the fragment host when the navigation style is "slider". The
 * drawer opens by itself on the first launch and lists the root items, then the settings rows that
 * the settings turn on. Picking a content row swaps the host's page fragment and closes the
 * drawer, while other rows start their own activity. Once the user opens the drawer it no longer
 * opens at launch. From a deeper screen, a picked item restarts the host as top level.
 */
package com.zenvevia.amp.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.settings.VersionActivity;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.zenvevia.amp.lib.web.PageFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class SliderDrawerTest extends BaseUiTestCase {

	/**
	 * The rows are filled in after the fragment's view exists, so this waits for the adapter
	 * before handing the list back.
	 */
	private static ListView drawerList(AmpFragmentActivity screen) throws Exception {
		SlideMenuFragment drawer = (SlideMenuFragment) screen.getSupportFragmentManager().findFragmentById(R.id.drawer);
		final ListView list = (ListView) drawer.getView().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Lets the drawer's slide run to its end (it moves on drawing). */
	private static void settle(AmpFragmentActivity screen) {
		View root = screen.getWindow().getDecorView();
		// Each side is at least 1 because the decor view can measure 0 before layout, and a bitmap
		// cannot have a zero dimension.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		// Forty steps of 50 ms give two seconds of simulated time, and the draw after each step is
		// what moves the slide along.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(new Canvas(bitmap));
		}
	}

	@Test
	public void drawerListsRootItemsAndSettingsRowsAndOpensAnItem() throws Exception {
		setting("appNavigationStyle", "slider");
		setting("AppSettingsScreenEnabled", "true");
		setting("IncludeSyncSettings", "true");
		setting("IncludeVersionInfo", "true");
		setting("IncludeFeedbackButton", "true");
		item(900, "Hours", "Page", "<p>Open daily</p>", 1, 0, "/");
		iep(900, "titlelocation", "navigationbar");
		Intent home = startApp();
		assertEquals(AmpFragmentActivity.class.getName(), home.getComponent().getClassName());
		final AmpFragmentActivity screen = launch(home);
		assertEquals("Explore", screen.getTitle().toString());

		// the first screen after launch opens the drawer once
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		DrawerLayout drawerLayout = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
		assertTrue("drawer not opened on launch", drawerLayout.isDrawerOpen(screen.findViewById(R.id.drawer)));

		ListView list = drawerList(screen);
		// The click positions below index this list: 1 is Park Map, 4 is Hours and 9 is Version.
		// The rows from Settings onward come only from AppSettingsScreenEnabled, as the second
		// test shows.
		assertEquals(Arrays.asList("Explore", "Park Map", "Schedule", "About", "Hours", "Settings", "Sync now", "Sync settings",
				"About", "Version", "Feedback"), rows(list));

		click(list, 4);
		settle(screen);
		assertFalse("drawer left open", drawerLayout.isDrawerOpen(screen.findViewById(R.id.drawer)));
		assertEquals(PageFragment.class, screen.getSupportFragmentManager().findFragmentById(R.id.layout).getClass());
		assertEquals("Hours", screen.getTitle().toString());

		// Clears earlier starts so the next getNextStartedActivity returns the one started by the
		// Park Map row.
		forgetStarted();
		click(list, 1);
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals("Park Map", map.getStringExtra("Name"));
		assertTrue(map.getBooleanExtra("IsTopLevel", false));

		// once the user opens the drawer it no longer opens by itself at launch
		drawerLayout.openDrawer(screen.findViewById(R.id.drawer));
		settle(screen);
		// While the drawer is open the host's title reads "Wild Adventures", and opening it by
		// hand writes false under SHOW_DRAWER in DRAWER_PREFS.
		assertEquals("Wild Adventures", screen.getTitle().toString());
		assertFalse(screen.getSharedPreferences(AmpFragmentActivity.DRAWER_PREFS, Context.MODE_PRIVATE)
				.getBoolean(AmpFragmentActivity.SHOW_DRAWER, true));

		click(list, 9);
		Intent version = shadowOf(screen).getNextStartedActivity();
		assertEquals(VersionActivity.class.getName(), version.getComponent().getClassName());

		// from a screen below the top, a picked item reopens the host as a top-level screen
		AmpFragmentActivity page = launch(Factory.getNavigationManager().getIntentForItemId(22));
		forgetStarted();
		click(drawerList(page), 4);
		Intent top = shadowOf(page).getNextStartedActivity();
		assertEquals(AmpFragmentActivity.class.getName(), top.getComponent().getClassName());
		assertTrue(top.getBooleanExtra("IsTopLevel", false));
		assertEquals("Hours", ((Item) top.getSerializableExtra("Item")).getName());
		assertEquals("Hours", launch(top).getTitle().toString());
	}

	@Test
	public void withoutTheSettingsScreenTheDrawerListsOnlyContent() throws Exception {
		setting("appNavigationStyle", "slider");
		setting("IncludeVersionInfo", "true");
		AmpFragmentActivity screen = launch(startApp());
		assertEquals(Arrays.asList("Explore", "Park Map", "Schedule", "About"), rows(drawerList(screen)));
	}
}
