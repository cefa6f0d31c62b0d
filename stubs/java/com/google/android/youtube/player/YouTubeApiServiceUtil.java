// Stand-in for the YouTube Android Player API (a device service, not rebuilt): the service is
// there only when the YouTube app is installed.
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		// Only installation is checked; the library also reports an outdated or disabled YouTube
		// app, results this stub's enum lacks.
		return YouTubeIntents.isYouTubeInstalled(context) ? YouTubeInitializationResult.SUCCESS : YouTubeInitializationResult.SERVICE_MISSING;
	}
}
