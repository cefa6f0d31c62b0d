/*
 * Wraps an Item with a check state for its row and looks up its children through ItemManager on
 * every call, sorting them by a substring of the item type. The subscription flags come from
 * TopicUtils, and toString gives the name so list adapters can show it directly.
 */
package com.zenvevia.amp.lib.subscriptions;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription topic: a child item of ROOT_ID. Its child items of an rss type are its feeds, those
 * of a schedule type its calendars (events).
 */
public class Topic extends Item {

	private static final long serialVersionUID = 1L;

	/** Id of the item whose children are the topics. */
	public static int ROOT_ID;

	/**
	 * Selection state of the topic's row, kept only in this object.
	 */
	private boolean checked;

	public Topic(Item item) {
		super(item);
	}

	/**
	 * Matches on a substring of the item type, ignoring case: "RSSFeed" becomes "rssfeed" and
	 * matches "rss". Children with no type, or a topic with no child list, give an empty list.
	 */
	private List<Item> getChildren(String typePart) {
		List<Item> found = new ArrayList<Item>();
		List<Item> children = ItemManager.getMenuItems(getId());
		if (children != null) {
			for (Item child : children) {
				if (child.getItemType() != null && child.getItemType().toLowerCase().contains(typePart)) {
					found.add(child);
				}
			}
		}
		return found;
	}

	public List<Item> getFeeds() {
		return getChildren("rss");
	}

	public List<TopicEvent> getEvents() {
		List<TopicEvent> events = new ArrayList<TopicEvent>();
		for (Item schedule : getChildren("schedule")) {
			events.add(new TopicEvent(this, schedule));
		}
		return events;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isAutoSubscribe() {
		return TopicUtils.isAutoSubscribe(this);
	}

	public boolean isRequired() {
		return TopicUtils.isRequired(this);
	}

	public boolean isOptional() {
		return TopicUtils.isOptional(this);
	}

	/**
	 * Debug text; unlike toString, it includes every flag and the messaging topic id.
	 */
	public String print() {
		return "Topic [id=" + getId() + ", name=" + getName() + ", required=" + isRequired() + ", auto=" + isAutoSubscribe()
				+ ", optional=" + isOptional() + ", messagingtopicid=" + TopicUtils.getMessagingTopicID(this) + ", checked=" + checked + "]";
	}

	/** The row label. */
	@Override
	public String toString() {
		return getName();
	}
}
