/*
 * Stateless static helpers that answer social-tour questions from the item tree held by
 * ItemManager and from event end times; nothing is cached, so each call sees the current items.
 */
package com.zenvevia.amp.lib.tour;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.schedule.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Social tours: a Tour item with the extra property tourtype "social", whose children are the
 * stops.
 */
public class SocialTourManager {

	/**
	 * The stop with this id, or null when the item is not a stop of a social tour.
	 */
	public static SocialTourItem getTourStop(int id) {
		Item item = ItemManager.getItemForId(id);
		if (item == null) {
			return null;
		}
		Item tour = ItemManager.getItemForId(ItemManager.getParentIdForItem(id));
		// Both checks ignore case, so a type of "tour" with tourtype "Social" still qualifies;
		// only the direct parent is examined.
		if (tour == null || !"Tour".equalsIgnoreCase(tour.getItemType())
				|| !"social".equalsIgnoreCase(tour.getItemExtraProperty("tourtype"))) {
			return null;
		}
		return new SocialTourItem(item);
	}

	/**
	 * The photos of a stop: its child items that carry a MediaUrl, in menu order.
	 */
	public static List<MediaItem> getImagesAtLocation(int id) {
		List<MediaItem> images = new ArrayList<MediaItem>();
		for (Item child : ItemManager.getMenuItems(id)) {
			String url = child.getItemExtraProperty("MediaUrl");
			// Children with a blank or missing MediaUrl are skipped, so a stop with no such
			// children gives an empty list.
			if (url != null && url.trim().length() > 0) {
				images.add(new MediaItem(child, url));
			}
		}
		return images;
	}

	/**
	 * Drops the events that are already over, so a stop shows only what is still to come today.
	 */
	public static List<Event> eventsUpdated(List<Event> events) {
		List<Event> current = new ArrayList<Event>();
		Date now = new Date();
		for (Event event : events) {
			// An event with no end date is always kept; one ending exactly now is dropped, because
			// after is strict.
			if (event.getEndDate() == null || event.getEndDate().after(now)) {
				current.add(event);
			}
		}
		return current;
	}
}
