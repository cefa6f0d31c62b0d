/*
 * Inflates the video layout, picks the media URL from the arguments, attaches the player controls
 * and starts playback; pausing the fragment pauses the video.
 */
package com.zenvevia.amp.lib.video;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;

/**
 * Plays the media at the "VideoUrl" argument (the item content when reached from the router) with
 * the platform player controls; it starts playing at once.
 */
public class VideoViewFragment extends AmpFragment {

	private static final String TAG = "VideoViewFragment";
	private VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.videoview);
		// VideoUrl takes priority and Content is the fallback; when both are missing, the view is
		// shown with nothing to play.
		String url = getArguments().getString("VideoUrl");
		if (url == null) {
			url = getArguments().getString("Content");
		}
		// MediaType is only logged; playback does not depend on it.
		Log.d(TAG, "playing " + getArguments().getString("MediaType") + " " + url);
		videoView = (VideoView) view.findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(getActivity()));
		if (url != null) {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// videoView is set in onCreateView, which runs before onPause, so the pause always has a
		// player to act on.
		videoView.pause();
	}
}
