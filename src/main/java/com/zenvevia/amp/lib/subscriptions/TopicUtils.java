/*
 * Static helpers that sort the topic items under the root menu by their extra properties and store
 * the user's topic choices through ItemManager. Topics come from ItemManager.getMenuItems for
 * Topic.ROOT_ID. isRequired, isOptional and isAutoSubscribe read the "subscriptiontype" and
 * "autosubscribe" properties, and the topic lists and the sub-screen checks are built from them.
 * The set methods write subscribed and filtered ids through ItemManager and skip the write when a
 * true value is already stored. getRSSFiltered and getCalFiltered expand filtered topic ids into
 * feed or event ids, and getRSSUrl2 turns the feed ids into a query string.
 */
package com.zenvevia.amp.lib.subscriptions;

import android.util.Log;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TopicUtils
{
	/**
	 * Log tag; some methods append their own name to it.
	 */
	private static String TAG = "TopicUtils";

	/**
	 * Builds a relative "customtopic/<name>" path from the topic's GCM messaging id, or returns
	 * null when the topic has no such id.
	 */
	public static String getTopicSyncUrl(final Topic _topic)
	{
		final String mtid = getMessagingTopicID(_topic);
		Log.i(TAG, "mtid=" + mtid);
		String ret = null;
		if(mtid != null)
		{
			final int f1 = mtid.indexOf("amp-messaging");
			Log.i(TAG, "f1=" + f1);
			// For mtid "x/amp-messaging-12-customtopics-news", s1 drops the text before
			// "amp-messaging" and s2 strips "amp-messaging-12-" to give "customtopics-news". s3
			// then gives "news", and s4 becomes "customtopic/news".
			final String s1 = mtid.substring(f1);
			Log.i(TAG, "s1=" + s1);
			final String s2 = s1.replaceAll("amp-messaging-\\d+-", "");
			Log.i(TAG, "s2=" + s2);
			final String s3 = s2.replaceAll("customtopics-", "");
			Log.i(TAG, "s3=" + s3);
			final String s4 = "customtopic/" + s3;
			Log.i(TAG, "s4=" + s4);
			ret = s4;
		}
		return ret;
	}

	/**
	 * Returns only the query-string part: one "&feedIds=" pair for each distinct feed id from
	 * getRSSFiltered, followed by fixed paging of 20 items from offset 0.
	 */
	public static String getRSSUrl2()
	{
		final String url_post = "&$top=20&$skip=0";
		final StringBuilder sb = new StringBuilder();
		Log.d(TAG + "-getRSSUrl2():", "db fil=" + ItemManager.getFilteredRSS());
		final List<Integer> l_f_topics = getRSSFiltered();
		// The set drops feed ids shared by several filtered topics, so [7, 7, 9] yields
		// "&feedIds=7&feedIds=9&$top=20&$skip=0". HashSet iteration order is not fixed, so the
		// pairs may come out in another order.
		final Set<Integer> s_rss = new HashSet<Integer>();
		s_rss.addAll(l_f_topics);
		Log.d(TAG + "-getRSSUrl2():", "s_rss.size()=" + s_rss.size());
		for(final Integer topic : s_rss)
		{
			sb.append("&feedIds=" + topic);
		}
		sb.append(url_post);
		Log.d(TAG + "-getRSSUrl2():", "sb=" + sb);
		return sb.toString();
	}

	private static String getRSSUrl()
	{
		final String url = "http://rss.feeds.example/app/295/rss/feeds/?";
		final String url_post = "&$top=20&$skip=0";
		final StringBuilder sb = new StringBuilder(url);
		Log.i(TAG, "db fil=" + ItemManager.getFilteredRSS());
		final List<Integer> l_f_topics = getRSSFiltered();
		final Set<Integer> s_rss = new HashSet<Integer>();
		s_rss.addAll(l_f_topics);
		for(final Integer topic : s_rss)
		{
			sb.append("&feedIds=" + topic);
		}
		sb.append(url_post);
		Log.i(TAG, "sb=" + sb);
		return sb.toString();
	}

	/**
	 * Topics are the menu children of Topic.ROOT_ID, and every classification below starts from
	 * this list. Each call queries ItemManager again.
	 */
	public static List<Item> getTopics()
	{
		final int id = Topic.ROOT_ID;
		final List<Item> items = ItemManager.getMenuItems(id);
		return items;
	}

	/**
	 * Collects the topics that are required or set to auto-subscribe, in menu order.
	 */
	public static List<Item> getRequiredAndAutoSubscribed()
	{
		final List<Item> l_all = getTopics();
		final List<Item> l_raas = new ArrayList<Item>();
		for(final Item item : l_all)
		{
			if(isRequired(item))
			{
				l_raas.add(item);
			}
			if(isAutoSubscribe(item))
			{
				l_raas.add(item);
			}
		}
		return l_raas;
	}
	public static List<Item> getRequired()
	{
		final List<Item> l_items = getTopics();
		final List<Item> l_req = new ArrayList<Item>();
		for(final Item item : l_items)
		{
			if(isRequired(item))
			{
				l_req.add(item);
			}
		}
		return l_req;
	}
	public static List<Item> getOptional()
	{
		final List<Item> l_items = getTopics();
		final List<Item> l_opt = new ArrayList<Item>();
		for(final Item item : l_items)
		{
			if(isOptional(item))
			{
				l_opt.add(item);
			}
		}
		return l_opt;
	}

	/**
	 * Returns false both when ItemManager returns null and when it returns an empty list.
	 */
	public static boolean hasTopics()
	{
		boolean hasTopics = false;
		final List<Item> l_topics = getTopics();
		Log.i(TAG, "l_topics=" + l_topics);
		if(l_topics != null && l_topics.size() > 0)
		{
			hasTopics = true;
		}
		return hasTopics;
	}

	/**
	 * True only when there are topics and at least one of them has subscriptiontype "optional".
	 */
	public static boolean shouldShowSubScreen()
	{
		boolean shouldShow = false;
		if(hasTopics() && !hasOnlyReq())
		{
			shouldShow = true;
		}
		Log.d(TAG + "-shouldShowSubScreen():", "shouldShow=" + shouldShow);
		return shouldShow;
	}
	/**
	 * The result depends only on the optional count. It is true whenever no topic is marked
	 * "optional", including when there are no topics at all.
	 */
	public static boolean hasOnlyReq()
	{
		boolean hasOnlyReq = false;
		final List<Item> l_req = getRequired();
		Log.i(TAG, "l_req=" + l_req);
		final List<Item> l_opt = getOptional();
		Log.i(TAG, "l_req.size=" + l_req.size() + " l_opt.size=" + l_opt.size());
		if(l_opt.size() == 0)
		{
			hasOnlyReq = true;
		}
		return hasOnlyReq;
	}

	public static List<Item> getAutoSubscribed()
	{
		final List<Item> l_items = getTopics();
		final List<Item> l_auto = new ArrayList<Item>();
		for(final Item item : l_items)
		{
			if(isAutoSubscribe(item))
			{
				l_auto.add(item);
			}
		}
		return l_auto;
	}
	public static List<Integer> getSubscribed()
	{
		final List<Integer> l_subscribed = ItemManager.getSubscribed();
		return l_subscribed;
	}
	public static List<Integer> getFilteredEvents()
	{
		final List<Integer> l_filtered = ItemManager.getFilteredEvents();
		return l_filtered;
	}
	public static List<Integer> getFilteredRSS()
	{
		final List<Integer> l_filtered = ItemManager.getFilteredRSS();
		return l_filtered;
	}

	/**
	 * Setting true writes only when the id is not already in the subscribed list, so a repeated
	 * subscribe does not write again. Setting false always writes.
	 */
	public static void setSubscribedDb(final Item _item, final boolean _value)
	{
		if(_value)
		{
			final Set<Integer> set = new HashSet<Integer>();
			final List<Integer> l_rss = getSubscribed();
			set.addAll(l_rss);
			if(!set.contains(_item.getId()))
			{
				ItemManager.setSubscribed(_item.getId(), _value);
			}
		}
		else
		{
			ItemManager.setSubscribed(_item.getId(), _value);
		}
	}

	/**
	 * Applies the same guard as setSubscribedDb to the filtered-RSS list.
	 */
	public static void setFilteredRSS(final Item _item, final boolean _value)
	{
		if(_value)
		{
			final Set<Integer> set = new HashSet<Integer>();
			final List<Integer> l_rss = getFilteredRSS();
			set.addAll(l_rss);
			if(!set.contains(_item.getId()))
			{
				ItemManager.setFilteredRSS(_item.getId(), _value);
			}
		}
		else
		{
			ItemManager.setFilteredRSS(_item.getId(), _value);
		}
	}
	/**
	 * Applies the same guard to filtered event ids and logs the list before and after.
	 */
	public static void setFilteredEvents(final Item _item, final boolean _value)
	{
		if(_value)
		{
			final Set<Integer> set = new HashSet<Integer>();
			final List<Integer> l_fil = getFilteredEvents();
			Log.i(TAG, "bb l_fil=" + l_fil);
			set.addAll(l_fil);
			Log.i(TAG, "bb set l_fil=" + set);
			if(!set.contains(_item.getId()))
			{
				ItemManager.setFilteredEvents(_item.getId(), _value);
			}
		}
		else
		{
			ItemManager.setFilteredEvents(_item.getId(), _value);
		}
		Log.i(TAG, "bb l_fil after=" + getFilteredEvents());
	}
	/**
	 * Expands each stored filtered topic id into the ids of that topic's feed items, in topic
	 * order. A feed under two filtered topics appears twice; getRSSUrl2 removes the repeat with
	 * its set.
	 */
	public static List<Integer> getRSSFiltered()
	{
		final List<Integer> l_f = getFilteredRSS();
		Log.i(TAG, "l_f=" + l_f);
		final List<Item> l_items = ItemManager.getItemsForIds(l_f);
		final List<Integer> l_ret = new ArrayList<Integer>();
		for(final Item item : l_items)
		{
			final Topic t = new Topic(item);
			final List<Item> l_rss = t.getFeeds();
			for(final Item te : l_rss)
			{
				l_ret.add(te.getId());
			}
		}
		final List<Item> l_all = getTopics();
		for(final Item item : l_all)
		{
		}
		Log.i(TAG, "l_ret=" + l_ret);
		return l_ret;
	}
	/**
	 * Works like getRSSFiltered but collects the ids of each filtered topic's events.
	 */
	public static List<Integer> getCalFiltered()
	{
		final List<Integer> l_f = getFilteredEvents();
		Log.i(TAG, "l_f=" + l_f);
		final List<Item> l_items = ItemManager.getItemsForIds(l_f);
		final List<Integer> l_cals = new ArrayList<Integer>();
		for(final Item item : l_items)
		{
			final Topic t = new Topic(item);
			final List<TopicEvent> l_events = t.getEvents();
			for(final TopicEvent te : l_events)
			{
				l_cals.add(te.getId());
			}
		}
		final List<Item> l_all = getTopics();
		for(final Item item : l_all)
		{
		}
		Log.i(TAG, "l_cals=" + l_cals);
		return l_cals;
	}

	/**
	 * Reads the boolean "autosubscribe" property, passing false as the default when it is absent.
	 */
	public static Boolean isAutoSubscribe(final Item topic)
	{
		final Boolean isAutoSubscribe = topic.getItemExtraPropertyBool("autosubscribe", false);

		return isAutoSubscribe;
	}

	/**
	 * True only for a non-blank "subscriptiontype" that equals "required", ignoring case. A null
	 * or blank value gives false.
	 */
	public static Boolean isRequired(final Item topic)
	{
		final String isReq = topic.getItemExtraProperty("subscriptiontype");
		Boolean isRequired = false;
		if(isReq != null && isReq.trim().length() > 0)
		{
			if(isReq.equalsIgnoreCase("required"))
			{
				isRequired = true;
			}
		}
		return isRequired;
	}
	/**
	 * Mirrors isRequired for the value "optional". A topic can match neither, for example when its
	 * type is empty or unknown.
	 */
	public static Boolean isOptional(final Item topic)
	{
		final String isOpt = topic.getItemExtraProperty("subscriptiontype");
		Boolean isOptional = false;
		if(isOpt != null && isOpt.trim().length() > 0)
		{
			if(isOpt.equalsIgnoreCase("optional"))
			{
				isOptional = true;
			}
		}
		return isOptional;
	}
	/**
	 * Returns the raw "messagingtopicid-gcm" property, which getTopicSyncUrl parses.
	 */
	public static String getMessagingTopicID(final Item topic)
	{
		final String messId = topic.getItemExtraProperty("messagingtopicid-gcm");
		return messId;
	}
	/**
	 * Maps each filtered child id to its parent topic id. The set keeps one entry when several
	 * children share a parent, so feeds 7 and 9 under topic 3 give {3}.
	 */
	public static Set<Integer> getTopicForFiltered(final List<Integer> l_fil)
	{
		final Set<Integer> set_topics = new HashSet<Integer>();
		for(final Integer ii : l_fil)
		{
			final Integer topic = ItemManager.getParentIdForItem(ii);
			set_topics.add(topic);
		}
		Log.i(TAG, "set_topics=" + set_topics);
		return set_topics;
	}
	/**
	 * Wraps each item in a new Topic, keeping the list's order and size.
	 */
	public static List<Topic> getTopicsFromItems(final List<Item> _l_items)
	{
		final List<Topic> l_topic = new ArrayList<Topic>();
		for(final Item item : _l_items)
		{
			final Topic t = new Topic(item);
			l_topic.add(t);
		}
		return l_topic;
	}
}
