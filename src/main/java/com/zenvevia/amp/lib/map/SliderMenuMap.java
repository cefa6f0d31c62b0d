/*
 * Contract between a map screen and its slider menu. The menu lists the categories from
 * getSliderItems, keyed by integer id, and shows or hides their pins by that id. Implementers also
 * supply the activity and the menu view.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.view.View;

import com.zenvevia.amp.lib.locations.LocationInfoManager;

import java.util.Map;

/**
 * A map that shows a SliderMenu of location categories and shows or hides each category's pins.
 */
public interface SliderMenuMap {
	public int getMapId();

	public Map<Integer, LocationInfoManager.SliderItem> getSliderItems();

	public void showLocationsForSliderItem(int sliderItemId);

	public void hideLocationsForSliderItem(int sliderItemId);

	public void showAllSliderLocations();

	public void setupSliderItemOverlays();

	public void setupSliderMapListener();

	public Activity getMapActivity();

	public View getSliderMenuView();
}
