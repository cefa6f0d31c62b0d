/*
 * Drives the challenge screens end to end under Robolectric. Each test seeds a challenge with
 * objective children and locations, starts the app and opens the challenge through its navigation
 * intent. It then clicks through the instructions, the objective list and each objective's detail
 * screen, and checks results both on screen and in the status kept by ChallengeObjectiveDBManager.
 * The list screen is held in an ActivityController so it can be paused and resumed after the
 * detail screens finish, which reloads the row statuses and picks the completion image. The two
 * images differ only in shape: a wide background means success and a tall one means failure.
 */
package com.zenvevia.amp.lib.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;




public class ChallengeTest extends ChallengeTestCase {

	@Test
	public void triviaChallengeFromInstructionsToCompletionImage() throws Exception {
		// This location is exactly where the simulated fix is placed later, so objectives tied to
		// it fall within their unlock radius of 100. The next location is more than a kilometre
		// away, so it stays outside that radius.
		location(110, "Spot 110", "Page", 1, 99, "/1/1/", 30.6857, -83.2846);
		location(111, "Spot 111", "Page", 1, 99, "/1/1/", 30.7000, -83.3000);
		// The challenge asks for an image on completion and sets a pass mark of 50 percent. With
		// four objectives, two passes are enough, and the first test reaches that mark exactly.
		// The startbuttontext value is the label checked on the instructions button.
		item(100, "Park Quest", "Challenge", "<p>Find the spots</p>", 2, 9, "/1/2/", "startbuttontext", "Go!",
				"DisplayImageOnChallengeCompletion", "true", "CompletionPercentageRequirement", "50",
				"SuccessImageUrl", server.getBaseUrl() + "pages/success.png",
				"FailureImageUrl", server.getBaseUrl() + "pages/failure.png");
		// Key/value pairs shared by every objective tied to the near location. concat appends each
		// objective's own type and, for questions, the two-choice answer set.
		String[] near = { "RequiredLocationItemId", "110", "LocationUnlockRadius", "100", "providehint", "false" };
		item(101, "Colour one", "ChallengeObjective", "<p>Sky?</p>", 100, 1, "/1/100/", concat(near, "objectivetype", "question", "answers", ANSWERS));
		item(102, "Colour two", "ChallengeObjective", "<p>Sea?</p>", 100, 2, "/1/100/", concat(near, "objectivetype", "question", "answers", ANSWERS));
		item(103, "Gate", "ChallengeObjective", "<p>Go to the gate</p>", 100, 3, "/1/100/", concat(near, "objectivetype", "checkin"));
		item(104, "Far spot", "ChallengeObjective", "<p>Go far</p>", 100, 4, "/1/100/", "RequiredLocationItemId", "111",
				"LocationUnlockRadius", "100", "providehint", "false", "objectivetype", "checkin");
		// Width and height are swapped between the two images, so the test can tell which one was
		// loaded from its intrinsic size alone, without comparing pixels.
		png("success.png", 40, 20, 0x000000);
		png("failure.png", 20, 40, 0x000000);
		startApp();

		// instructions first, with the start text; Start opens the objective list
		Intent intent = open(100);
		assertEquals(ChallengeInstructionsActivity.class.getName(), intent.getComponent().getClassName());
		Activity instructions = launch(intent);
		TextView start = (TextView) instructions.findViewById(R.id.challenge_instructions_btn);
		assertEquals("Go!", start.getText().toString());
		start.performClick();
		// The click only records the started intent. The list screen is built by hand from that
		// intent below.
		Intent list = shadowOf(instructions).getNextStartedActivity();
		assertEquals(ChallengeObjectiveTriviaListActivity.class.getName(), list.getComponent().getClassName());
		// the instructions are not shown a second time
		assertEquals(ChallengeObjectiveTriviaListActivity.class.getName(), open(100).getComponent().getClassName());

		// Built with a controller rather than launch so the same instance can be paused and
		// resumed later. That is what refreshes its rows after the detail screens record their
		// results.
		ActivityController<ChallengeObjectiveTriviaListActivity> triviaScreen =
				Robolectric.buildActivity(ChallengeObjectiveTriviaListActivity.class, list).setup();
		Activity trivia = triviaScreen.get();
		ListView objectives = (ListView) trivia.findViewById(R.id.directions_list);
		assertEquals(4, objectives.getAdapter().getCount());
		// The counter shows objectives not yet done, so it starts at the full count of four.
		assertEquals("4 more", text(trivia, R.id.trivia_objectives_count_tv));
		// Places the device on the near location before any detail opens, so the three nearby
		// objectives can be completed and the far one can only fail.
		fix(30.6857, -83.2846);
		// each objective from the list: right, wrong, inside, outside
		int[] answers = { 1, 0, -1, -1 };
		// answers[i] is the choice clicked for objective i, and -1 means no choice, as for
		// check-ins. After each submit the counter falls 3, 2, 1, 0, and the button reads Done
		// only after the fourth objective.
		for (int i = 0; i < 4; i++) {
			row(objectives, i).performClick();
			Activity detail = launch(shadowOf(trivia).getNextStartedActivity());
			ListView choices = (ListView) detail.findViewById(android.R.id.list);
			// Check-in objectives have no choice to click, only a submit.
			if (answers[i] >= 0) {
				row(choices, answers[i]).performClick();
			}
			TextView submit = (TextView) detail.findViewById(R.id.challenge_detail_submit_btn);
			submit.performClick();
			assertEquals((3 - i) + " more", text(detail, R.id.challenge_detail_tocomplete_qns_tv));
			assertEquals(i == 3 ? "Done" : "Next", submit.getText().toString());
		}
		// Choice 1 (Blue) is the correct answer, so 101 passes and 102, given choice 0, fails. 103
		// is checked in within its radius, while 104's location is out of reach of the fix.
		assertEquals("PASSED", ChallengeObjectiveDBManager.getObjectiveStatusValue(101));
		assertEquals("FAILED", ChallengeObjectiveDBManager.getObjectiveStatusValue(102));
		assertEquals("PASSED", ChallengeObjectiveDBManager.getObjectiveStatusValue(103));
		assertEquals("FAILED", ChallengeObjectiveDBManager.getObjectiveStatusValue(104));
		// back on the list: statuses per row, none left, and the success image (2 of 4 passed = 50%)
		triviaScreen.pause().resume();
		assertEquals("0 more", text(trivia, R.id.trivia_objectives_count_tv));
		// Icons are compared by the resource id the drawable was created from, read through its
		// shadow.
		assertEquals(R.drawable.challenge_objective_passed, icon(row(objectives, 0)));
		assertEquals(R.drawable.challenge_objective_failed, icon(row(objectives, 1)));
		assertEquals(View.VISIBLE, trivia.findViewById(R.id.trivia_challenge_status_layout).getVisibility());
		Drawable image = trivia.findViewById(R.id.trivia_challenge_status_iv).getBackground();
		// 2 of 4 passed is 50 percent, equal to the requirement, so the 40 by 20 success image is
		// expected. This shows that meeting the mark exactly counts as success.
		assertTrue("success image", image.getIntrinsicWidth() > image.getIntrinsicHeight());
	}

