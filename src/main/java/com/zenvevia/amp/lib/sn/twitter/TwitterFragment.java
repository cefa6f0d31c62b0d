/*
 * Lists stored tweets as plain text rows, taken from the shared TwitterHelper timeline and
 * narrowed by getFilter. Subclasses change what is listed only by overriding getFilter.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;

/**
 * The timeline of the account named in the item's content ("@name" or "name"), newest first.
 */
public class TwitterFragment extends AmpFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.twitter_feed);
		ListView list = (ListView) view.findViewById(android.R.id.list);
		// When the filtered timeline is empty, the layout's empty view is shown instead of the
		// list.
		list.setEmptyView(view.findViewById(android.R.id.empty));
		setupBackground(view);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ListView list = (ListView) getView().findViewById(android.R.id.list);
		// The adapter is rebuilt on every resume, so tweets posted while the screen was away
		// appear; getTweets returns a new list each time.
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				TwitterHelper.sharedHelper(getActivity()).getTweets(getFilter())));
	}

	/**
	 * The text a tweet must contain to be listed; null lists every tweet.
	 */
	protected String getFilter()
	{
		String account = getArguments().getString("Content");
		if (account == null || account.trim().length() == 0)
		{
			return null;
		}
		account = account.trim();
		// Example: content " Bob " gives "@Bob:", which matches a tweet stored as "@bob: hi"
		// because the match ignores case.
		return (account.startsWith("@") ? account : "@" + account) + ":";
	}
}
