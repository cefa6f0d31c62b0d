/*
 * Checks that turning on the startup setting makes the app start the location service, and that
 * the service, once run, posts the fix it is given to the server.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenvevia.amp.lib.locations.SendLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SendLocationTest extends MapsTestCase {

	@Test
	public void serviceStartedAtStartupPostsTheFixToTheServer() throws Exception {
		putRow("AppDomainSettings", "Id", 5, "Name", "SendLocationAtStartup", "Value", "true");
		Activity main = launch(startApp());
		Intent started;
		// Other services may start ahead of this one, so intents are taken off the queue until one
		// names the service or the queue runs dry, which leaves null and fails the check below.
		do {
			started = shadowOf(main).getNextStartedService();
		} while (started != null && !SendLocationService.class.getName().equals(started.getComponent().getClassName()));
		assertNotNull(started);

		// Robolectric only records started services, so the test builds the service itself and
		// starts it with the intent the app sent.
		Robolectric.buildService(SendLocationService.class, started).create().startCommand(0, 1);
		fixUntil(30.6857, -83.2846, () -> !server.getPosted("location.svc/currentlocation").isEmpty());
		String body = server.getPosted("location.svc/currentlocation").get(0).body;
		// The posted body is the failure message, so a miss shows what was actually sent.
		assertTrue(body, body.contains("30.6857") && body.contains("-83.2846"));
	}
}
