/*
 * Fills its menu from LocationInfoManager for a map id taken from the arguments, and sends taps on
 * to the navigation manager.
 */
package com.zenvevia.amp.lib.tour;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;

import java.util.List;

/**
 * The sites of the tour map (argument TourMapId) that can be added to My Tour. A tap opens the
 * site's page, which has the button that adds it to the tour.
 */
public class TourLocationsFragment extends AbstractMenuFragment {

	@Override
	public List<Item> populateMenuItems(int rootId) {
		// Without a TourMapId argument, the root id is used as the map id.
		return LocationInfoManager.getLocationsAsItemsForMap(getArguments().getInt("TourMapId", rootId));
	}

	@Override
	public void handleItemClick(long id, int position) {
		// the site's own item, so its type picks the page (a point of interest has the add button)
		Item item = ItemManager.getItemForId(getMenuItems().get(position).getId());
		// Navigation starts from this fragment's root id with the freshly loaded item.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), getRootId(), item);
	}
}
