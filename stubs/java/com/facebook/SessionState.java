// Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionState): the states of a session.
package com.facebook;

public enum SessionState {
	/**
	 * There is no OPENING, CREATED_TOKEN_LOADED or CLOSED_LOGIN_FAILED, unlike the SDK, so a
	 * failed sign-in ends in plain CLOSED.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
