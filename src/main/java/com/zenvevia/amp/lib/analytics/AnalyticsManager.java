/*
 * Wraps the Flurry agent. The instance methods log timed page views and the launch location, and
 * the static methods log one-off named events. A page view started by logPageView stays open until
 * logEndPageView is called with the same name, because both build the same event name.
 */
package com.zenvevia.amp.lib.analytics;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the app's analytics calls on to Flurry: page views are timed events ended by
 * logEndPageView, the other actions are plain events.
 */
public class AnalyticsManager {

	public void logPageView(String name, String itemType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ItemType", itemType);
		// The true flag makes this a timed event, so it runs until endTimedEvent is called with
		// the same event name.
		FlurryAgent.logEvent(pageEvent(name), params, true);
	}

	public void logEndPageView(String name) {
		FlurryAgent.endTimedEvent(pageEvent(name));
	}

	public void logLaunchLocation(double latitude, double longitude) {
		// Flurry takes float coordinates, so the doubles are narrowed here before the event is
		// logged.
		FlurryAgent.setLocation((float) latitude, (float) longitude);
		FlurryAgent.logEvent("LaunchLocation");
	}

	private static String pageEvent(String name) {
		// For example, the name News gives the event name PageView:News.
		return "PageView:" + name;
	}

	public static void twitterLoginInteractionBar() {
		FlurryAgent.logEvent("TwitterLoginInteractionBar");
	}

	public static void twitterLogin() {
		FlurryAgent.logEvent("TwitterLogin");
	}

	public static void createPin() {
		FlurryAgent.logEvent("CreatePin");
	}

	public static void followFriend() {
		FlurryAgent.logEvent("FollowFriend");
	}

	public static void nearMePressed() {
		FlurryAgent.logEvent("NearMePressed");
	}

	public static void snComment() {
		FlurryAgent.logEvent("SnComment");
	}

	public static void snPhotoPosted() {
		FlurryAgent.logEvent("SnPhotoPosted");
	}
}
