/*
 * Holds map plugins in the order they were registered and calls each callback on every plugin in
 * that order. The two boolean events, menu selection and info window click, stop asking plugins
 * once one of them returns true. The manager reports whether any plugin claimed the event.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;

import java.util.ArrayList;
import java.util.List;

public class MapPluginManager {
	/**
	 * Created on the first registerPlugin call; the same plugin can be added twice and is then
	 * called twice.
	 */
	private List<MapPlugin> plugins;
	
	public void registerPlugin(MapPlugin plugin) {
	  if (plugins == null) {
	    plugins = new ArrayList<MapPlugin>();
	  }
	  
		plugins.add(plugin);
	}
	
	public void onAttach(Activity activity) {
	  for (MapPlugin plugin : plugins) {
	    plugin.onAttach(activity);
	  }
	}
	
	public void loadMap() {
		for (MapPlugin plugin : plugins) {
			plugin.loadMap();
		}
	}
	
	public void mapLoaded() {
	  for (MapPlugin plugin : plugins) {
	    plugin.mapLoaded();
	  }
	}
	
	public void pauseMap() {
	  for (MapPlugin plugin : plugins) {
	    plugin.pauseMap();
	  }
	}
	
	public void resumeMap() {
	  for (MapPlugin plugin : plugins) {
	    plugin.resumeMap();
	  }
	}
	
  public void onDestroyView() {
    for (MapPlugin plugin : plugins) {
      plugin.onDestroyView();
    }
  }
  
  public void onDestroy() {
    for (MapPlugin plugin : plugins) {
      plugin.onDestroy();
    }
  }
  
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    for (MapPlugin plugin : plugins) {
      plugin.onCreateOptionsMenu(menu, inflater);
    }
  }
  
  /**
   * Once result is true, the OR short-circuits; for example, if the second of three plugins
   * returns true, the third is never asked.
   */
  public boolean onOptionsItemSelected(MenuItem item) { 
    boolean result = false;

    for (MapPlugin plugin : plugins) {
      if (result || plugin.onOptionsItemSelected(item)) {
        result = true;
      }
    }
    
    return result;
  }
  
  public void onLowMemory() {
    for (MapPlugin plugin : plugins) {
      plugin.onLowMemory();
    }
  }

  public boolean infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo)
  {
    // mark as clicked if a plug in reports true
    boolean result = false;

    // we do our best given it is a linear call list but shortciruit after a claim
    for (MapPlugin plugin : plugins)
    {
      // The short-circuit means only the plugins before the claiming one, and the claiming plugin
      // itself, see the click.
      if (result || plugin.infoWindowClicked(clickedMarker, markerInfo))
      {
        result = true;
      }
    }
    
    return result;
  }
}
