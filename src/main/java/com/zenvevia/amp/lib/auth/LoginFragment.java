/*
 * Shows the login form, or, when a member is signed in, the signed-in status with the same button
 * turned into sign-out. A login is posted as JSON to the member service on a background AsyncTask.
 * On success the member is stored through LoginScreenHelper and the activity finishes. onDestroy
 * then tells LoginScreenHelper whether this screen signed someone in, and that decides whether the
 * waiting item opens.
 */
package com.zenvevia.amp.lib.auth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member login: the user name and password are checked by the member service. A signed-in
 * member sees who is signed in and can sign out. Closing the screen tells the waiting item
 * whether a member signed in.
 */
public class LoginFragment extends AmpFragment {

	/**
	 * Appended straight onto the data service URL, with no separator added.
	 */
	static final String LOGIN_SERVICE = "MemberService.svc/login";

	@Inject
	private HostProvider hostProvider;
	/**
	 * Set only when this screen's own login succeeds. Closing without it reports failure to the
	 * waiting item.
	 */
	private boolean signedInHere = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.login_screen);
		setupBackground(view);
		Button button = (Button) view.findViewById(R.id.login_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button does both jobs: it signs out when a member is signed in and submits
				// the form otherwise. updateViews then relabels it.
				if (LoginScreenHelper.isLoggedIn()) {
					LoginScreenHelper.signOut();
					updateViews(view, null);
				} else {
					// The user name is trimmed, but the password is sent exactly as typed.
					String username = ((EditText) view.findViewById(R.id.login_username)).getText().toString().trim();
					String password = ((EditText) view.findViewById(R.id.login_password)).getText().toString();
					new LoginTask(view).execute(username, password);
				}
			}
		});
		// Draws the starting state from the stored preferences before the view is shown.
		updateViews(view, null);
		return view;
	}

	/**
	 * A non-null message replaces the status text. A null message shows the logged-in label plus
	 * the member name, or an empty status when no one is signed in.
	 */
	private void updateViews(View view, String message) {
		boolean loggedIn = LoginScreenHelper.isLoggedIn();
		TextView status = (TextView) view.findViewById(R.id.login_status);
		view.findViewById(R.id.login_username).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.login_password).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		((Button) view.findViewById(R.id.login_button)).setText(loggedIn ? R.string.logout_button_label : R.string.login_button_label);
		if (message != null) {
			status.setText(message);
		} else {
			status.setText(loggedIn ? getString(R.string.logged_in_as_label) + LoginScreenHelper.getMemberName() : "");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A rotation destroys and recreates the fragment. Skipping the report in that case keeps
		// the pending handler waiting instead of treating the login as closed.
		if (getActivity() == null || !getActivity().isChangingConfigurations()) {
			LoginScreenHelper.loginClosed(signedInHere);
		}
	}

	private class LoginTask extends AsyncTask<String, Void, JSONObject> {
		private final View view;
		/**
		 * Saved during the background call so onPostExecute can store it. AsyncTask makes the
		 * value written in doInBackground visible in onPostExecute.
		 */
		private String username;

		LoginTask(View view) {
			this.view = view;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			username = params[0];
			JSONObject body = new JSONObject();
			try {
				body.put("AppDomainId", AppDomain.getAppDomainID());
				body.put("Username", params[0]);
				body.put("Password", params[1]);
			} catch (JSONException e) {
				// A JSON failure returns null, which onPostExecute shows as a failed login.
				return null;
			}
			// This blocking network call runs off the main thread. Whatever getJsonForPost
			// returns, null included, goes to onPostExecute.
			return new HttpAmpService(hostProvider.getDataServiceUrl() + LOGIN_SERVICE).getJsonForPost(body.toString());
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			// The fragment may have been detached while the request ran. Without an activity there
			// is nothing to update or finish.
			if (getActivity() == null) {
				return;
			}
			// Only an explicit Success of true counts. A missing field or a null answer counts as
			// failure.
			if (answer != null && answer.optBoolean("Success", false)) {
				// Falls back to the typed user name when the reply has no MemberName, and to an
				// empty string when it has no MemberNumber.
				LoginScreenHelper.signIn(username, answer.optString("MemberName", username), answer.optString("MemberNumber", ""));
				signedInHere = true;
				// Finishing destroys this fragment, and its onDestroy then reports success to the
				// waiting item.
				getActivity().finish();
			} else {
				updateViews(view, getString(R.string.login_failed_message));
			}
		}
	}
}
