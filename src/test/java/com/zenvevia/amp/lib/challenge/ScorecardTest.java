/*
 * Follows a scorecard item from its how-to page to the contest scorecard. The page shows the
 * item's body, and the score button opens a registration form whose name is validated. A valid
 * form registers with the test server and then starts the scorecard for the item's contest id. The
 * registration is confirmed by reading the server's stored registrations through reflection.
 */
package com.zenvevia.amp.lib.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.score.ScorecardActivity;
import com.zenvevia.amp.lib.score.ScorecardHowToActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

public class ScorecardTest extends ChallengeTestCase {

	@Test
	public void howToRegistersTheUserThenShowsTheScorecard() throws Exception {
		// The Email registration option makes the form ask for an email, and the contestid value
		// should reach the scorecard's intent.
		item(700, "Score Card", "ScoreCard", "<p>How to score: one point a ride</p>", 2, 10, "/1/2/",
				"scorecardregistrationoptions", "Email", "contestid", "4321");
		startApp();

		Intent intent = open(700);
		assertEquals(ScorecardHowToActivity.class.getName(), intent.getComponent().getClassName());
		Activity howTo = launch(intent);
		assertEquals("<p>How to score: one point a ride</p>",
				shadowOf((WebView) howTo.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);

		// the score button asks for a name and email first
		howTo.findViewById(R.id.score_button).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.name)).setText("A");
		((EditText) form.findViewById(R.id.email)).setText("ann@example.com");
		// A one-letter name is refused with the invalid-name toast, and the same dialog is reused
		// for the second try.
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(howTo.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.name)).setText("Ann Lee");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// registered with the scoring server, then the scorecard of the contest
		Field field = Class.forName("com.zenvevia.amp.stubs.server.FriendFinderEndpoints").getDeclaredField("registrations");
		field.setAccessible(true);
		Map<?, ?> registrations = (Map<?, ?>) field.get(null);
		waitFor(() -> registrations.values().stream().anyMatch(r -> "ann@example.com".equals(((String[]) r)[0])));
		Intent scorecard = nextStarted(howTo);
		assertEquals(ScorecardActivity.class.getName(), scorecard.getComponent().getClassName());
		assertEquals(4321, scorecard.getIntExtra("contestid", 0));
		Activity card = launch(scorecard);
		// The scorecard shows the same body text the how-to page showed.
		assertTrue(shadowOf((WebView) card.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("one point a ride"));
	}
}
