/*
 * Shows each followed friend with a non-zero position as a yellow-dot marker. mapLoaded draws them
 * first, and every later resumeMap removes the old markers and draws them again from the friend
 * manager.
 */
package com.zenvevia.amp.lib.map.gps_map.friend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.map.AmpMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * The followed friends' last known positions as markers, refreshed each time the map resumes.
 */
public class FriendFinderPlugin extends AmpMapPlugin implements MapPlugin {
	@Inject private FriendFinderManager ffManager;
	private MapController mapController;
	/**
	 * Markers this plugin added, kept so each refresh can remove them.
	 */
	private final List<MapMarker> friendMarkers = new ArrayList<MapMarker>();
	/**
	 * Until mapLoaded has run, resumeMap draws nothing.
	 */
	private boolean loaded;

	public void init(MapController mapController, Activity activity) {
		super.init(activity);
		this.mapController = mapController;
	}

	public void mapLoaded() {
		loaded = true;
		showFriends();
	}

	public void resumeMap() {
		if (loaded) {
			showFriends();
		}
	}

	private void showFriends() {
		// Removing the previous markers first keeps repeated refreshes from stacking duplicates.
		for (MapMarker marker : friendMarkers) {
			marker.remove();
		}
		friendMarkers.clear();
		// Decoded once per refresh and shared by all friend markers.
		Bitmap dot = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.com_yellow_dot);
		for (Friend friend : ffManager.getFriends()) {
			// Only a position of exactly 0, 0 is skipped as unknown; latitude 0 with longitude 12
			// is still drawn.
			if (friend.getLatitude() != 0 || friend.getLongitude() != 0) {
				MapMarker marker = mapController.addMarker(friend.getLatitude(), friend.getLongitude(), friend.getName(), 0.5f, 0.5f, dot);
				// The friend's pin becomes the item id with type FRIEND, which is what
				// infoWindowClicked checks.
				mapController.saveMarkerInfo(marker, friend.getPin(), MarkerInfoMap.MarkerType.FRIEND);
				friendMarkers.add(marker);
			}
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onLowMemory() {
	}

	public void loadMap() {
	}

	public void pauseMap() {
	}

	public void onDestroyView() {
	}

	public void onDestroy() {
	}

	public boolean infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo) {
		// Handles clicks on friend markers only; null info gives false.
		return markerInfo != null && markerInfo.getMarkerType() == MarkerInfoMap.MarkerType.FRIEND;
	}
}
