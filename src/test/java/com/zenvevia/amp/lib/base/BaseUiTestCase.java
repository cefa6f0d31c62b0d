/*
 * Helpers for the base screen tests: counting server requests by path text, emptying the queue of
 * started activities, and finding and clicking list rows by the text they show.
 */
package com.zenvevia.amp.lib.base;

import android.widget.ListView;

import static org.robolectric.Shadows.shadowOf;

import com.zenvevia.amp.lib.AmpTestCase;

import org.robolectric.RuntimeEnvironment;

/** Server requests and list look-ups shared by the base screen tests. */
public abstract class BaseUiTestCase extends AmpTestCase {
	/** How many requests the server got whose path contains the text. */
	protected int requests(String text) {
		// A substring match, so one request can count for several texts.
		int count = 0;
		for (String request : server.getRequests()) {
			if (request.contains(text))
				count++;
		}
		return count;
	}

	/** Forgets the activities started so far (Robolectric keeps one queue for the whole app). */
	protected static void forgetStarted() {
		// Drains the queue until null, so later checks see only activities started after this
		// call.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** The adapter position (headers included) of the row showing the text, or -1. */
	protected static int indexOf(ListView list, String text) {
		int row = rows(list).indexOf(text);
		// A found index is shifted by the header view count to give an adapter position; -1 stays
		// -1.
		return row < 0 ? row : row + list.getHeaderViewsCount();
	}

	protected static void click(ListView list, int position) {
		// A fresh row view is built and clicked at that position with the adapter's item id, as a
		// tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}
}
