/*
 * Exercises push messages against the test server. A message posted to its send endpoint before
 * start becomes inbox history, the device registers, a push delivered to MessageReceiver shows a
 * notification leading to NotificationActivity, and the inbox lists both messages newest first.
 * Tapping the push opens its event, and a swipe across the older row deletes it from the list and
 * the user database. The steps share the app's database and notification state, so their order
 * matters.
 */
package com.zenvevia.amp.lib.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.messaging.BaseReceiver;
import com.zenvevia.amp.lib.messaging.MessageReceiver;
import com.zenvevia.amp.lib.messaging.NotificationActivity;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class PushTest extends ScheduleTestCase {

	/**
	 * Posts the JSON as the request body and requires a 200 reply; reading the response code also
	 * completes the request.
	 */
	private void send(String json) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(server.getBaseUrl() + "messaging/api/send").openConnection();
		post.setDoOutput(true);
		post.setRequestMethod("POST");
		OutputStream out = post.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		assertEquals(200, post.getResponseCode());
	}

	private List<String> inbox(Activity activity) throws Exception {
		ListView list = shownList(activity);
		return rows(list);
	}

	@Test
	public void pushIsRegisteredNotifiedKeptInTheInboxOpenedAndSwipedAway() throws Exception {
		item(90, "Inbox", "messageinbox", "<p>Inbox</p>", 2, 12, "/1/2/");
		// The setting's value names item 90, the inbox launched later.
		putRow("AppDomainSettings", "Id", 21, "Name", "PrimaryMessageInboxItemId", "Value", "90");
		// Sent before start, this message is already on the server when the app begins, and it
		// becomes the older history row.
		send("{\"Message\":\"Park opens late today\",\"NavigatePath\":\"/1/2/22/\"}");
		launch(startApp());
		runRegistration();
		final Application app = RuntimeEnvironment.getApplication();
		String device = app.getSharedPreferences("com.google.android.c2dm", 0).getString("DeviceId", null);
		// Registration must have sent the stored device id, domain id 1 and a token starting with
		// gcm- to the server.
		assertTrue(received("schedule").contains("\"UDID\":\"" + device + "\",\"AppDomainId\":\"1\",\"DeviceToken\":\"gcm-"));

		// a push arrives
		Intent push = new Intent(BaseReceiver.RECEIVE_ACTION).putExtra("message", "Dolphin Show starts at 3").putExtra("path", "/1/4/41/")
				.putExtra("message_id", "push-1");
		// The push path's last number, 41, is the item the notification must open as ItemIdToLoad.
		Robolectric.buildService(MessageReceiver.class, push).create().startCommand(0, 1);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getAllNotifications().size() == 1;
			}
		});
		Notification shown = shadowOf(notifications).getNotification(MessageReceiver.NOTIFICATION_ID);
		assertEquals("Dolphin Show starts at 3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(41, tap.getIntExtra("ItemIdToLoad", 0));

		// Polls until the Message table holds two rows, the push and the downloaded message,
		// before the inbox opens; the cursor is closed on each poll.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				DatabaseService db = DatabaseManager.getUserDatabase();
				Cursor c = db.rawQuery("SELECT COUNT(*) FROM Message");
				c.moveToFirst();
				int count = c.getInt(0);
				c.close();
				return count == 2;
			}
		});
		// the inbox holds the push and the downloaded history, newest first
		Activity inbox = launch(Factory.getNavigationManager().getIntentForItemId(90));
		assertEquals(Arrays.asList("Dolphin Show starts at 3", "Park opens late today"), inbox(inbox));
		ListView list = shownList(inbox);
		// Row 0 is the newest, the push, so clicking it opens event 41.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		final Activity inboxScreen = inbox;
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(inboxScreen).getNextStartedActivity();
				return next[0] != null;
			}
		});
		Intent opened = next[0];
		assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(41, opened.getIntExtra("Id", 0));

		// a swipe across the history row deletes it
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// After measure and layout the rows have real bounds, so the touch events below can hit
		// row 1.
		View row = list.getChildAt(1);
		// The drag runs along the middle of row 1 from x 20 to 400 over 150 ms, across most of the
		// 480-wide list.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 400, y, 0));
		// Idling the looper for a second lets delayed work from the swipe run before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("Dolphin Show starts at 3"), inbox(inbox));
		// A fresh inbox also lacks the row, so the deletion reached the store.
		assertEquals(Arrays.asList("Dolphin Show starts at 3"), inbox(launch(Factory.getNavigationManager().getIntentForItemId(90))));
	}
}
