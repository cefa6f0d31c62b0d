/*
 * Keeps a reference to its owning Topic and its own row check state, separate from the topic's.
 */
package com.zenvevia.amp.lib.subscriptions;

import com.zenvevia.amp.lib.item.Item;

/**
 * A feed of a topic, shown as a row of the news filter. Its id is the child item's; the
 * row label is the topic's name.
 */
public class TopicRSS extends Item {

	private static final long serialVersionUID = 1L;

	public Topic topic;
	private boolean checked;

	public TopicRSS(Topic topic, Item item) {
		super(item);
		this.topic = topic;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Checking a feed leaves its topic's check state unchanged.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public String toString() {
		return topic.getName();
	}
}
