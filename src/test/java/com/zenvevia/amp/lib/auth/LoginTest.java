/*
 * Checks that an item marked requireslogin opens the login screen until a member signs in, then
 * opens at once, and that the member card shows the signed-in member. The test registers a member
 * through the test server's member service before the app starts. It then drives the login screen
 * with open() and signIn(), both of which poll for a result that arrives later.
 */
package com.zenvevia.amp.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.sn.SocialTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public class LoginTest extends SocialTestCase {

	/** Opens the item from the main screen as a menu tap does, and returns the screen it starts. */
	private static Intent open(final MainActivity main, int itemId) throws Exception {
		// The same call a menu row makes; the result may come later, so the wait takes the started
		// intent off the queue when it appears.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(main, 0, ItemManager.getItemForId(itemId));
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(main).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Signs in on the login screen and returns its status text once the member service has answered. */
	private static String signIn(final LoginActivity login, String username, String password) throws Exception {
		final TextView status = (TextView) login.findViewById(R.id.login_status);
		// Cleared first so the wait ends on this attempt's status and not on text left from an
		// earlier one.
		status.setText("");
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait: success finishes the screen, failure writes a
				// status.
				return login.isFinishing() || status.getText().length() > 0;
			}
		});
		return status.getText().toString();
	}

	@Test
	public void itemBehindTheLoginOpensOnlyAfterSigningIn() throws Exception {
		// Item 95 needs a login; item 96 is a member card with a year text property.
		item(95, "Members Area", "Page", "", 1, 105, "/1/");
		iep(95, "requireslogin", "true");
		item(96, "Member Card", "MemberCard", "", 1, 106, "/1/");
		iep(96, "memberyeartext", "Season 2026");
		// Registering over HTTP creates the member that the sign-ins below are checked against;
		// 200 shows the server accepted it.
		HttpURLConnection register = (HttpURLConnection) new URL(server.getBaseUrl() + "MemberService.svc/register").openConnection();
		register.setDoOutput(true);
		OutputStream out = register.getOutputStream();
		out.write("{\"Username\":\"ann\",\"Password\":\"secret\",\"MemberName\":\"Ann Lee\"}".getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, register.getResponseCode());
		MainActivity main = launch(startApp());

		Intent loginScreen = open(main, 95);
		assertEquals(LoginActivity.class.getName(), loginScreen.getComponent().getClassName());
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup();
		// A wrong password leaves the screen open and shows the failure message.
		assertEquals(main.getString(R.string.login_failed_message), signIn(controller.get(), "ann", "wrong"));
		assertFalse(controller.get().isFinishing());
		// Closing a failed login must not open the protected item.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());

		// still closed: the login screen again
		loginScreen = open(main, 95);
		assertEquals(LoginActivity.class.getName(), loginScreen.getComponent().getClassName());
		controller = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup();
		signIn(controller.get(), "ann", "secret");
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		final MainActivity home = main;
		// After a successful sign-in the item opens from the main screen, possibly after the login
		// has closed, so wait for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(home).peekNextStartedActivity() != null;
			}
		});
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals("Members Area", page.getStringExtra("Name"));
		assertEquals(95, page.getIntExtra("Id", 0));
		// signed in, the item opens at once
		assertEquals(page.getComponent(), open(main, 95).getComponent());

		// The member name comes from the registration above, the year from item 96's property.
		MemberCardActivity card = launch(Factory.getNavigationManager().getIntentForItemId(96));
		assertEquals("Ann Lee", ((TextView) card.findViewById(R.id.member_name)).getText().toString());
		assertEquals("Season 2026", ((TextView) card.findViewById(R.id.member_year)).getText().toString());
	}
}
