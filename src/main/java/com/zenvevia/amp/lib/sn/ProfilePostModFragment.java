/*
 * A post screen with Facebook and Twitter login buttons in place of the indicators, and with no
 * photo button. Each login button shows its network's on or off state and opens
 * PbnProfileActivity, passing the fragment's Content argument and a Name for that login.
 * setupButtons is overridden so the inherited resume step redraws these buttons, while posting
 * runs through the inherited post button flow.
 */
package com.zenvevia.amp.lib.sn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;

public class ProfilePostModFragment extends ProfilePostFragment {

	private final String TAG = "ProfilePostModFragment";

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView:" + rootId);
		View v = super.onCreateView(inflater, container, savedInstanceState,
				R.layout.profile_post_gps);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The overridden setupButtons does not set tHelper, so it is set here before
		// setupTwitterButton and the post button read loggedIn.
		this.tHelper = TwitterHelper.sharedHelper(getActivity());
		setupFacebookButton();
		setupTwitterButton();
		setupPostButton(getView());
	}

	public void setupPhotoButton(final View view) {
		// this fragment has no photo button
	}

	@Override
	public void setupButtons() {

		this.setupFacebookButton();
		this.setupTwitterButton();

	}

	private void setupFacebookButton() {
		final Button fbButton = (Button) this.getView().findViewById(
				R.id.fbloginbutton);
		if (Factory.fbSessionActive()) {
			fbButton.setBackgroundResource(R.drawable.facebook_on_indicator);
		} else {
			fbButton.setBackgroundResource(R.drawable.facebook_off_indicator);
		}
		fbButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfilePostModFragment.this.getActivity(),
						PbnProfileActivity.class);
				// Content is read from the fragment arguments at click time, so arguments must be
				// set when the fragment is created.
				i.putExtra("Content", getArguments().getString("Content"));
				i.putExtra("Name", "Facebook Login");
				ProfilePostModFragment.this.startActivity(i);

			}

		});
	}

	private void setupTwitterButton() {
		final Button twitButton = (Button) this.getView().findViewById(
				R.id.twitloginbutton);
		if (tHelper.loggedIn) {
			twitButton.setBackgroundResource(R.drawable.twitter_on_indicator);
		} else {
			twitButton.setBackgroundResource(R.drawable.twitter_off_indicator);
		}
		twitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfilePostModFragment.this.getActivity(),
						PbnProfileActivity.class);
				i.putExtra("Content", getArguments().getString("Content"));
				i.putExtra("Name", "Twitter Login");
				ProfilePostModFragment.this.startActivity(i);
			}

		});
	}
}
