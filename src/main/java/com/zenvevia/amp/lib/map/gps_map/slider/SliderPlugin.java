/*
 * Shows map locations grouped by the items of a slider menu, and switches each group's markers on
 * or off. init stores the controller, view, settings and argument bundle, and it must run first.
 * mapLoaded records the current bounds, sizes the slider container and starts a SliderMenu that is
 * given this object as its SliderMenuMap. getSliderItems builds the item map once and caches it.
 * setupSliderItemOverlays turns each item that has locations into a LocationMarkers group in
 * sliderItemMarkers, and the show and hide methods act on that map. In pbn mode, a camera listener
 * reloads locations when the map is zoomed in and clears them when it is zoomed out.
 */
package com.zenvevia.amp.lib.map.gps_map.slider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.AmpMapPlugin;
import com.zenvevia.amp.lib.map.SliderMenu;
import com.zenvevia.amp.lib.map.SliderMenuMap;
import com.zenvevia.amp.lib.map.gps_map.LocationMarkers;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MapStateDelegate;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.MapBounds;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.util.PxConverter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SliderPlugin extends AmpMapPlugin implements SliderMenuMap, MapPlugin
{
	private static String TAG = SliderPlugin.class.getSimpleName();
	
	private MapController mapController;
	private int mapId; 
	private MapBounds currentBounds;
	private float currentZoom;
	private MapSettings mapSettings;
	private Bundle arguments;
	private View view;
	private MapStateDelegate mapStateDelegate;
	/**
	 * Null until getSliderItems first runs, and reused after that. setupSliderItemOverlays reads
	 * this field directly, so it draws nothing until the items have been fetched.
	 */
	private Map <Integer,LocationInfoManager.SliderItem>sliderItems;
	private SliderMenu sliderMenu;
	/**
	 * Starts empty. Each new SliderMenu receives it in mapLoaded before its task is launched.
	 */
	private SparseIntArray savedUserSliderItems = new SparseIntArray();
	/**
	 * Keyed by slider item id, and holds only items with at least one location. It is replaced by
	 * a new map on every setupSliderItemOverlays call and stays null before the first one.
	 */
	protected volatile HashMap<Integer, LocationMarkers> sliderItemMarkers;
	/**
	 * Set by setupSliderMapListener and 0 until then. handleCameraChange compares the zoom against
	 * it.
	 */
	private int minZoomSliderLocations;
	private int sliderIconHeight;
	/**
	 * Icon size from the item's CategoryIconImageSize property, before conversion. A value of 0 or
	 * less makes getSliderIconHeight use the SliderMenuIconSize setting instead.
	 */
	private int sliderImgHeight = 0;
	public static final int DEFAULT_SLIDER_ICON_HEIGHT = 48;
	
	/////////////////////////////////////
	//			Lifecycle stuff
	/////////////////////////////////////
	public void init(MapController mapController, Activity activity,
			View view, MapStateDelegate mapStateDelegate, int mapId)
	{
		super.init(activity);
		
		Log.d(TAG + "-init():", "Entered");
		// getDisplayCategories, getSliderIconHeight and setupSliderMapListener all read from this
		// bundle later.
		arguments = mapStateDelegate.getArguments();
		this.mapId = mapId;
		this.view = view;
		this.mapStateDelegate = mapStateDelegate;
		
		this.mapSettings = mapStateDelegate.getMapSettings();
		this.mapController = mapController;
	}
	
	
	@Override
	public void loadMap()
	{
	}

	@Override
	public void pauseMap()
	{
	}

	@Override
	public void resumeMap(){}

	@Override
	public void onDestroyView()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	

	@Override
	public void mapLoaded()
	{
		// In pbn mode, getSliderItems passes these bounds to populateLocations.
		currentBounds = mapController.getMapBounds();

		if (mapSettings.showSliderMenu())
		{
			View sliderImport = view.findViewById(R.id.slider_import);
			Item item = ItemManager.getItemForId(mapId);
			if(null != item.getItemExtraProperty("CategoryIconImageSize")){
				// A non-numeric property value makes Integer.parseInt throw NumberFormatException.
				sliderImgHeight = Integer.parseInt(item.getItemExtraProperty("CategoryIconImageSize"));
			}

			// Stays 0 when the item has no FilterBackgroundColor property. SliderMenu receives it
			// either way.
			int background = 0;
			
			
			if (null != item.getItemExtraProperty("FilterBackgroundColor"))
			{
				String color =item.getItemExtraProperty("FilterBackgroundColor");
				background = ColorService.getColorInt(color);
			}
			
			// The container height is 10 converted to pixels plus the icon height, which
			// getSliderIconHeight has already converted.
			int imgHeight = (int)PxConverter.convertDpToPixel(10) + getSliderIconHeight();
			
			 // With no slider_import view, no SliderMenu is created, so handleCameraChange does
			 // nothing.
			 if (sliderImport != null)
			 {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderImport.getLayoutParams();
				params.height = imgHeight;
				
				 sliderMenu = new SliderMenu(this, getSliderIconHeight(), background);
		         sliderMenu.setUserSliderItems(savedUserSliderItems);
		         sliderMenu.launchTask();
			 }
		}
	}

	
	/////////////////////////////////////
	//			Slider Menu Map Stuff
	/////////////////////////////////////
	
	@Override
	public View getSliderMenuView()
	{
		return view.findViewById(R.id.slider_import);
	}
	
	@Override
	public void showLocationsForSliderItem(int sliderItemId)
	{
		// The null check covers calls made before setupSliderItemOverlays. Ids without a marker
		// group, meaning items with no locations, are ignored.
		if(null != sliderItemMarkers)
		{
			LocationMarkers locationMarkers = sliderItemMarkers.get(sliderItemId);
			if(null != locationMarkers)
            {
				locationMarkers.setAllVisible();
			}
		}
	}
	
	/**
	 * @return Returns true if there is some locations 
	 * for the given slider item
	 */
	public boolean haveLocationForSliderItem(int sliderItemId)
	{
		// The map is not null-checked here, so this method may only run after
		// setupSliderItemOverlays has created sliderItemMarkers.
		LocationMarkers locationMarkers = sliderItemMarkers.get(sliderItemId);
		return null != locationMarkers && !locationMarkers.isEmpty();
	}
	
	@Override
	public void showAllSliderLocations()
	{
		if(null != sliderItemMarkers && sliderItemMarkers.size()>0)
		{
			for (LocationMarkers locationMarkers : sliderItemMarkers.values())
			{
				locationMarkers.setAllVisible();
			}
		}
	}
	
	@Override
	public void hideLocationsForSliderItem(int sliderItemId)
	{
		if(null != sliderItemMarkers)
		{
			LocationMarkers locationMarkers = sliderItemMarkers.get(sliderItemId);
			if(null != locationMarkers)
            {
				locationMarkers.setAllInvisible();
			}
		}
	}
	
	@Override
	public Map <Integer,LocationInfoManager.SliderItem> getSliderItems()
	{
		// The map is built only on the first call, so later calls return it unchanged even after
		// the bounds move. The pbn branch uses the advanced map id and fills locations for
		// currentBounds. The other branch uses mapId, the category filter and the icon height.
		if (null == sliderItems)
		{
			if (LibraryApplication.context.getResources().getBoolean(R.bool.is_pbn))
			{
				sliderItems = LocationInfoManager.getPbnSliderMenuForMap(LocationInfoManager.getAdvancedMapId(), mapSettings.getDefaultLocationMarker(), mapSettings.getMapPinWidth());
				LocationInfoManager.populateLocations(sliderItems, currentBounds);
			}
			else
			{
				sliderItems = LocationInfoManager.getSliderMenuForMap(mapId, getDisplayCategories(), mapSettings.getDefaultLocationMarker(), mapSettings.getMapPinWidth(),getSliderIconHeight());
				Log.d(TAG + "-getSliderItems():", "sliderItems.size()="+sliderItems.size());
				Log.d(TAG + "-getSliderItems():", "sliderItems="+sliderItems);
			}
		}
		return sliderItems;
	}
	
	private List<String> getDisplayCategories()
	{
		// A missing argument gives null. Otherwise the value is split on commas followed by
		// optional whitespace, so "a, b,c" gives [a, b, c] in a fixed-size list.
		String displayedCategories = arguments.getString("displayedcategories");
		List<String> categories = null;
		
		if (null == displayedCategories)
		{
			categories = null;
		}
		else
		{
			String[] split = displayedCategories.split(",\\s*");
			categories = Arrays.asList(split);
		}
		return categories;
	}
	public int getSliderIconHeight()
	{
		// The field is recomputed from the unconverted size on every call, so repeated calls
		// return the same pixel value and never convert twice. For example, with no item size and
		// no SliderMenuIconSize setting, 48 is converted.
		sliderIconHeight = sliderImgHeight;
		if(sliderIconHeight <= 0)
			sliderIconHeight = SettingsManager.getIntegerSetting(arguments, "SliderMenuIconSize", DEFAULT_SLIDER_ICON_HEIGHT);
		sliderIconHeight = (int) PxConverter.convertDpToPixel(sliderIconHeight);
		return sliderIconHeight;
	}
	
	private void clearSliderLocations()
    {
        // Removes the previous groups' markers from the map before setupSliderItemOverlays
        // replaces the map that holds them, so old markers don't stay on screen.
        if (null != sliderItemMarkers)
		{
			for (LocationMarkers current : sliderItemMarkers.values())
			{
				current.removeMarkers();
			}
		}
    }

	@Override
	public void setupSliderItemOverlays()
	{
		clearSliderLocations();
		
		boolean haveLocations = false;
		boolean atLeastOneActiveSlider = false;
		sliderItemMarkers = new HashMap<Integer, LocationMarkers>();
		if (null != sliderItems && sliderItems.size()>0)
	    {
	    	for (LocationInfoManager.SliderItem sliderItem : sliderItems.values())
			{
	    		if (null != sliderItem)
				{
					List<AmpLocation> locations = sliderItem.getLocations();
					if (null != locations && locations.size() > 0)
					{
						haveLocations = true;
						// The item's marker drawable must be a BitmapDrawable, or this cast throws
						// ClassCastException.
						Bitmap marker = ((BitmapDrawable)sliderItem.getMarker()).getBitmap();
						LocationMarkers locationMarkers = new LocationMarkers(mapController, marker);
						locationMarkers.addMarkers(locations, false);
						sliderItemMarkers.put(sliderItem.getId(), locationMarkers);
					}
				}
				
			}
	    	
	    	
			// Uses sliderMenu, so mapLoaded must have created it before any items with content get
			// here. A key counts as active only if it has a marker group.
			SparseIntArray userItems = sliderMenu.getUserSliderItems();
			for (int i = 0; i < userItems.size(); i++)
			{
				int id = userItems.keyAt(i);
				if (haveLocationForSliderItem(id))
				{
					atLeastOneActiveSlider = true;
				}
			}
	    	
			// No locations at all shows no_locations_here. If locations exist but none belong to
			// the user's items, no_locations_visible is shown. An empty item map shows neither
			// message.
			if (false == haveLocations && null != getActivity())
	    	{
	    		Toast.makeText(getActivity(), LibraryApplication.context.getString(R.string.no_locations_here), Toast.LENGTH_LONG).show();
	    	}
			else if (false == atLeastOneActiveSlider && null != getActivity())
			{
				Toast.makeText(getActivity(), LibraryApplication.context.getString(R.string.no_locations_visible), Toast.LENGTH_LONG).show();
			}
	    	
	    }
		
	}

	@Override
	public void setupSliderMapListener()
	{
		// The threshold comes from the argument, then from the app domain setting, and falls back
		// to 10. Integer.parseInt throws on non-numeric text.
		String zoomStr = arguments.getString("minlocationzoomlevel");
		if (null == zoomStr)
		{
			zoomStr = LibraryApplication.getAppDomainSetting("minlocationzoomlevel");
		}
		
		if (null != zoomStr)
		{
			minZoomSliderLocations = Integer.parseInt(zoomStr);
		}
		else
		{
			minZoomSliderLocations = 10;
		}
		// Outside pbn mode, no listener is registered, so the threshold is stored but not used
		// here.
		if (LibraryApplication.context.getResources().getBoolean(R.bool.is_pbn))
		{
			mapController.addMapCameraChangeListener(new MapController.MapCameraChangeListener()
			{
				
				@Override
				public void onCameraChange(double lat, double lng, float zoomLevel)
				{
					handleCameraChange(zoomLevel);
				}
			});
		}
	}
	
	protected void handleCameraChange(float zoomLevel)
	{
		if (null != sliderMenu)
		{
			// At or above the threshold, every camera change refreshes the bounds and starts an
			// update task. Below it, markers are cleared and the toast is shown only when the zoom
			// differs from the last event. For example, with a threshold of 10: zooming to 9
			// clears and shows the toast, panning at 9 does nothing, and zooming to 12 updates.
			if (zoomLevel >= minZoomSliderLocations)
			{
				currentBounds = mapController.getMapBounds();
				sliderMenu.launchUpdateTask(currentBounds);
			}
			else if (currentZoom != zoomLevel)
			{
				clearSliderLocations();
				
				if (null != getActivity())
				{
					Toast.makeText(getActivity(), LibraryApplication.context.getString(R.string.zoom_for_locations), Toast.LENGTH_LONG).show();
				}
			}
			// Starts at 0 and records the last zoom seen, whichever branch ran.
			currentZoom = zoomLevel;
		}
	}

	@Override
	public int getMapId()
	{
		return mapId;
	}
	
	@Override
	public Activity getMapActivity()
	{
		return this.getActivity();
	}
	
	protected MapSettings getMapSettings()
	{
		return mapSettings;
	}
	
	protected MapController getMapController()
	{
		return mapController;
	}
	
	protected View getView()
	{
		return view;
	}
	
	protected MapStateDelegate getMapStateDelegate()
	{
		return mapStateDelegate;
	}

	@Override
	public void onLowMemory(){}

	@Override
	public boolean infoWindowClicked(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo)
	{
		return false;
	}
}
