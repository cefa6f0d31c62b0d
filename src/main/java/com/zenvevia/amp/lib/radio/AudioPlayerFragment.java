/*
 * Plays an internet radio stream. onCreateView starts PlaylistTask, which reads the playlist off
 * the main thread, stores the stream URL in streamUrl and starts play. The button toggles
 * playback: player is non-null exactly while a MediaPlayer is held, and that field is what a click
 * checks. play prepares the stream asynchronously and starts it once it is ready, while errors
 * release the player through stop. onDestroy releases any player still held.
 */
package com.zenvevia.amp.lib.radio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Internet radio: reads the .pls playlist at the "Content" argument, and streams its first entry
 * (File1) while the user has it playing.
 */
public class AudioPlayerFragment extends AmpFragment {

	private static final String TAG = "AudioPlayerFragment";
	private MediaPlayer player;
	private String streamUrl;
	private TextView status;
	private Button playButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.audio_player);
		status = (TextView) view.findViewById(R.id.audio_status);
		playButton = (Button) view.findViewById(R.id.audio_play);
		// Stays disabled until PlaylistTask has a stream URL, so a click never calls play while
		// streamUrl is null.
		playButton.setEnabled(false);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player != null) {
					stop();
				} else {
					play();
				}
			}
		});
		// The playlist is fetched on an AsyncTask because Android does not allow network reads on
		// the main thread.
		new PlaylistTask().execute(getArguments().getString("Content"));
		return view;
	}

	/**
	 * The first FileN entry of a .pls playlist, or null.
	 */
	static String readPlaylist(String plsUrl) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(plsUrl).openStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Matches any line starting with "file", in any case, that has a key before '=':
				// "File1=X" gives X. The first such line in file order wins, whatever its number.
				if (line.toLowerCase().startsWith("file") && line.indexOf('=') > 0) {
					return line.substring(line.indexOf('=') + 1).trim();
				}
			}
			return null;
		} finally {
			// The finally closes the reader on both return paths and when reading throws.
			reader.close();
		}
	}

	private class PlaylistTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				return readPlaylist(params[0]);
			} catch (Exception e) {
				Log.e(TAG, "could not read playlist " + params[0], e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String url) {
			// streamUrl is stored before the isAdded check, so it is kept even when the views can
			// no longer be updated.
			streamUrl = url;
			// The fragment may have left its activity while the playlist loaded; in that case its
			// views are not touched.
			if (!isAdded()) {
				return;
			}
			if (url == null) {
				status.setText("Station unavailable");
				return;
			}
			playButton.setEnabled(true);
			// Playback starts by itself once the URL is known, without a click.
			play();
		}
	}

	private void play() {
		status.setText("Connecting...");
		playButton.setText("Stop");
		// Each play creates a new MediaPlayer; stop releases it and sets player back to null,
		// which the button reads as stopped.
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Called when prepareAsync finishes; start is only valid on a prepared player.
				mp.start();
				status.setText("Playing");
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "stream error " + what + "/" + extra);
				// stop sets the status to "Stopped", so the error text has to be set after it.
				stop();
				status.setText("Station unavailable");
				// Returning true tells MediaPlayer the error is handled, so it does not also call
				// an on-completion listener.
				return true;
			}
		});
		try {
			player.setDataSource(streamUrl);
			// Prepares without blocking the main thread; the prepared listener above starts
			// playback when the stream is ready.
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "could not play " + streamUrl, e);
			stop();
			status.setText("Station unavailable");
		}
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		status.setText("Stopped");
		playButton.setText("Play");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the player if it is still held when the fragment is destroyed; the views are not
		// touched here.
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
