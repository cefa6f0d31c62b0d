/*
 * Receives LoginScreenHelper's answer on whether a protected item may open.
 */
package com.zenvevia.amp.lib.auth;

/**
 * Told whether an item behind the member login may be opened.
 */
public interface AuthHandler {
	public void onAuthSuccess();

	public void onAuthFailed();
}
