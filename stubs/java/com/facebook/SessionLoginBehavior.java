// Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionLoginBehavior).
package com.facebook;

public enum SessionLoginBehavior {
	/**
	 * Only this one of the SDK's login behaviors exists here.
	 */
	SSO_WITH_FALLBACK
}
