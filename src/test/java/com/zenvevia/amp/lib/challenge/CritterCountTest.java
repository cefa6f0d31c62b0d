/*
 * Checks the critter count page. Taps on different critter views raise their own counters and the
 * total. After statics are reset, as for a new process, reopening the page shows the stored counts
 * again.
 */
package com.zenvevia.amp.lib.challenge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.crittercount.CritterCountActivity;

import org.junit.Test;

public class CritterCountTest extends ChallengeTestCase {

	/**
	 * A down event and then an up event 5 ms later at the same point, sent straight to the view,
	 * so a view that reacts to touches receives a whole tap.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void countsAreStoredAndShownAgainAfterARestart() throws Exception {
		item(800, "Critter Count", "Page", "", 2, 10, "/1/2/", "customcontentid", "crittercount");
		startApp();

		Intent intent = open(800);
		assertEquals(CritterCountActivity.class.getName(), intent.getComponent().getClassName());
		Activity count = launch(intent);
		assertEquals("0", text(count, R.id.critter_total_count_tv));
		tap(count.findViewById(R.id.critter_bird_iv));
		tap(count.findViewById(R.id.critter_bird_iv));
		// The fox counter is tapped through its dot layout rather than its image, so that view
		// must count taps too.
		tap(count.findViewById(R.id.critter_fox_dot_layout));
		assertEquals("2", text(count, R.id.critter_bird_count_tv));
		assertEquals("1", text(count, R.id.critter_fox_count_tv));
		assertEquals("3", text(count, R.id.critter_total_count_tv));

		// a new process: the counts come back from the database
		resetStatics();
		Activity again = launch(open(800));
		assertEquals("2", text(again, R.id.critter_bird_count_tv));
		assertEquals("1", text(again, R.id.critter_fox_count_tv));
		// Frog was never tapped, so it must come back as zero rather than being missing.
		assertEquals("0", text(again, R.id.critter_frog_count_tv));
		assertEquals("3", text(again, R.id.critter_total_count_tv));
	}
}
