/*
 * Extends the tour list by switching it to social mode and opening SocialTourStopActivity on a
 * tap, with the stop's details passed as extras.
 */
package com.zenvevia.amp.lib.tour;

import android.content.Intent;
import android.os.Bundle;

import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuFormatter;

/**
 * The stops of a social tour. A stop opens its own screen rather than its page. The tour id and
 * the tour's menu settings are kept for the stop screens and the static map.
 */
public class SocialTourMenuFragment extends TourFragment {
	/**
	 * Static, so the most recently opened social tour overwrites these for every screen that reads
	 * them.
	 */
	public static int tourId;
	public static MenuFormatter.MenuSettings menuSettings;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set before the superclass call so they are already in place while it runs.
		setSocialTour(true);
		tourId = getArguments().getInt("Id", 0);
		menuSettings = new MenuFormatter((Item) getArguments().get("Item")).getMenuSettings();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void handleItemClick(long id, int position) {
		// With no adapter yet, the tap is ignored.
		Item stop = getListAdapter() == null ? null : (Item) getListAdapter().getItem(position);
		if (stop != null) {
			Intent intent = new Intent(getActivity(), SocialTourStopActivity.class);
			intent.putExtra("Id", stop.getId());
			intent.putExtra("TourId", tourId);
			// An empty string when the stop has no TourStopDescription setting.
			intent.putExtra("Description", SettingsManager.getStringSetting(stop.getId(), "TourStopDescription", ""));
			intent.putExtra("Name", stop.getName());
			startActivity(intent);
		}
	}
}
