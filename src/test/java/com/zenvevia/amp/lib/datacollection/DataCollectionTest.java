/*
 * Runs the startup data collection form. form seeds a form item with three fields and names it the
 * primary user form. startupForm starts the app and catches the form activity the main screen
 * starts for a result, and submit types an email and presses continue. The tests check refusals
 * through alert dialogs, what reaches the social endpoint, whether the form is offered again, and
 * how skip, back and offline submission feed back to the main screen.
 */
package com.zenvevia.amp.lib.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.SocialTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class DataCollectionTest extends SocialTestCase {

	/**
	 * Email is required and validated, while the switch and list fields are left untouched. The
	 * sent form therefore shows the switch's first value, No.
	 */
	private static final String FIELDS = "{\"Fields\":[{\"Type\":\"text\",\"Required\":true,\"Name\":\"Email\",\"Label\":\"E-mail\","
			+ "\"Validators\":[{\"Type\":\"EmailValidator\"}]},{\"Type\":\"switch\",\"Name\":\"Pass\",\"Label\":\"Season pass\",\"Values\":\"No,Yes\"},"
			+ "{\"Type\":\"list\",\"Name\":\"Visits\",\"Label\":\"Visits\",\"Values\":\"First,Often\"}]}";

	private void form(int id) {
		item(id, "Sign up", "userdatacollection", "", 1, 10 + id, "/1/");
		iep(id, "formfields", FIELDS);
		iep(id, "subtitle", "Tell us about you");
		// Naming this item as the primary form is what makes the app ask for it at startup.
		setting("PrimaryUserDataFormId", String.valueOf(id));
	}

	private MainActivity main;
	private Intent formIntent;

	/** Starts the app to its main screen and returns the form it asks for at startup. */
	private DataCollectionActivity startupForm() throws Exception {
		main = launch(startApp());
		final ShadowActivity.IntentForResult[] form = new ShadowActivity.IntentForResult[1];
		// The main screen starts the form only after its startup work. Activities started before
		// the form are read and passed over until the form's intent appears.
		waitWithClock(new Callable<Boolean>() {
			public Boolean call() {
				form[0] = shadowOf(main).getNextStartedActivityForResult();
				return form[0] != null && form[0].intent.getComponent().getClassName().equals(DataCollectionActivity.class.getName());
			}
		});
		// The form is started with the fragment's request code, so its result returns to the main
		// screen.
		assertEquals(DataCollectionFragment.FORM_REQUEST_CODE, form[0].requestCode);
		formIntent = form[0].intent;
		return launch(formIntent);
	}

	private String submit(DataCollectionActivity form, String email) {
		// The first field's text view is looked up inside formContainer, and that field is the
		// email.
		EditText text = (EditText) ((ViewGroup) form.findViewById(R.id.formContainer)).findViewById(R.id.textView);
		text.setText(email);
		form.findViewById(R.id.continueButton).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has shown since the last reset, which is how a submit that passes is
		// told apart from a refused one.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void startupFormRefusesBadEntriesAndSendsAValidOne() throws Exception {
		form(70);
		DataCollectionActivity form = startupForm();
		assertEquals("E-mail", ((EditText) form.findViewById(R.id.textView)).getHint().toString());
		assertEquals("E-mail is required.", submit(form, ""));
		// Reset so that the next submit reads its own alert and not the previous one.
		ShadowAlertDialog.reset();
		assertEquals("Please enter a valid email address.", submit(form, "not-an-email"));
		assertFalse(form.isFinishing());
		ShadowAlertDialog.reset();
		submit(form, "ann@example.com");
		assertTrue(form.isFinishing());
		// Continuing with a valid entry finishes the form with FORM_RESULT_SUBMITTED.
		assertEquals(DataCollectionFragment.FORM_RESULT_SUBMITTED, shadowOf(form).getResultCode());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The form is sent asynchronously, so the test waits until this form's id shows up
				// on the social endpoint.
				return received("social").contains("\"FormId\":\"70\"");
			}
		});
		String got = received("social");
		assertTrue(got, got.contains("{\"Value\":\"ann@example.com\",\"Key\":\"Email\"}"));
		assertTrue(got, got.contains("{\"Value\":\"No\",\"Key\":\"Pass\"}"));
		// Once submitted, the form is not offered again.
		assertFalse(DataCollectionFormManager.showForm(70));
	}

	@Test
	public void skippingTheStartupFormKeepsTheAppWhileBackClosesIt() throws Exception {
		form(73);
		DataCollectionActivity form = startupForm();
		form.findViewById(R.id.skipNowButton).performClick();
		assertTrue(form.isFinishing());
		// The skip result is handed to the main screen by hand, and the main screen stays open.
		shadowOf(main).receiveResult(formIntent, shadowOf(form).getResultCode(), null);
		assertFalse(main.isFinishing());

		form = launch(formIntent);
		// Back returns FORM_RESULT_CANCELLED, and the main screen finishes when it receives that
		// result.
		form.onBackPressed();
		assertEquals(DataCollectionFragment.FORM_RESULT_CANCELLED, shadowOf(form).getResultCode());
		shadowOf(main).receiveResult(formIntent, shadowOf(form).getResultCode(), null);
		assertTrue(main.isFinishing());
		// Neither skip nor back sends anything: the social endpoint saw only an empty forms list.
		assertTrue(received("social"), received("social").contains("\"Forms\":[]"));
	}

	@Test
	public void formFilledOfflineIsSentOnTheNextStart() throws Exception {
		form(71);
		DataCollectionActivity form = startupForm();
		ConnectivityManager cm = (ConnectivityManager) LibraryApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// Clearing the active network makes the device offline. The previous network info is kept
		// so it can be restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		submit(form, "bob@example.com");
		assertTrue(form.isFinishing());
		// Offline, the submit still finishes the form and it is not offered again, but nothing is
		// sent yet.
		assertTrue(received("social"), received("social").contains("\"Forms\":[]"));
		assertFalse(DataCollectionFormManager.showForm(71));

		shadowOf(cm).setActiveNetworkInfo(online);
		// After the network is restored, the next start sends the stored submission.
		startApp();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received("social").contains("bob@example.com");
			}
		});
		assertTrue(received("social"), received("social").contains("\"FormId\":\"71\""));
	}
}
