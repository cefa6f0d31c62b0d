/*
 * Narrows the inherited tweet list to one hashtag by overriding only the filter.
 */
package com.zenvevia.amp.lib.sn.twitter;

/**
 * The tweets that carry the hashtag in the item's content ("#tag" or "tag"), newest first.
 */
public class TwitterHashTagFragment extends TwitterFragment
{
	@Override
	protected String getFilter()
	{
		String hashTag = getArguments().getString("Content");
		if (hashTag == null || hashTag.trim().length() == 0)
		{
			return null;
		}
		hashTag = hashTag.trim();
		// Example: "news" and "#news" both give "#news"; blank content lists every tweet.
		return hashTag.startsWith("#") ? hashTag : "#" + hashTag;
	}
}
