/*
 * Checks that an event page adds itself to My Schedule and removes itself again through options
 * item 4, and that the lists it was opened from update. The helpers wait for a list with an
 * adapter, rebuild the options menu so titles are current, and open rows only after the list has a
 * real layout.
 */
package com.zenvevia.amp.lib.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

public class MyScheduleTest extends ScheduleTestCase {

	private static ListView loadedList(final Activity activity) throws Exception {
		// The one-element array lets the callable hand out the list it finds, since it may only
		// capture final locals.
		final ListView[] list = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				list[0] = (ListView) activity.findViewById(android.R.id.content).findViewById(android.R.id.list);
				return list[0] != null && list[0].getAdapter() != null;
			}
		});
		return list[0];
	}

	/** The options menu as the activity builds it now. */
	private static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// Create then prepare, the framework's order, so titles changed while preparing are read
		// in their current state.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static String scheduleMenuTitle(Activity page) throws Exception {
		// Pending main-looper tasks run first, so a title changed by posted work is seen.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem item = optionsMenu(page).findItem(4);
		return item == null ? null : item.getTitle().toString();
	}

	private static void clickScheduleOption(Activity page) {
		// onMenuItemSelected must report the option as handled.
		assertTrue(page.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(page).findItem(4)));
	}

	/**
	 * Gives the list a real size first, since without measure and layout it has no child views and
	 * getChildAt used later would return null; the row view comes from the adapter, and the
	 * position doubles as the id.
	 */
	private static Activity openRow(Activity activity, ListView list, int position) throws Exception {
		// rows on screen, as the page updates the visible row
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
		return launch(next);
	}

	@Test
	public void eventPageAddsToAndRemovesFromMySchedule() throws Exception {
		putEvent(1, 41, 32, 4, 1, 10);
		putEvent(2, 42, 31, 4, 2, 19);
		startApp();

		Activity schedule = launch(Factory.getNavigationManager().getIntentForItemId(4));
		ListView list = loadedList(schedule);
		assertEquals(Arrays.asList("Dolphin Show", "Night Parade"), rows(list));
		// Position 1 is Night Parade, the second event.
		Activity page = openRow(schedule, list, 1);
		assertEquals("Add to My Schedule", scheduleMenuTitle(page));
		clickScheduleOption(page);
		assertEquals("Remove from My Schedule", scheduleMenuTitle(page));
		// the row of the list it was opened from shows it saved
		assertTrue(((ToggleButton) list.getChildAt(1).findViewById(R.id.nextarrow)).isChecked());

		Activity mine = launch(new Intent(schedule, MyScheduleActivity.class));
		ListView saved = loadedList(mine);
		// Only Night Parade was added, so it is listed alone.
		assertEquals(Arrays.asList("Night Parade"), rows(saved));
		Activity savedPage = openRow(mine, saved, 0);
		assertEquals("Remove from My Schedule", scheduleMenuTitle(savedPage));
		clickScheduleOption(savedPage);
		// removed from the My Schedule list it was opened from, and from the store
		assertEquals(Collections.emptyList(), rows(saved));
		// A fresh My Schedule screen is also empty, so the removal was stored and not only shown.
		assertEquals(Collections.emptyList(), rows(loadedList(launch(new Intent(schedule, MyScheduleActivity.class)))));
	}

}
