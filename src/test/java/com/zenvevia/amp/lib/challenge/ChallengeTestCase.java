/*
 * Helpers shared by the challenge tests. open turns an item id into the intent the app's
 * navigation would start. row lays a list out so its row views exist before one is picked, icon
 * and text read what a row or screen shows, and concat joins key/value arrays for item setup.
 */
package com.zenvevia.amp.lib.challenge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AmpTestCase;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;

/** Navigation and screen reads shared by this area's tests. */
public abstract class ChallengeTestCase extends AmpTestCase {

	/**
	 * Choices in order: index 0 is wrong and index 1 is correct. Tests pick an answer by its
	 * index.
	 */
	static final String ANSWERS = "[{\"text\":\"Red\",\"correct\":false},{\"text\":\"Blue\",\"correct\":true}]";

	static Intent open(int itemId) {
		return Factory.getNavigationManager().getIntentForItem(ItemManager.getItemForId(itemId));
	}

	/** The list's row view at the position, laying the list out first as the screen would. */
	static View row(ListView list, int position) {
		// A ListView has no child views until it is measured and laid out. A fixed 480 by 4000
		// area is tall enough for every row these tests use to be attached.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Child indices count from the first visible row, so the adapter position is shifted by it
		// before the lookup.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.objective_image)).getDrawable()).getCreatedFromResId();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String[] concat(String[] a, String... b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
