/*
 * Keeps one instance per process. It holds the signed-in screen name, saved in private
 * preferences, and a static in-memory timeline that is lost when the process ends. login opens the
 * sign-in screen from a fragment, and handleLoginCallback reads the name from a callback URL like
 * the one that screen returns. postTweet checks its input on the calling thread and adds the tweet
 * on the main thread, where the delegate is also told.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Twitter account: sign-in through TwitterLoginActivity (request 8933, which answers
 * the callback URL amp://twitter/<package>?screen_name=<name>), sign-out and tweeting. Twitter
 * itself is not called: tweets are kept in this process's timeline, newest first.
 */
public class TwitterHelper
{
	/**
	 * Called on the main thread; true means the tweet was added to the timeline.
	 */
	public interface TweetDelegate
	{
		public void handleTweetResult(boolean result);
	}

	private static final String TAG = "TwitterHelper";
	public static final int LOGIN_REQUEST = 8933;
	public static final String CALLBACK_URL = "amp://twitter";
	private static final String PREFS_NAME = "TwitterPrefs";
	private static final String USERNAME_KEY = "ScreenName";
	private static final int MAX_TWEET_LENGTH = 140;

	private static TwitterHelper sharedHelper;
	/**
	 * Static, so it outlives logout and any instance; the posting runnable and getTweets both lock
	 * on it.
	 */
	private static final List<String> timeline = new ArrayList<String>();

	public boolean loggedIn;
	private String username;
	private final SharedPreferences prefs;
	/**
	 * Uses the main looper, so the posted work and the delegate run on the main thread whatever
	 * thread calls postTweet.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private TwitterHelper(Context context)
	{
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		username = prefs.getString(USERNAME_KEY, null);
		loggedIn = username != null;
	}

	/**
	 * Only the first caller's context is used; later calls get that same instance.
	 */
	public static synchronized TwitterHelper sharedHelper(Context context)
	{
		if (sharedHelper == null)
		{
			sharedHelper = new TwitterHelper(context);
		}
		return sharedHelper;
	}

	public void login(Fragment fragment, String packageName)
	{
		Intent intent = new Intent(fragment.getActivity(), TwitterLoginActivity.class);
		intent.putExtra(TwitterLoginActivity.CALLBACK_EXTRA, CALLBACK_URL + "/" + packageName);
		fragment.startActivityForResult(intent, LOGIN_REQUEST);
	}

	/**
	 * Signs in as the screen name of the callback URL; the handler gets a message with arg1 1
	 * when signed in, 0 when not.
	 */
	public void handleLoginCallback(Uri uri, Handler resultHandler)
	{
		String screenName = uri.getQueryParameter("screen_name");
		if (screenName != null && screenName.trim().length() > 0)
		{
			username = screenName.trim();
			loggedIn = true;
			prefs.edit().putString(USERNAME_KEY, username).commit();
		}
		Message msg = resultHandler.obtainMessage();
		// A missing or blank screen_name keeps the previous state, so a user who is already signed
		// in still gets 1.
		msg.arg1 = loggedIn ? 1 : 0;
		resultHandler.sendMessage(msg);
	}

	public void logout()
	{
		loggedIn = false;
		username = null;
		prefs.edit().remove(USERNAME_KEY).commit();
	}

	public String getUsername()
	{
		return username;
	}

	/**
	 * A tweet is accepted when signed in and its text has 1 to 140 characters; the delegate hears
	 * the result after the current message of the main thread.
	 */
	public void postTweet(final String text, final TweetDelegate delegate)
	{
		// The 140 limit counts the untrimmed text: 141 characters is refused, and so is blank text
		// such as "   ".
		final boolean accepted = loggedIn && text != null && text.trim().length() > 0 && text.length() <= MAX_TWEET_LENGTH;
		// Captured now, so a logout before the runnable runs still posts under the old name.
		final String author = username;
		handler.post(new Runnable()
		{
			public void run()
			{
				if (accepted)
				{
					synchronized (timeline)
					{
						// Index 0 keeps the newest first; the "@name: " prefix is what
						// TwitterFragment's account filter matches.
						timeline.add(0, "@" + author + ": " + text);
					}
					Log.i(TAG, "tweeted as @" + author + ": " + text);
				}
				delegate.handleTweetResult(accepted);
			}
		});
	}

	/** Drops the tweets not yet sent; their delegates are not told. */
	public void stopTweet()
	{
		handler.removeCallbacksAndMessages(null);
	}

	/** The tweets that contain the text (all of them for null), newest first. */
	public List<String> getTweets(String filter)
	{
		List<String> tweets = new ArrayList<String>();
		synchronized (timeline)
		{
			for (String tweet : timeline)
			{
				if (filter == null || tweet.toLowerCase().contains(filter.toLowerCase()))
				{
					tweets.add(tweet);
				}
			}
		}
		return tweets;
	}
}
