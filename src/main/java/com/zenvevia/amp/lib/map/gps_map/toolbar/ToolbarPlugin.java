/*
 * Adds a menu button that flips the map between its normal and hybrid types, and keeps the
 * arguments, controller, view, settings and location delegate from init for subclasses to read
 * through protected getters. mapLoaded records the starting type from the settings; each tap then
 * toggles it, tells the controller and relabels the item. Tiled maps get no button.
 */
package com.zenvevia.amp.lib.map.gps_map.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.AmpMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationDelegate;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;

/**
 * The default toolbar of the advanced map: a button that switches between the plain map and the
 * satellite (hybrid) view. Subclasses add their own tools.
 */
public class ToolbarPlugin extends AmpMapPlugin implements MapPlugin {
	public static final int MAP_TYPE_ITEM = Menu.FIRST + 20;
	private static final int NORMAL = 1;
	private static final int HYBRID = 4;

	private Bundle arguments;
	private MapController mapController;
	private View view;
	private MapSettings mapSettings;
	private LocationDelegate locationDelegate;
	/**
	 * Map type as this plugin last set it; it stays zero until mapLoaded, so a tap before that
	 * goes straight to HYBRID.
	 */
	private int mapType;

	public ToolbarPlugin() {
	}

	public void init(Bundle arguments, MapController mapController, Activity activity, View view, MapSettings mapSettings, int mapId, LocationDelegate locationDelegate) {
		super.init(activity);
		this.arguments = arguments;
		this.mapController = mapController;
		this.view = view;
		this.mapSettings = mapSettings;
		this.locationDelegate = locationDelegate;
	}

	/**
	 * These getters give subclasses the values stored by init.
	 */
	protected Bundle getArguments() {
		return arguments;
	}

	protected MapController getMapController() {
		return mapController;
	}

	protected View getView() {
		return view;
	}

	protected MapSettings getMapSettings() {
		return mapSettings;
	}

	protected LocationDelegate getLocationDelegate() {
		return locationDelegate;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The map-type switch is offered only on maps that are not tiled.
		if (!mapSettings.isTiledMap()) {
			// Removing the id first prevents a duplicate item when the menu is rebuilt.
			menu.removeItem(MAP_TYPE_ITEM);
			menu.add(Menu.NONE, MAP_TYPE_ITEM, Menu.NONE, "Satellite").setIcon(R.drawable.map_option).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MAP_TYPE_ITEM) {
			mapType = mapType == HYBRID ? NORMAL : HYBRID;
			mapController.setMapType(mapType);
			// The title names the view the next tap switches to, so it reads Map while hybrid is
			// shown.
			item.setTitle(mapType == HYBRID ? "Map" : "Satellite");
			return true;
		}
		return false;
	}

	public void mapLoaded() {
		// The controller is not called here; this only records the type the map starts in, so the
		// first toggle goes to the other one.
		mapType = mapSettings.getSatelliteModeIsDefault() ? HYBRID : NORMAL;
	}

	public void onLowMemory() {
	}

	public void loadMap() {
	}

	public void pauseMap() {
	}

	public void resumeMap() {
	}

	public void onDestroyView() {
	}

	public void onDestroy() {
	}

	/**
	 * This plugin never handles info-window clicks.
	 */
	public boolean infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo) {
		return false;
	}
}
