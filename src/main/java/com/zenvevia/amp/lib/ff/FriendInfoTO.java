/*
 * Holds a friend's icon URL, which is filled only by JSON parsing.
 */
package com.zenvevia.amp.lib.ff;

/**
 * A friend's profile from the friend finder service: {"IconUrl"}.
 */
public class FriendInfoTO {
	private String iconUrl;

	public String getIconUrl() {
		return this.iconUrl;
	}
}
