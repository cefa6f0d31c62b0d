// Stand-in for the YouTube Android Player API (a device service, not rebuilt): intents for the
// YouTube app, answered from the package manager.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class YouTubeIntents {

	static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	public static boolean isYouTubeInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean canResolvePlayVideoIntent(Context context) {
		return !context.getPackageManager().queryIntentActivities(createPlayVideoIntent(context, "x"), 0).isEmpty();
	}

	public static Intent createPlayVideoIntent(Context context, String videoId) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
	}
}
