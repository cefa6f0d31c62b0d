/*
 * Extends the profile fragment with a Facebook LoginButton, a Facebook user-name label and a post
 * button, all on the profile_pbn layout. The standard onCreateView calls the four-argument version
 * with profile_pbn, which runs the base setup and configures the login button, and then wires the
 * post button. Facebook state changes and the web view's setupUI callback both refresh the
 * user-name label. Twitter status is shown with a separate login-id label and hard-coded status
 * text.
 */
package com.zenvevia.amp.lib.sn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

public class PbnProfileFragment extends AbstractProfileFragment {

	private final String TAG = "PbnProfileFragment";
	public static final String ADS_FACEBOOK_APP_ID = "facebookAppId";
	/**
	 * Request code sent with the post screen launch.
	 */
	private int POST_REQUEST = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int contentView) {
		View view = super.onCreateView(inflater, container, savedInstanceState, contentView);
		
		LoginButton authButton = (LoginButton) view.findViewById(R.id.facebook_button);
		// Uses the same app id that the base class gives to UiLifecycleHelper.
		authButton.setApplicationId(FacebookHelper.getAppId());
		
		// The is_pbn resource picks the read permissions: a fixed public_profile and user_friends
		// list, or FacebookHelper.PERMISSIONS.
		if (getResources().getBoolean(R.bool.is_pbn))
			authButton.setReadPermissions(Arrays.asList("public_profile", "user_friends"));
		else
			authButton.setReadPermissions(FacebookHelper.PERMISSIONS);
		
		// Uses the new view directly because getView() returns null until onCreateView has
		// returned.
		setupFacebookUserName(view);
		
		return view;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base setup runs inside this call, so the post button is wired on a finished view.
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.profile_pbn);

		setupPostButton(view);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setupPostButton(View view) 
	{
		final boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		Button postButton = (Button) view.findViewById(R.id.post_button);

		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posting opens only when either network has a login; otherwise an alert with the
				// not-logged-in strings is shown.
				if(TwitterHelper.sharedHelper(getActivity()).loggedIn || Factory.fbSessionActive())
				{
					Intent intent;
					// isPbn was read once at setup and chooses between ProfilePostModActivity and
					// ProfilePostActivity.
					if(isPbn)
						intent = new Intent().setClass(getActivity(), ProfilePostModActivity.class);
					else
						intent = new Intent().setClass(getActivity(), ProfilePostActivity.class);
					intent.putExtra("Name", "Social Profile");
					startActivityForResult(intent, POST_REQUEST);
				}
				else
				{
					AlertService.presentAlert(getActivity(),getString(R.string.sn_not_logged_in_title) , getString(R.string.sn_not_logged_in_message));
				}
			}
		});
	}
	
	/**
	 * These overloads fill in whatever is missing: getView() for the view and the helper's
	 * isLoggedIn for the state.
	 */
	protected void setupFacebookUserName(){
		boolean loggedIn = getFacebookHelper().isLoggedIn();
		setupFacebookUserName(getView(), loggedIn);
	}
	
	protected void setupFacebookUserName(View rootView){
		boolean loggedIn = getFacebookHelper().isLoggedIn();
		setupFacebookUserName(rootView, loggedIn);
	}
	
	protected void setupFacebookUserName(boolean loggedIn){
		setupFacebookUserName(getView(), loggedIn);
	}
	
	protected void setupFacebookUserName(View rootView, boolean loggedIn){
		TextView loginText = (TextView) rootView.findViewById(R.id.facebook_login_id);
					
		// The name appears only when logged in and known; INVISIBLE keeps its space in the layout,
		// unlike GONE.
		if (loggedIn && helper.getLoginName() != null){
			loginText.setText(helper.getLoginName());
			loginText.setVisibility(View.VISIBLE);
		}
		else{
			loginText.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onStateChange(boolean loggedIn) {
		// Called by FacebookHelper through the listener registered in the base onCreate.
		setupFacebookUserName(loggedIn);
	}
	
	@Override
	public void setupUI() {
		setupFacebookUserName();
	}

	@Override
	protected void updateTwitterElements(boolean loggedIn, boolean failure){
		Log.d("PbnProfileActivity", "Start updateTwitterElements");
		TextView twitterStatus = (TextView)getView().findViewById(R.id.twitter_status);
		
		TextView twitterLogin = (TextView)getView().findViewById(R.id.twitter_login_id);
		
		Button twitterButton = (Button)getView().findViewById(R.id.twitter_button);
		
		if (loggedIn){
			// The user name goes in its own label rather than being appended to the status text.
			twitterStatus.setText("Logged in as");
			twitterLogin.setText(TwitterHelper.sharedHelper(getActivity()).getUsername());
			twitterLogin.setVisibility(View.VISIBLE);
			twitterButton.setText(getResources().getString(R.string.logout_button_label));
		}
		else{
			// When logged out, the id label is removed from the layout and the button gets the
			// login drawable; the logged-in branch leaves the background unchanged.
			twitterLogin.setVisibility(View.GONE);
			twitterButton.setBackgroundResource(R.drawable.twitter_login_sel);
			twitterButton.setText(getResources().getString(R.string.login));
			if (failure){
				twitterStatus.setText("Login failed.");
			}
			else{
				twitterStatus.setText("");
			}
		}	
	}
	
	@Override
	protected void logoutTwitter(){
		TwitterHelper.sharedHelper(getActivity()).logout();
		// As in the base version, this call dispatches to this class's updateTwitterElements.
		updateTwitterElements(false, false);
	}
}
