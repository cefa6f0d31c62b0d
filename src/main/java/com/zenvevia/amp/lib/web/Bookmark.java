/*
 * Stores a bookmark as an item whose content field holds the URL, so getUrl and setUrl read and
 * write the content.
 */
package com.zenvevia.amp.lib.web;

import com.zenvevia.amp.lib.item.Item;

/**
 * A page the user bookmarked from a URL screen: its name and URL (kept as the item content).
 */
public class Bookmark extends Item {

	private static final long serialVersionUID = 1L;

	public String getUrl() {
		return getContent();
	}

	public void setUrl(String url) {
		setContent(url);
	}
}
