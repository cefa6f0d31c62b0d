/*
 * Walks a two-question survey built from SurveyQuestion and SurveyAnswer rows. Choosing an answer
 * moves to the next question, and the last answer shows the thank-you message. Both answers then
 * reach the "social" endpoint. The Back option of the options menu returns to the previous
 * question. openSurvey seeds the rows, starts the app, and waits until the first question's title
 * is filled.
 */
package com.zenvevia.amp.lib.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.SocialTestCase;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.concurrent.Callable;

public class SurveyTest extends SocialTestCase {

	/** A survey of two questions, opened once its first question shows. */
	private SurveyActivity openSurvey() throws Exception {
		item(60, "Visitor Survey", "Survey", "", 1, 70, "/1/");
		// Rank sets the order of questions and answers: question 1 offers answers 11 and 12, and
		// question 2 offers only 21.
		putRow("SurveyQuestion", "Id", 1, "SurveyId", 60, "Text", "How was your visit?", "Rank", 1);
		putRow("SurveyQuestion", "Id", 2, "SurveyId", 60, "Text", "Will you come back?", "Rank", 2);
		putRow("SurveyAnswer", "Id", 11, "SurveyQuestionId", 1, "Text", "Great", "Rank", 1);
		putRow("SurveyAnswer", "Id", 12, "SurveyQuestionId", 1, "Text", "Fine", "Rank", 2);
		putRow("SurveyAnswer", "Id", 21, "SurveyQuestionId", 2, "Text", "Yes", "Rank", 1);
		startApp();
		SurveyActivity survey = launch(Factory.getNavigationManager().getIntentForItemId(60));
		final TextView title = (TextView) survey.findViewById(R.id.title_1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		return survey;
	}

	@Test
	public void questionsShowOnePerPageAndAnswersReachTheServer() throws Exception {
		final SurveyActivity survey = openSurvey();
		final TextView title = (TextView) survey.findViewById(R.id.title_1);
		assertEquals("Visitor Survey", survey.getTitle());
		assertEquals("How was your visit?", title.getText().toString());
		assertEquals("Question 1 of 2", ((TextView) survey.findViewById(R.id.progress_label_1)).getText().toString());
		ListView answers = (ListView) survey.findViewById(android.R.id.list);
		// populateItems lays the rows out so getChildAt can find them. It is called again after
		// each page change to lay out the new question's rows.
		shadowOf(answers).populateItems();
		assertEquals(2, answers.getCount());

		// Clicks the second answer, "Fine", at position 1 with id 12, which is the AnswerId
		// expected in the upload.
		answers.performItemClick(answers.getChildAt(1), 1, 12);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().toString().equals("Will you come back?");
			}
		});
		assertEquals("Question 2 of 2", ((TextView) survey.findViewById(R.id.progress_label_1)).getText().toString());
		shadowOf(answers).populateItems();
		answers.performItemClick(answers.getChildAt(0), 0, 21);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return survey.findViewById(R.id.thank_you_message).getVisibility() == View.VISIBLE;
			}
		});
		// The upload can lag behind the thank-you message, so the test waits for answer 21 to
		// arrive.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received("social").contains("\"AnswerId\":21");
			}
		});
		String got = received("social");
		// The two answers must arrive as adjacent objects in the order given, each with SessionId
		// 1 and SurveyId 60.
		assertTrue(got, got.contains("{\"SessionId\":1,\"SurveyId\":60,\"AnswerId\":12},{\"SessionId\":1,\"SurveyId\":60,\"AnswerId\":21}"));
	}

	@Test
	public void backShowsThePreviousQuestionAgain() throws Exception {
		final SurveyActivity survey = openSurvey();
		final TextView title = (TextView) survey.findViewById(R.id.title_1);
		ListView answers = (ListView) survey.findViewById(android.R.id.list);
		shadowOf(answers).populateItems();
		answers.performItemClick(answers.getChildAt(0), 0, 11);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().toString().equals("Will you come back?");
			}
		});

		// The options menu is built into a RoboMenu through onCreatePanelMenu. The test expects
		// Back under item id 2 and selects it as the framework would.
		Menu menu = new RoboMenu(survey);
		survey.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem back = menu.findItem(2);
		assertNotNull("no Back option", back);
		survey.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, back);
		// both halves of the flip run their course
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After the flip, both the title and the progress label are back on question 1.
		assertEquals("How was your visit?", title.getText().toString());
		assertEquals("Question 1 of 2", ((TextView) survey.findViewById(R.id.progress_label_1)).getText().toString());
	}
}
