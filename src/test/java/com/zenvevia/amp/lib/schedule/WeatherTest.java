/*
 * Robolectric tests of the weather screen and of severe-weather alert prompts, run against the
 * test server. The first test seeds item 95 with a weather point and settings that fix the alert
 * point, and posts a tornado warning before the app starts. It then checks current conditions and
 * a five-day forecast, the bound alert service's dialog, and the jump to the severe-weather
 * screen. The second test holds back the screen's AsyncTask work until the activity is destroyed
 * and the server is stopped. It then runs that work and checks that no dialog appears.
 */
package com.zenvevia.amp.lib.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class WeatherTest extends ScheduleTestCase {

	/**
	 * Sends the JSON as a UTF-8 POST body to the test server's alerts path and insists on a 200
	 * reply, so it needs the server running.
	 */
	private void postAlert(String json) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(server.getBaseUrl() + "weatheralerts/alerts").openConnection();
		post.setDoOutput(true);
		post.setRequestMethod("POST");
		OutputStream out = post.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		assertEquals(200, post.getResponseCode());
	}

	/**
	 * Casts without checking, so an id that is missing or not a TextView fails the test with an
	 * exception rather than an assertion.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void weatherOfTheItemsPlaceAndASevereWeatherAlert() throws Exception {
		item(95, "Weather", "Weather", "<p>Weather</p>", 2, 13, "/1/2/");
		iep(95, "WeatherLocationLatitude", "30.83");
		iep(95, "WeatherLocationLongitude", "-83.28");
		putRow("AppDomainSettings", "Id", 30, "Name", "DisplayWeatherAlertPrompts", "Value", "true");
		putRow("AppDomainSettings", "Id", 31, "Name", "UseCurrentLocationForWeatherAlerts", "Value", "false");
		// With current location turned off, alerts are checked at 30.83,-83.28, which is near the
		// posted alert at 30.8,-83.3.
		putRow("AppDomainSettings", "Id", 32, "Name", "WeatherAlertLatitude", "Value", "30.83");
		putRow("AppDomainSettings", "Id", 33, "Name", "WeatherAlertLongitude", "Value", "-83.28");
		postAlert("{\"Lat\":\"30.8\",\"Lon\":\"-83.3\",\"Phenomena\":\"Tornado\",\"Significance\":\"Warning\",\"Text\":\"Tornado warning until 6 PM\"}");
		startApp();

		// current conditions and five days of forecast for Lakeside, the place held nearest the item's
		final Activity weather = launch(Factory.getNavigationManager().getIntentForItemId(95));
		// Waits until both the fifth forecast slot and the place name have text, since the
		// assertions below read them directly.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(weather.findViewById(R.id.dayFiveForecast), R.id.highLowTemps).length() > 0
						&& text(weather.getWindow().getDecorView(), R.id.locationName).length() > 0;
			}
		});
		assertEquals("Lakeside", text(weather.getWindow().getDecorView(), R.id.locationName));
		assertEquals("78°", text(weather.getWindow().getDecorView(), R.id.currentTemperature));
		assertEquals("clear sky", text(weather.getWindow().getDecorView(), R.id.currentWeather));
		List<String> days = new ArrayList<String>();
		List<String> expected = new ArrayList<String>();
		// Cuts the time back to the start of the UTC day, then adds twelve hours. For example,
		// 1,000,000,000 ms becomes 950,400,000 plus 43,200,000, which is 993,600,000. Using noon
		// keeps the local weekday on the same date for zone offsets within twelve hours.
		long noon = System.currentTimeMillis() / 86400000L * 86400000L + 43200000L;
		String[] temps = { "80°/61°", "82°/63°", "79°/64°", "75°/60°", "77°/58°" };
		int[] ids = { R.id.dayOneForecast, R.id.dayTwoForecast, R.id.dayThreeForecast, R.id.dayFourForecast, R.id.dayFiveForecast };
		for (int i = 0; i < ids.length; i++) {
			View day = weather.findViewById(ids[i]);
			days.add(text(day, R.id.dayOfWeek) + " " + text(day, R.id.highLowTemps));
			// The expected label is the abbreviated weekday in the default locale and zone,
			// followed by that day's fixed high and low temperatures.
			expected.add(new SimpleDateFormat("EEE").format(new Date(noon + i * 86400000L)) + " " + temps[i]);
		}
		assertEquals(expected, days);

		// the screen asks for the alert service; its first check finds the warning near the set point
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > 0);
		// The service is created directly here. Its first check is what raises the dialog polled
		// for below.
		Robolectric.buildService(WeatherAlertService.class).create();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Weather alert", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().startsWith("Tornado: "));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work queued by the click run before the started activity
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The start request is recorded against the weather activity, which shows that the dialog
		// was opened from that screen.
		Intent details = shadowOf(weather).getNextStartedActivity();
		assertEquals(SevereWeatherActivity.class.getName(), details.getComponent().getClassName());
		Activity severe = launch(details);
		assertTrue(text(severe.getWindow().getDecorView(), R.id.alerts_calc_main).contains("Tornado warning until 6 PM"));
	}

	@Test
	public void weatherThatFailsAfterTheScreenIsLeftShowsNoDialog() throws Exception {
		item(95, "Weather", "Weather", "<p>Weather</p>", 2, 13, "/1/2/");
		iep(95, "WeatherLocationLatitude", "30.83");
		iep(95, "WeatherLocationLongitude", "-83.28");
		startApp();

		List<Runnable> requests = new ArrayList<Runnable>();
		// Queued AsyncTask runnables are collected instead of executed, so none of the screen's
		// requests run until the loop below.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		Intent intent = Factory.getNavigationManager().getIntentForItemId(95);
		assertEquals(WeatherActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is taken through its whole lifecycle to destroy before any request has run.
		Robolectric.buildActivity(WeatherActivity.class, intent).setup().pause().stop().destroy();
		// Stopping the server makes every held request fail when it finally runs.
		server.stop();
		for (Runnable request : requests) {
			request.run();
		}
		// Idling the main looper delivers the failed results to the main thread, which is where
		// any dialog would be shown.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
