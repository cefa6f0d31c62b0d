/*
 * day and putEvent turn a day offset and an hour into the date text of an event row. post sends
 * JSON to the test server, and runRegistration drives the push service until a device id is
 * stored. shownList waits until a screen's list is loaded.
 */
package com.zenvevia.amp.lib.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.zenvevia.amp.lib.AmpTestCase;
import com.zenvevia.amp.lib.messaging.MessageReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

/** Event rows, server posts and the push registration shared by this area's tests. */
public abstract class ScheduleTestCase extends AmpTestCase {

	/** Midnight of today plus the given days. */
	protected static Calendar day(int fromToday) {
		Calendar now = Calendar.getInstance();
		// Rebuilding from year, month and day drops the time of day. add on DAY_OF_YEAR carries
		// over month and year ends, so day(1) on December 31 gives January 1 of the next year.
		Calendar day = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		day.add(Calendar.DAY_OF_YEAR, fromToday);
		return day;
	}

	/** An event of the item on the day (from today) at the hour, lasting two hours. */
	protected void putEvent(int id, int itemId, int locationId, int scheduleId, int fromToday, int hour) {
		// Example: fromToday 1 and hour 10 give tomorrow's midnight plus 36,000,000 ms, stored as
		// "/Date(<millis>-0500)/", with the end 7,200,000 ms later. The offset text is always
		// -0500, whatever the device's zone.
		long start = day(fromToday).getTimeInMillis() + hour * 3600000L;
		putRow("Event", "Id", id, "ItemId", itemId, "LocationIds", String.valueOf(locationId), "ScheduleSourceId", scheduleId,
				"StartTimeWithOffsetDateTime", "/Date(" + start + "-0500)/", "EndTimeWithOffsetDateTime", "/Date(" + (start + 7200000L) + "-0500)/");
	}

	protected void post(String path, String json) throws Exception {
		java.net.HttpURLConnection post = (java.net.HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		post.setDoOutput(true);
		post.setRequestMethod("POST");
		java.io.OutputStream out = post.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		// Any status other than 200 fails the test, and the message names the path and the code.
		if (post.getResponseCode() != 200) {
			throw new AssertionError("POST " + path + ": " + post.getResponseCode());
		}
	}

	/** Runs the push service with the registration the launcher asked for. */
	protected void runRegistration() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedService takes each intent off the queue, so services other than
				// MessageReceiver are passed over. The one-element array keeps the match because
				// the anonymous class can only capture final locals.
				Intent next = shadowOf(app).getNextStartedService();
				if (next != null && next.getComponent().getClassName().equals(MessageReceiver.class.getName())) {
					started[0] = next;
				}
				return started[0] != null;
			}
		});
		Robolectric.buildService(MessageReceiver.class, started[0]).create().startCommand(0, 1);
		// Holds only once DeviceId has been written to these preferences, which the callers then
		// read to check what the server received.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getSharedPreferences("com.google.android.c2dm", 0).getString("DeviceId", null) != null;
			}
		});
	}

	protected static ListView shownList(final Activity activity) throws Exception {
		final ListView[] list = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				list[0] = (ListView) activity.findViewById(android.R.id.content).findViewById(android.R.id.list);
				return list[0] != null && list[0].getAdapter() != null;
			}
		});
		return list[0];
	}

}
