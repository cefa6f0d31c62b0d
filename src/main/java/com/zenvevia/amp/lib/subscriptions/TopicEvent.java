/*
 * Keeps a reference to its owning Topic and a check state of its own, separate from the topic's.
 */
package com.zenvevia.amp.lib.subscriptions;

import com.zenvevia.amp.lib.item.Item;

/**
 * A calendar (schedule item) of a topic, shown as a row of the event filter. Its id is the child item's; the
 * row label is the topic's name.
 */
public class TopicEvent extends Item {

	private static final long serialVersionUID = 1L;

	public Topic topic;
	private boolean checked;

	public TopicEvent(Topic topic, Item item) {
		super(item);
		this.topic = topic;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Checking a calendar does not change its topic's check state.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public String toString() {
		return topic.getName();
	}
}
