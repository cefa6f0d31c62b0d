/*
 * An Item that also carries a media URL; the constructor builds the base through Item's
 * constructor with the given item and stores the URL, which setMediaUrl can later replace.
 */
package com.zenvevia.amp.lib.poi;

import com.zenvevia.amp.lib.item.Item;

/**
 * A media item at a place (e.g. a photo of a tour stop): the item with the URL of its media.
 */
public class MediaItem extends Item {

	private static final long serialVersionUID = 1L;

	private String mediaUrl;

	public MediaItem(Item item, String mediaUrl) {
		super(item);
		this.mediaUrl = mediaUrl;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
}
