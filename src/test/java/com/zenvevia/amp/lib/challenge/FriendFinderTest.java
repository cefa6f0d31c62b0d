/*
 * Exercises friend finder sessions against the test server. call plays the part of another phone
 * through the service's HTTP paths, while the activity requests a pin, starts the position-posting
 * service, follows a pin and releases its own pin. Each result is checked on screen and again
 * through call, and the map screen is opened last to find the followed friend as a marker. Network
 * steps finish asynchronously, so each one waits on a condition instead of asserting at once.
 */
package com.zenvevia.amp.lib.challenge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.FriendFinderActivity;
import com.zenvevia.amp.lib.ff.FriendFinderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendFinderTest extends ChallengeTestCase {

	/** A call to the friend finder service as another phone makes it; the answer, or null for a 404. */
	String call(String path) throws Exception {
		// Paths under the session root, as the tests use them: start?name= opens a session,
		// <pin>/currentlocation reads one, and <pin>/?latitude=..&longitude=.. posts a position.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "friendfinder.svc/app/1/session/" + path).openConnection();
		// Any status other than 200 becomes null, including the 404 of an ended session, and its
		// body is never read.
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String field(String json, String name) {
		// Reads a flat JSON field by regex. The optional quote lets both string and number values
		// match. The value stops at a comma, quote or brace, so a value containing one is cut
		// short. Given "Data":123 it returns 123, and an absent name gives null.
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^,\"}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void pinFollowFriendOnTheMapServicePostsAndRelease() throws Exception {
		item(600, "Find Friends", "FriendFinder", "<p>Share your pin</p>", 2, 10, "/1/2/");
		item(620, "Friends Map", "Map", "", 2, 11, "/1/2/", "MapType", "advancedgps");
		startApp();
		fix(30.6857, -83.2846);
		// a friend's phone: a pin for Bob, and his position
		String bobPin = field(call("start?name=Bob"), "Data");
		// The friend's pin comes from the Data field of the start reply. Posting a position under
		// it gives the friend somewhere to be before anyone follows.
		call(bobPin + "/?latitude=30.69&longitude=-83.29");

		Intent intent = open(600);
		assertEquals(FriendFinderActivity.class.getName(), intent.getComponent().getClassName());
		Activity ff = launch(intent);
		TextView pinButton = (TextView) ff.findViewById(R.id.pin_button);
		pinButton.performClick();
		assertEquals(ff.getString(R.string.ff_name_required_message), ShadowToast.getTextOfLatestToast());

		((EditText) ff.findViewById(R.id.your_name_field)).setText("Ann Lee");
		// Clicked again now that a name is set, so the pin request goes ahead this time.
		pinButton.performClick();
		TextView yourPin = (TextView) ff.findViewById(R.id.your_pin);
		waitFor(() -> yourPin.getVisibility() == View.VISIBLE);
		String annPin = yourPin.getText().toString();
		// The session's name comes back with the space removed, so spaces are stripped from the
		// entered name.
		assertEquals("AnnLee", field(call(annPin + "/currentlocation"), "Name"));
		assertEquals(ff.getString(R.string.ff_release_pin_button_label), pinButton.getText().toString());

		// the background service posts the position for the pin
		Intent service;
		// Other services may have been started earlier, so started services are drained until the
		// friend finder one appears. If it never started, getNextStartedService returns null and
		// the loop fails.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(FriendFinderService.class.getName()));
		assertEquals(Integer.parseInt(annPin), service.getIntExtra("sessionId", 0));
		// The service is only recorded as started, so it is built and given its start command here
		// to make it post.
		Robolectric.buildService(FriendFinderService.class, service).create().startCommand(0, 1);
		// 30.6857 is the latitude of the fix set at the start, which shows the service posts the
		// device's own position for the pin.
		waitFor(() -> "30.6857".equals(field(call(annPin + "/currentlocation"), "Latitude")));

		// follow Bob by his pin
		((EditText) ff.findViewById(R.id.friends_pin_field)).setText(bobPin);
		ff.findViewById(R.id.follow_button).performClick();
		ListView friends = (ListView) ff.findViewById(android.R.id.list);
		waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
		assertEquals("Bob", ((TextView) row(friends, 0).findViewById(R.id.friend_name)).getText().toString());
		// the same pin again, and a pin with no session: neither is added
		((EditText) ff.findViewById(R.id.friends_pin_field)).setText(bobPin);
		ff.findViewById(R.id.follow_button).performClick();
		// No row is added to wait on, so the button becoming enabled again marks the end of the
		// follow request.
		waitFor(() -> ff.findViewById(R.id.follow_button).isEnabled());
		assertEquals(ff.getString(R.string.ff_already_following_message), ShadowToast.getTextOfLatestToast());
		((EditText) ff.findViewById(R.id.friends_pin_field)).setText("1");
		// 1 is a pin the test expects to have no session, so following it adds nothing.
		ff.findViewById(R.id.follow_button).performClick();
		waitFor(() -> ff.findViewById(R.id.follow_button).isEnabled());
		assertEquals(1, friends.getAdapter().getCount());

		// Bob on the map, where he is
		final Activity map = launch(open(620));
		final GoogleMap[] gmap = new GoogleMap[1];
		// The one-element array carries the map found inside the lambda out of it, because a
		// lambda can capture only effectively final locals.
		waitFor(() -> (gmap[0] = ChallengeMapTest.findMap(map.getWindow().getDecorView())) != null
				&& ChallengeMapTest.marker(gmap[0], "Bob") != null);
		Marker bob = ChallengeMapTest.marker(gmap[0], "Bob");
		// The marker sits where the friend's phone posted, not at the device's own position.
		assertEquals(30.69, bob.getPosition().latitude, 1e-6);
		assertEquals(-83.29, bob.getPosition().longitude, 1e-6);

		// release the pin: the session ends and the service stops
		pinButton.performClick();
		waitFor(() -> pinButton.getText().toString().equals(ff.getString(R.string.ff_get_my_pin_button_label)));
		// Once released, the session's location is answered with a status other than 200, so call
		// returns null.
		assertEquals(null, call(annPin + "/currentlocation"));
		assertEquals(FriendFinderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
