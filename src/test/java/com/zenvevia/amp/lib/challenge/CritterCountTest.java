/*
 * Checks the critter-count screen under Robolectric. The first test taps critter views and expects
 * per-critter counts and a total, then expects the same counts after resetStatics(). The second
 * test expects the butterfly's background to stay fixed while the activity is paused and to change
 * again after resume. Each test first seeds item 800 with item(...) and startApp(), then opens it
 * with open(800), which returns the intent that the app would start.
 */
package com.zenvevia.amp.lib.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.crittercount.CritterCountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class CritterCountTest extends ChallengeTestCase {

	/**
	 * Simulates a short tap at point (1,1) of the view: a down event at time 0, then an up event
	 * at time 5, both with no meta state.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void countsAreStoredAndShownAgainAfterARestart() throws Exception {
		// The trailing key/value pair marks item 800 as custom content "crittercount"; the
		// class-name check below shows that this makes the item open CritterCountActivity.
		item(800, "Critter Count", "Page", "", 2, 10, "/1/2/", "customcontentid", "crittercount");
		startApp();

		Intent intent = open(800);
		assertEquals(CritterCountActivity.class.getName(), intent.getComponent().getClassName());
		Activity count = launch(intent);
		// Before any tap the total reads "0".
		assertEquals("0", text(count, R.id.critter_total_count_tv));
		// Two taps on the bird image and one on the fox's dot layout, not its image, give bird 2,
		// fox 1 and a total of 2 + 1 = 3.
		tap(count.findViewById(R.id.critter_bird_iv));
		tap(count.findViewById(R.id.critter_bird_iv));
		tap(count.findViewById(R.id.critter_fox_dot_layout));
		assertEquals("2", text(count, R.id.critter_bird_count_tv));
		assertEquals("1", text(count, R.id.critter_fox_count_tv));
		assertEquals("3", text(count, R.id.critter_total_count_tv));

		// a new process: the counts come back from the database
		resetStatics();
		// A fresh activity for the same item. The frog was never tapped, so it reads 0, and the
		// total is still 2 + 1 = 3.
		Activity again = launch(open(800));
		assertEquals("2", text(again, R.id.critter_bird_count_tv));
		assertEquals("1", text(again, R.id.critter_fox_count_tv));
		assertEquals("0", text(again, R.id.critter_frog_count_tv));
		assertEquals("3", text(again, R.id.critter_total_count_tv));
	}

	@Test
	public void theCrittersStopTurningWhileTheScreenIsPaused() throws Exception {
		item(800, "Critter Count", "Page", "", 2, 10, "/1/2/", "customcontentid", "crittercount");
		startApp();

		// setup() takes the activity through create, start and resume, so the butterfly is already
		// changing before the touches.
		ActivityController<CritterCountActivity> controller = Robolectric.buildActivity(CritterCountActivity.class, open(800)).setup();
		View bird = controller.get().findViewById(R.id.critter_bird_iv);
		View butterfly = controller.get().findViewById(R.id.critter_butterfly_iv);
		// two fingers lifted one after the other, then a cancel that comes after the pause
		bird.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// No count is checked for these touches; they only come before the pause whose effect on
		// the butterfly is asserted below.
		bird.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_POINTER_DOWN, 1, 1, 0));
		bird.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_POINTER_UP, 1, 1, 0));
		bird.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 1, 1, 0));
		// The pause comes before the cancel, so the screen must ignore a touch that ends while it
		// is paused.
		controller.pause();
		bird.dispatchTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		// The drawable is captured and the main looper is then run 7 seconds ahead; assertSame
		// means that no frame replaced the background during that time.
		Drawable shown = butterfly.getBackground();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertSame(shown, butterfly.getBackground());

		// After resume, 4 seconds of looper time must be enough for the background to change, so
		// the pause halted the change rather than ending it.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNotSame(shown, butterfly.getBackground());
	}
}
