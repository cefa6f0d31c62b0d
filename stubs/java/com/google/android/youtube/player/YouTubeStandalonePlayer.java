// Stand-in for the YouTube Android Player API (a device service, not rebuilt): the standalone
// player intent is a plain view intent for the YouTube app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public class YouTubeStandalonePlayer {

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
		// developerKey is ignored here, while the library's intent carries it to the YouTube app.
		Intent intent = YouTubeIntents.createPlayVideoIntent(activity, videoId);
		intent.setPackage(YouTubeIntents.YOUTUBE_PACKAGE);
		return intent;
	}
}
