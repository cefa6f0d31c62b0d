/*
 * Defines the callbacks that MapPluginManager passes to each map feature, following the map's
 * lifecycle from attach and load through pause, resume and destroy, plus the menu and info window
 * events.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;

public interface MapPlugin {
  
  public abstract void onAttach(Activity activity);

  public abstract void onCreateOptionsMenu(Menu menu, MenuInflater inflater);

  public abstract boolean onOptionsItemSelected(MenuItem item);

  public abstract void onLowMemory();

  public abstract void loadMap();

  public abstract void mapLoaded();

  public abstract void pauseMap();

  public abstract void resumeMap();

  public abstract void onDestroyView();

  public abstract void onDestroy();

  /**
   * Returns true to claim the click; once one plugin claims it, later plugins are not asked.
   */
  public abstract boolean infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo);

}
