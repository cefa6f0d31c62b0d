// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.LoginButton): a button that opens
// the active session with its read permissions through the stand-in sign-in, or closes it when
// it is open.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
	private String applicationId;
	private List<String> readPermissions = new ArrayList<String>();
	private Fragment fragment;

	/**
	 * Hooked to a session only when this button opens it, so a session opened elsewhere doesn't
	 * update the text, unlike the SDK's button, which tracks the active session.
	 */
	private final Session.StatusCallback stateCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			updateText();
		}
	};

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		updateText();
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				// Logs out at once, where the SDK's button asks first in a confirmation dialog.
				if (session != null && session.isOpened()) {
					session.closeAndClearTokenInformation();
					return;
				}
				if (session == null || session.getState().isClosed()) {
					session = new Session.Builder(getContext()).setApplicationId(applicationId).build();
					Session.setActiveSession(session);
				}
				session.addCallback(stateCallback);
				Session.OpenRequest request = fragment != null ? new Session.OpenRequest(fragment) : new Session.OpenRequest((Activity) getContext());
				session.openForRead(request.setPermissions(readPermissions));
			}
		});
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setReadPermissions(List<String> permissions) {
		this.readPermissions = new ArrayList<String>(permissions);
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
