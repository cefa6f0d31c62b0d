// Stand-in for the YouTube Android Player API (a device service, not rebuilt): availability results.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING
}
