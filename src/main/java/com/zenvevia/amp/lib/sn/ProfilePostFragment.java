/*
 * Lets the user write a comment and post it to Twitter and Facebook at once, then closes the host
 * activity when both have finished. The post button starts a tweet through TwitterHelper and a
 * wall post through FacebookHelper. Each network reports back through finishedSNPost, or is
 * counted at once when it is not logged in; countSNFinish tallies these, and at two the progress
 * dialog is dismissed and the activity finished. If the Facebook session lacks the configured
 * publish permissions, pendingAnnounce is set, the permissions are requested, and the session
 * callback retries the post once the token is updated. A delayed handler forces completion after
 * 60 seconds.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.photoshare.AbstractPhotoFragment;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

public class ProfilePostFragment extends AbstractPhotoFragment implements
		FacebookPostListener, TwitterHelper.TweetDelegate {

	// permission to post
	private static final int REAUTH_ACTIVITY_CODE = 100;

	/**
	 * Progress dialog shown while posting; shared with subclasses and dismissed through
	 * finishedSNPost.
	 */
	protected ProgressDialog dialog;
	FacebookHelper helper;

	/**
	 * Set in setupButtons, on each resume, when the layout has a Twitter indicator; the post
	 * button and the timeout read its loggedIn flag.
	 */
	TwitterHelper tHelper;

	private EditText textBox;

	private final String TAG = "ProfilePostActivity";

	/**
	 * Number of networks that have reported back for the current post; reset to 0 when a post
	 * starts and after it reaches 2.
	 */
	private int countSNFinish;

	/**
	 * True while a Facebook post waits for publish permissions; handleAnnounce clears it on entry
	 * and sets it again if permissions are still missing.
	 */
	private boolean pendingAnnounce = false;
	
	/**
	 * Receives Facebook session state changes from the session and from the permission request;
	 * only an open session with an updated token triggers the retry.
	 */
	protected Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state,
				final Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView:" + rootId);
		return onCreateView(inflater, container, savedInstanceState,
				R.layout.profile_post);
	}

	/**
	 * Takes a layout id so subclasses can inflate their own layout and still get the same comment
	 * box, background, buttons and text colors.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState,
			int layout) {

		final View view = super.onCreateView(inflater, container,
				savedInstanceState, layout);

		this.textBox = (EditText) view.findViewById(R.id.comment_box);

		// get our layout view for setting background image
		final LinearLayout linearLayout = (LinearLayout) view
				.findViewById(R.id.linearlayout);
		setupBackground(linearLayout);

		this.setupPostButton(view);
		this.setupPhotoButton(view);
		setupTextColors(view);

		return view;
	}

	/**
	 * Protected so subclasses can color further labels; here only the comment title is colored.
	 */
	protected void setupTextColors(View view) {
		TextView commentTitle = (TextView) view.findViewById(R.id.comment_title);
		setTextColor(commentTitle);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.helper = Factory.getFacebookHelper(this.getActivity());
	}

	/**
	 * Hands the result of the request started by requestPublishPermissions to the active session,
	 * which then updates its token and fires callback; other request codes only reach the
	 * superclass.
	 */
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REAUTH_ACTIVITY_CODE:
			Session session = Session.getActiveSession();
			Log.d(TAG, "reauth activity result");
			if (session != null) {
				session.onActivityResult(this.getActivity(), requestCode,
						resultCode, data);
			}
			break;
		}
	}

	public void onResume() {
		super.onResume();

		this.getActivity().getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Indicators are refreshed on every resume, so they show a login made on another screen.
		this.setupButtons();
	}

	/**
	 * Sets each network's on or off indicator and a shared message that reads logged in if either
	 * network is; an indicator missing from the layout is skipped.
	 */
	public void setupButtons() {

		final ImageView facebookImage = (ImageView) this.getView().findViewById(
				R.id.facebook_indicator);
		final ImageView twitterImage = (ImageView) this.getView().findViewById(
				R.id.twitter_indicator);
		boolean haveLogIn = false;
		if (twitterImage != null) {
			tHelper = TwitterHelper.sharedHelper(getActivity());
			if (tHelper.loggedIn == true) {
				haveLogIn = true;
				twitterImage.setImageResource(R.drawable.twitter_on_indicator);
			} else {
				twitterImage
						.setImageResource(R.drawable.twitter_off_indicator);
			}
		}
		if (facebookImage != null) {
			this.helper = Factory.getFacebookHelper(this.getActivity());
			if (Factory.fbSessionActive() == true) {
				haveLogIn = true;
				facebookImage
						.setImageResource(R.drawable.facebook_on_indicator);

			} else {
				facebookImage
						.setImageResource(R.drawable.facebook_off_indicator);
			}
		}
		// reuseable message
		TextView tv = (TextView) this.getView().findViewById(R.id.logged_in_tv);
		if (tv != null) {
			if (haveLogIn) {
				tv.setText(this.getString(R.string.logged_in_message));
			} else {
				tv.setText(this.getString(R.string.logged_out_message));
			}
		}

	}

	public void setupPostButton(View view) {
		Button postButton = (Button) view.findViewById(R.id.post_button);
		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Clicked the post button!!");

				// Checks run in order: at least one network logged in, the connection mode allows
				// posting (it shows its own alert otherwise), and the trimmed text is non-empty;
				// only then does posting start.
				if (tHelper.loggedIn == false && Factory.fbSessionActive() == false) {
					AlertService
							.presentAlert(ProfilePostFragment.this.getActivity(),
									ProfilePostFragment.this
											.getString(R.string.sn_not_logged_in_title),
									ProfilePostFragment.this
											.getString(R.string.sn_not_logged_in_message));
				} else {

					boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), "Posting to social networks");
					if (allow) {
						// check for empty post
						if (textBox.getText().toString().trim().length() < 1) {
							AlertService.presentAlert(getActivity(),
									getString(R.string.sn_post_error_title),
									getString(R.string.sn_post_error_empty_post));
						} else {

							AnalyticsManager.snComment();

							// Each post restarts the count. A network that is not logged in is
							// counted at once below, e.g. with only Facebook active the Twitter
							// branch adds 1 and the wall post's reply adds the second.
							countSNFinish = 0;

							// A dialog that is already showing is reused rather than stacked.
							if (dialog == null || dialog.isShowing() == false) {
								dialog = ProgressDialog.show(
										ProfilePostFragment.this.getActivity(),
										"", "Posting. . .", true);
							}
							

							if (tHelper.loggedIn == true) {
								tHelper.postTweet(textBox.getText().toString(),
										ProfilePostFragment.this);
							} else {
								ProfilePostFragment.this.finishedSNPost();
							}

							if (Factory.fbSessionActive() == true) {
								handleAnnounce();
							} else {
								// An empty but non-null response takes the success path in
								// finishedFacebookRequest, so no error alert is shown.
								ProfilePostFragment.this.finishedFacebookRequest("");
							}

							Handler myHandler = new StopPostsHandler(); // if no
																		// post
																		// after
																		// one
																		// minte,
																		// close
																		// dialog
							Message m = new Message();
							myHandler.sendMessageDelayed(m, 60000); // 60 sec
						}
					}
				}
			}
		});

	}
	
	/**
	 * Posts to the wall when the session holds every permission in R.array.facebook_permissions;
	 * otherwise requests them and leaves pendingAnnounce set so the token-updated callback calls
	 * back in here. With no open session it returns without reporting, so only the 60-second
	 * handler can bring the count to 2.
	 */
	private void handleAnnounce() {
		pendingAnnounce = false;
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			return;
		}
		List<String> permissions = session.getPermissions();
		List<String> newPermissions =  Arrays.asList( 
				getResources().getStringArray(R.array.facebook_permissions) );
		if (!permissions.containsAll(newPermissions)) {
			pendingAnnounce = true;
			/* Request for the additional permissions. */
			session.addCallback(callback);
			requestPublishPermissions(getActivity(), session, newPermissions, REAUTH_ACTIVITY_CODE);
		} else {
			//wall post
			this.helper.postWithoutPrompt(getActivity(), this.textBox.getText().toString(), this);
			
		}
	}
	
	/**
	 * Builds a publish-permission request using single sign-on with fallback; the request code is
	 * always REAUTH_ACTIVITY_CODE, so onActivityResult routes the result back to the session.
	 */
	void requestPublishPermissions(Activity activity, Session session, List<String> permissions, int requestCode) {
		if (session != null) {
			Session.NewPermissionsRequest request = 
					new Session.NewPermissionsRequest(this, permissions);
			request.setRequestCode(REAUTH_ACTIVITY_CODE);
			request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			request.setCallback(callback);
			session.requestNewPublishPermissions(request);
		}
	}

	/**
	 * Only OPENED_TOKEN_UPDATED, which the session reports once new permissions are granted, leads
	 * to a retry; other states are ignored.
	 */
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (session != null && session.isOpened() && 
				state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			tokenUpdated();
		}
	}
	
	private void tokenUpdated() {
		if (pendingAnnounce) {
			handleAnnounce();
		}
	}

	public void setupPhotoButton(View view) {
		Button photoButton = (Button) view.findViewById(R.id.photo_button);
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The photo menu needs an active Facebook session; without one only a login
				// message is shown.
				if (Factory.fbSessionActive() == true) {
					CharSequence[] items = {
							getString(R.string.fb_take_photo_option),
							getString(R.string.fb_choose_photo_option),
							getString(R.string.fb_cancel_photo_option) };

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(getString(R.string.fb_photo_share_title));
					builder.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int position) {
									// Position 0 takes a photo if the device has a camera, 1 picks
									// an existing photo, and any other position (Cancel) just
									// closes the list.
									if (position == 0) {

										PackageManager pm = LibraryApplication.context
												.getPackageManager();
										boolean hasCamera = pm
												.hasSystemFeature(PackageManager.FEATURE_CAMERA);

										if (hasCamera == true) {
											ProfilePostFragment.this
													.handleTakePhoto();
										} else {
											AlertService
													.presentAlert(
															getActivity(),
															getString(R.string.no_camera_title),
															getString(R.string.no_camera_message));
										}

									} else if (position == 1) {
										dialog.dismiss();
										ProfilePostFragment.this
												.handleChoosePhoto();
									} else { // Cancel
										dialog.dismiss();
									}

								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				} else {
					AlertService
							.presentAlert(
									ProfilePostFragment.this.getActivity(),
									"",
									ProfilePostFragment.this
											.getString(R.string.fb_photo_share_login_message));
				}
			}
		});

	}

	/**
	 * Called by FacebookHelper with the post response, and directly with an empty string when
	 * Facebook is not logged in; a null response shows an error alert. The count step runs on the
	 * UI thread, and nothing happens once the fragment has no activity.
	 */
	public void finishedFacebookRequest(final String response) {
		final Activity activity = this.getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Start finished Facebook request");

				if (response == null) {
					AlertService.presentAlert(
							ProfilePostFragment.this.getActivity(),
							ProfilePostFragment.this
									.getString(R.string.fb_post_error_title),
							ProfilePostFragment.this
									.getString(R.string.fb_post_error_message));
				}

				ProfilePostFragment.this.finishedSNPost();
			}
		});
	}

	public void finishedSNPost() {
		finishedSNPost(1);
	}

	/**
	 * Adds numFinished to the count and, once it reaches 2, resets it, dismisses the dialog and
	 * finishes the host activity. The timeout passes 2 so it completes alone: Twitter done (1)
	 * plus timeout (2) gives 3, still at least 2.
	 */
	public void finishedSNPost(int numFinished) {

		Log.d(TAG, "Start finished SNPost request");

		// if the posts are finished then we're all set

		this.countSNFinish = countSNFinish + numFinished;

		Log.d(TAG, "count SNFinish is " + countSNFinish);

		if (countSNFinish >= 2) {
			countSNFinish = 0;

			Log.d(TAG, "dismiss dialog");

			this.dialog.dismiss();
			this.getActivity().finish();
		}
	}

	@Override
	public void handleTweetResult(boolean result) {
		if (result == false) {
			AlertService.presentAlert(this.getActivity(),
					getString(R.string.tweet_error_title),
					getString(R.string.tweet_error_message));

		}
		this.finishedSNPost();

	}

	/**
	 * Runs 60 seconds after a post starts; if the dialog is still showing, it stops a running
	 * tweet, alerts the user and adds 2 to force completion.
	 */
	class StopPostsHandler extends Handler {

		public void handleMessage(Message msg) {

			Log.d(TAG, "force stop if not stopped");

			// Only acts while a post is still in progress, which the progress dialog still showing
			// indicates, whether or not any network has replied yet.
			if (dialog != null && dialog.isShowing()) {

				// twitter can be long-lived. if twitter request takes too long
				// forcibly stop it
				if (tHelper != null && tHelper.loggedIn == true) {
					tHelper.stopTweet();
				}

				// have to do this on UI thread because it pull up an
				// AlertDialog
				ProfilePostFragment.this.getActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								AlertService.presentAlert(getActivity(),
										getString(R.string.sn_post_error_title),
										getString(R.string.sn_post_error_message));
								finishedSNPost(2);
							}
						});

			}
		}
	}
}
