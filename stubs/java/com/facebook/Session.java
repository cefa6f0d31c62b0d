// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session). Facebook's sign-in is not
// rebuilt: opening a session asks for a name and an e-mail in a small dialog and signs in as that
// user; new permissions are granted at once. Callbacks run on the thread that changes the state.
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static int lastUserId = 1000;

	private final Context context;
	private String applicationId;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private String userId;
	private String userName;
	private String userEmail;

	private Session(Context context) {
		this.context = context;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** The stand-in signs in without another activity, so there is never a result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Shows the sign-in dialog; "Log in" with a name opens the session with the requested read
	 * permissions, "Cancel" closes it.
	 */
	public void openForRead(final OpenRequest request) {
		// Any state is accepted here, even an already opened or closed session, where the SDK
		// throws UnsupportedOperationException unless the session is newly created.
		final EditText name = new EditText(request.context);
		name.setHint("Facebook name");
		final EditText email = new EditText(request.context);
		email.setHint("E-mail");
		LinearLayout layout = new LinearLayout(request.context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(name);
		layout.addView(email);
		new AlertDialog.Builder(request.context).setTitle("Log in to Facebook").setView(layout)
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String userName = name.getText().toString().trim();
						if (userName.length() == 0) {
							changeState(SessionState.CLOSED, new FacebookException("no user name given"), request.callback);
							return;
						}
						// A new id on every sign-in, even for the same name: the first sign-in
						// gets 1001 and the next one 1002. A real account keeps one id.
						Session.this.userId = String.valueOf(++lastUserId);
						Session.this.userName = userName;
						Session.this.userEmail = email.getText().toString().trim();
						permissions.clear();
						permissions.addAll(request.permissions);
						changeState(SessionState.OPENED, null, request.callback);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changeState(SessionState.CLOSED, new FacebookOperationCanceledException("log in cancelled"), request.callback);
					}
				}).show();
	}

	/** Grants the permissions at once to an open session. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		changeState(SessionState.OPENED_TOKEN_UPDATED, null, request.callback);
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		userId = null;
		userName = null;
		userEmail = null;
		changeState(SessionState.CLOSED, null, null);
	}

	private void changeState(SessionState newState, Exception exception, StatusCallback requestCallback) {
		state = newState;
		Set<StatusCallback> toCall = new LinkedHashSet<StatusCallback>();
		if (requestCallback != null) {
			toCall.add(requestCallback);
		}
		toCall.addAll(callbacks);
		for (StatusCallback callback : toCall) {
			callback.call(this, newState, exception);
		}
	}

	String getUserId() {
		return userId;
	}

	String getUserName() {
		return userName;
	}

	String getUserEmail() {
		return userEmail;
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			Session session = new Session(context);
			// The id is only stored, even when null, where the SDK falls back to the application
			// id in the manifest.
			session.applicationId = applicationId;
			return session;
		}
	}

	public static class OpenRequest {
		private final Context context;
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
			this.context = activity;
		}

		public OpenRequest(Fragment fragment) {
			this.context = fragment.getActivity();
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		/**
		 * The activity is not kept, since no other activity is started for the grant.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			// The request code is ignored, since no other activity is started.
			return this;
		}

		public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