	@Test
	public void orderedObjectivesUnlockInTurnAndTooFewPassedShowsTheFailureImage() throws Exception {
		location(110, "Spot 110", "Page", 1, 99, "/1/1/", 30.6857, -83.2846);
		// Ordering is required and the pass mark is 75 percent, so with two objectives both must
		// pass for success.
		item(150, "Ordered Quest", "Challenge", "<p>In order</p>", 2, 9, "/1/2/", "ObjectiveCompletionOrderingRequired", "true",
				"DisplayImageOnChallengeCompletion", "true", "CompletionPercentageRequirement", "75",
				"SuccessImageUrl", server.getBaseUrl() + "pages/success.png",
				"FailureImageUrl", server.getBaseUrl() + "pages/failure.png");
		// Both objectives reuse this one array, so they share a location and the same question.
		String[] question = { "RequiredLocationItemId", "110", "LocationUnlockRadius", "100", "providehint", "false",
				"objectivetype", "question", "answers", ANSWERS };
		item(151, "First", "ChallengeObjective", "<p>Sky?</p>", 150, 1, "/1/150/", question);
		item(152, "Second", "ChallengeObjective", "<p>Sea?</p>", 150, 2, "/1/150/", question);
		png("success.png", 40, 20, 0x000000);
		png("failure.png", 20, 40, 0x000000);
		startApp();
		// The fix is set before anything opens, so both objectives are in range and only the
		// ordering can hold the second one back.
		fix(30.6857, -83.2846);

		Activity instructions = launch(open(150));
		instructions.findViewById(R.id.challenge_instructions_btn).performClick();
		ActivityController<ChallengeObjectiveTriviaListActivity> triviaScreen = Robolectric.buildActivity(
				ChallengeObjectiveTriviaListActivity.class, shadowOf(instructions).getNextStartedActivity()).setup();
		Activity trivia = triviaScreen.get();
		ListView objectives = (ListView) trivia.findViewById(R.id.directions_list);
		// Before any answer, only the first row shows as unlocked.
		assertEquals(R.drawable.challenge_detail_unlocked, icon(row(objectives, 0)));
		assertEquals(R.drawable.challenge_detail_locked, icon(row(objectives, 1)));

		// the second before the first: refused
		row(objectives, 1).performClick();
		Activity second = launch(shadowOf(trivia).getNextStartedActivity());
		second.findViewById(R.id.challenge_detail_submit_btn).performClick();
		// Submitting the second objective first is refused with an alert. Its status stays LOCKED
		// rather than FAILED, so the attempt is not counted.
		assertEquals("Out of Order", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("LOCKED", ChallengeObjectiveDBManager.getObjectiveStatusValue(152));

		// the first, answered wrong, unlocks the second; the second answered right
		int[] answers = { 0, 1 };
		// A wrong answer still completes the first objective, which is enough to unlock the
		// second. The unlocking follows completion, not passing.
		for (int i = 0; i < 2; i++) {
			row(objectives, i).performClick();
			Activity detail = launch(shadowOf(trivia).getNextStartedActivity());
			ListView choices = (ListView) detail.findViewById(android.R.id.list);
			row(choices, answers[i]).performClick();
			detail.findViewById(R.id.challenge_detail_submit_btn).performClick();
		}
		assertEquals("FAILED", ChallengeObjectiveDBManager.getObjectiveStatusValue(151));
		assertEquals("PASSED", ChallengeObjectiveDBManager.getObjectiveStatusValue(152));

		// 1 of 2 passed = 50%, under the 75% required: the failure image
		triviaScreen.pause().resume();
		assertEquals(View.VISIBLE, trivia.findViewById(R.id.trivia_challenge_status_layout).getVisibility());
		Drawable image = trivia.findViewById(R.id.trivia_challenge_status_iv).getBackground();
		// 1 of 2 passed is 50 percent, under the 75 required, so the 20 by 40 failure image is
		// expected.
		assertTrue("failure image", image.getIntrinsicWidth() < image.getIntrinsicHeight());
	}
}
