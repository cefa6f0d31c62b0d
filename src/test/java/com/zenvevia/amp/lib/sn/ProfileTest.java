/*
 * Drives the social profile screen end to end under Robolectric. The first test signs in to
 * Facebook through a name dialog and to Twitter through its login activity. It then posts text and
 * a camera photo, and checks what the FacebookGraph log and the Twitter timeline record. The
 * second test checks that posting is refused with nobody signed in, or with blank text. Each test
 * first clears the static Facebook session, factory and Twitter helper fields, then stores
 * settings and items before startApp. Activity results are handed back by hand with receiveResult,
 * because the shadow only records started activities.
 */
package com.zenvevia.amp.lib.sn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.twitter.TwitterActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.sn.twitter.TwitterLoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

public class ProfileTest extends SocialTestCase {

	/** Facebook's answers to the app's posts, as the Graph stand-in logs them. */
	private static String graphPosts() {
		// Joins every message logged under the FacebookGraph tag, one per line, so an assert can
		// search the whole log and also print it as its failure message.
		StringBuilder posts = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookGraph")) {
			posts.append(item.msg).append('\n');
		}
		return posts.toString();
	}

	/**
	 * Polls through waitFor until the activity is finishing, which the test takes as the sign that
	 * a post screen has done its work.
	 */
	private static void waitUntilFinishing(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void logInToFacebookAndTwitterThenPostTextAndAPhoto() throws Exception {
		// Clears singletons that an earlier test may have left signed in, so the profile starts
		// with no Facebook or Twitter user.
		setStatic(Session.class, "activeSession", null);
		setStatic(Factory.class, "facebook", null);
		setStatic(TwitterHelper.class, "sharedHelper", null);
		setting("facebookenabled", "true");
		setting("twitterenabled", "true");
		// Item 90 is later opened by id as the profile screen, and item 91 as the Twitter
		// timeline.
		item(90, "Social Profile", "Profile", "", 1, 100, "/1/");
		item(91, "Park Tweets", "Twitter", "", 1, 101, "/1/");
		startApp();

		// Facebook: the login button and the sign-in dialog
		Activity profile = launch(Factory.getNavigationManager().getIntentForItemId(90));
		assertEquals("Social Profile", profile.getTitle());
		profile.findViewById(R.id.facebook_button).performClick();
		// The Facebook button opens a dialog whose view is a LinearLayout with the name field as
		// child 0. The name typed there is the user the Graph log later names in "from Ann Lee".
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(signIn).getView()).getChildAt(0)).setText("Ann Lee");
		signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final TextView fbName = (TextView) profile.findViewById(R.id.facebook_login_id);
		// Sign-in does not finish within the click, so the test polls until the profile shows the
		// name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fbName.getText().toString().equals("Ann Lee");
			}
		});

		// Twitter: its sign-in page answers the callback with the screen name
		profile.findViewById(R.id.twitter_button).performClick();
		// The Twitter button starts TwitterLoginActivity for a result. The test launches it
		// itself, and then passes that activity's result code and intent back to the profile.
		ShadowActivity.IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(TwitterLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		TwitterLoginActivity twitter = launch(login.intent);
		((EditText) twitter.findViewById(R.id.twitter_screen_name)).setText("annlee");
		twitter.findViewById(R.id.twitter_authorize_button).performClick();
		shadowOf(profile).receiveResult(login.intent, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
		final TextView twitterName = (TextView) profile.findViewById(R.id.twitter_login_id);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return twitterName.getText().toString().equals("annlee");
			}
		});

		// a text post goes to both
		Activity post = launch(openPostScreen(profile));
		assertEquals(post.getString(R.string.logged_in_message), ((TextView) post.findViewById(R.id.logged_in_tv)).getText().toString());
		((EditText) post.findViewById(R.id.comment_box)).setText("Great day at the park");
		post.findViewById(R.id.post_button).performClick();
		waitUntilFinishing(post);
		// graphPosts is rebuilt on each call, so both checks and the failure message see the log
		// as it stands once the post screen is finishing.
		assertTrue(graphPosts(), graphPosts().contains("accepted me/feed post") && graphPosts().contains("from Ann Lee: message=Great day at the park"));
		Activity tweets = launch(Factory.getNavigationManager().getIntentForItemId(91));
		assertTrue(tweets instanceof TwitterActivity);
		ListView timeline = (ListView) tweets.findViewById(android.R.id.list);
		assertEquals("@annlee: Great day at the park", timeline.getAdapter().getItem(0));

		// a photo from the camera app goes to Facebook
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		post = launch(openPostScreen(profile));
		post.findViewById(R.id.photo_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// The camera result carries a 64x48 bitmap under "data". The post screen then starts a
		// plain activity, the upload screen, whose comment goes to me/photos.
		shadowOf(post).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Activity upload = launch(shadowOf(post).getNextStartedActivity());
		((EditText) upload.findViewById(R.id.comment_box)).setText("The big slide");
		upload.findViewById(R.id.post_button).performClick();
		waitUntilFinishing(upload);
		assertTrue(graphPosts(), graphPosts().contains("accepted me/photos post") && graphPosts().contains("from Ann Lee: message=The big slide"));
	}

	@Test
	public void postingNeedsASignInAndSomeText() throws Exception {
		// No facebookenabled setting is stored here, only twitterenabled.
		setStatic(Session.class, "activeSession", null);
		setStatic(Factory.class, "facebook", null);
		setStatic(TwitterHelper.class, "sharedHelper", null);
		setting("twitterenabled", "true");
		item(90, "Social Profile", "Profile", "", 1, 100, "/1/");
		startApp();
		Activity profile = launch(Factory.getNavigationManager().getIntentForItemId(90));
		// With nobody signed in, the post button shows the not-logged-in alert.
		profile.findViewById(R.id.post_button).performClick();
		assertEquals(profile.getString(R.string.sn_not_logged_in_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Drains every intent started for a result, and fails if any of them opens
		// ProfilePostActivity.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(profile).getNextStartedActivityForResult()) != null;) {
			assertTrue(started.intent.toString(), !started.intent.getComponent().getClassName().equals(ProfilePostActivity.class.getName()));
		}

		profile.findViewById(R.id.twitter_button).performClick();
		ShadowActivity.IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
		// Fakes the Twitter sign-in: the result's "Url" extra is the login intent's CALLBACK_EXTRA
		// value followed by "?screen_name=bob".
		shadowOf(profile).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("Url", login.intent.getStringExtra(TwitterLoginActivity.CALLBACK_EXTRA) + "?screen_name=bob"));
		Activity post = launch(openPostScreen(profile));
		((EditText) post.findViewById(R.id.comment_box)).setText("  ");
		post.findViewById(R.id.post_button).performClick();
		assertEquals(post.getString(R.string.sn_post_error_empty_post), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!post.isFinishing());
	}

	/** Taps the profile's post button and returns the post screen it opens. */
	private static Intent openPostScreen(Activity profile) {
		profile.findViewById(R.id.post_button).performClick();
		// This takes the intent off the shadow's queue. If the click started nothing, it is null
		// and .intent throws.
		return shadowOf(profile).getNextStartedActivityForResult().intent;
	}
}
