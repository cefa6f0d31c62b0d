/*
 * Builds a menu list of locations ordered by distance from the device's last known position and
 * shows at most LOCATION_LIMIT rows of it. populateMenuItems picks a location query from the root
 * item's FilterKeywords property and the "mapid" argument. It then drops entries without usable
 * coordinates, stores a distance on each remaining item's AmpLocation and sorts by it. The nested
 * adapter reads those stored distances when drawing rows, so they must be set before rendering.
 * When GPS is off the method returns an empty list and posts an alert on the UI thread.
 */
package com.zenvevia.amp.lib.locations;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NearestLocationFragment extends AbstractMenuFragment {
	private final String TAG = "NearestLocationFragment";
	/**
	 * Caps the adapter's row count; being static, the nested adapter reads it without a fragment
	 * instance.
	 */
	private static int LOCATION_LIMIT = 20;
	
	@Inject AmpLocationManager locationManager;
	@Inject NearestLocationAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layoutId) {
		return super.onCreateView(inflater, container, savedInstanceState, layoutId);
	}
	
	@Override
	public void handleItemClick(long id, int position) {
		// The id is cast to int and used as an index into the menu item list, so it must match the
		// item's position there.
		Item item  = getMenuItems().get((int) id);
		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), LocationInfoManager.getMapId(rootId), item);
	}

	@Override
	public List<Item> populateMenuItems(int id) {
		List<Item> actualLocationItems = new ArrayList<Item>();
		if (!locationManager.gpsEnabled()) {

			// The alert goes through runOnUiThread so it is shown on the UI thread whichever
			// thread this method runs on; the empty list is still returned.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertService.presentAlert(
							getActivity(), 
							getResources().getString(R.string.location_unknown), 
							getResources().getString(R.string.location_not_enabled)
					);
				}

			});


		} else {
			Location currLocation = locationManager.getLastLocation();


			String[] keywords = getKeywords();

			int mapId = 0;
			try {

				// A missing or non-numeric "mapid" throws NumberFormatException and leaves mapId
				// at 0, which selects the all-maps queries below.
				mapId = Integer.parseInt(getArguments().getString("mapid"));

			}  catch (NumberFormatException e) {}

			List<Item> allLocationItems;
			// Four cases: no keywords and no map returns every location, a map only, keywords
			// across all maps, or both; e.g. mapid "7" with FilterKeywords "a,b" calls
			// getLocationsAsItemsForMap(7, ["a","b"]).
			if (keywords == null && mapId <= 0) {
				allLocationItems = LocationInfoManager.getAllLocationsAsItems();
			} else if (keywords == null) {
				allLocationItems = LocationInfoManager.getLocationsAsItemsForMap(mapId);
			} else if (keywords != null && mapId <= 0) { 
				allLocationItems = LocationInfoManager.getAllLocationsAsItems(keywords);
			} else {
				allLocationItems = LocationInfoManager.getLocationsAsItemsForMap(mapId, keywords);
			}



			for (Item item: allLocationItems) {
				AmpLocation loc = item.getLocation();
				Location locLocation = loc.getLocation();
				// Coordinates of exactly 0.0,0.0 are treated as unset, so those items are neither
				// shown nor given a distance.
				if (locLocation == null || (locLocation.getLatitude() == 0.0 && locLocation.getLongitude() == 0.0))
					continue;

				// Without a current fix items are still kept, but their distance is left as the
				// AmpLocation already held it and no sort happens.
				if (currLocation != null)
					loc.setDistance(currLocation.distanceTo(locLocation));
				actualLocationItems.add(item);
			}

			if (currLocation != null)
				sortByDistance(actualLocationItems);
		}
		return actualLocationItems;
	}


	private void sortByDistance(List<Item> nearbyItems) {
		// Orders ascending by stored distance; equal distances compare as 0, and since
		// Collections.sort is stable they keep their query order.
		Collections.sort(nearbyItems, new Comparator<Item>(){
			public int compare(Item object1, Item object2) {
				AmpLocation loc1 = object1.getLocation();
				AmpLocation loc2 = object2.getLocation();
				return (loc1.getDistance() < loc2.getDistance() ? -1 : (loc1.getDistance() > loc2.getDistance() ? 1 : 0));
			}
		});
	}

	
	
	@Override
	public void setListAdapter() {
		adapter.init(getActivity(), getRootItem(), getMenuItems(), rootId);
        setListAdapter(adapter);
	}

	/**
	 * Reads the root item's FilterKeywords under the database lock, releasing it in finally even
	 * if the read throws. A missing or blank value returns null, which tells populateMenuItems to
	 * skip keyword filtering. For example "cafe, bar" splits to ["cafe", " bar"], and the spaces
	 * are kept.
	 */
	private String[] getKeywords() {
		DatabaseService svc = DatabaseManager.getMainDatabase();
		String[] keywords = null;
		try {
			svc.lock();
			String keywordString = svc.getItemExtraProperty(rootId, "FilterKeywords");
			Log.d(TAG, "rootId:"+rootId);
			Log.d(TAG, "have keywords:"+keywordString);
			if (keywordString != null && keywordString.trim().length() > 0) {
				keywords = keywordString.split(",");
			}
		} finally {
			svc.unlock();
		}
		return keywords;
	}

	@Override
	public MenuAdapter getAdapter() {
		return adapter;
	}

	
	public static class NearestLocationAdapter extends MenuAdapter {
		@Inject
		public NearestLocationAdapter(Activity activity) {
			super(activity);
		}

		public void init(Activity activity, Item parentItem, List<Item> items, int rootId) {
			super.init(activity, parentItem, items, MenuType.ITEM);
		}
		
		@Override
		public int getCount() {
			// Only the first 20 items are ever requested by the list, though all of them stay in
			// the item list.
			return (items.size() > NearestLocationFragment.LOCATION_LIMIT ? NearestLocationFragment.LOCATION_LIMIT : items.size());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item row = items.get(position);

			// Header rows use the shared header setup and get no distance cell.
			if (row.getItemType().equalsIgnoreCase("Header")) {
				convertView = setupHeader(convertView, row);
			} else {
				LocViewHolder menuHolder = null;
				// Recycled row views carry their holder in the view tag, so the findViewById
				// lookups run only when a row is first inflated.
				if (convertView == null) {
					convertView = getInflater().inflate(R.layout.cell_location, parent, false);
					menuHolder = new LocViewHolder();
					menuHolder.text = (TextView)convertView.findViewById(R.id.name);
					menuHolder.distance =(TextView)convertView.findViewById(R.id.distance);
					menuHolder.icon = (ImageView)convertView.findViewById(R.id.image);
					menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
					convertView.setTag(menuHolder);
				} else {
					menuHolder = (LocViewHolder)convertView.getTag(); 
				}

				menuHolder.text.setText(row.getName());

				float distance = row.getLocation().getDistance();
				DecimalFormat format = new DecimalFormat("#.00");
				// The "#.00" pattern drops the leading zero, so half a mile formats as ".50
				// miles".
				menuHolder.distance.setText(format.format(DistanceConverter.toMiles(distance)) +" miles");
				// Any distance that rounds to zero, including an unset 0, formats as ".00 miles"
				// and the label is hidden. Visibility is set in both branches because a recycled
				// view may carry the other state.
				if (menuHolder.distance.getText().toString().equals(".00 miles"))
					menuHolder.distance.setVisibility(View.GONE);
				else
					menuHolder.distance.setVisibility(View.VISIBLE);

				// setupRowHeight may return a different view, so its result replaces convertView
				// before images, background and text color are applied.
				convertView = getFormatter().setupRowHeight(convertView, row, menuHolder.getIcon());
				getFormatter().setupRowImages(row, menuHolder.icon, menuHolder.nextarrow, position);

				convertView = getFormatter().setBackground(row, convertView);

				
				getFormatter().setTextColor(row, menuHolder.text);
			}

			return convertView;
		}
		
		class LocViewHolder extends AmpAdapter.MenuViewHolder {
			TextView distance;
		}
	}
}
