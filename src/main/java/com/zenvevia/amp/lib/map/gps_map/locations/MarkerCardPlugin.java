/*
 * Shows a marker's title on a card view in the map layout instead of a pop-up info window, and
 * offers a directions button for that marker. `init` stores the views, controller, listener and
 * settings, and must run before `mapLoaded`, which reads them. `mapLoaded` installs an info window
 * adapter that records the selected marker and fills the card. It also adds a map click listener
 * that hides the card, and a directions handler that starts a navigation intent toward the
 * recorded marker. The travel mode and button icon come from a shared preference, read in `init`
 * and again in `resumeMap`.
 */
package com.zenvevia.amp.lib.map.gps_map.locations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.map.AmpMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapInfoWindowAdapter;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.uielements.InteractionBarButton;

public class MarkerCardPlugin extends AmpMapPlugin implements MapPlugin {
	private static final String TAG = "MarkerCardPlugin";
	
	private View cardView;
	private InteractionBarButton cardTextView;
	private InteractionBarButton cardDirectionsButton;
	
	private int carDirectionsId = R.drawable.directions_button_car;
	private int bikeDirectionsId = R.drawable.directions_button_bike;
	private int walkDirectionsId = R.drawable.directions_button_walk;
	
	/**
	 * Read from the "SelectedDirectionType" preference with "driving" as the default, and sent as
	 * the "travelmode" extra. It stays null if no directions button was found.
	 */
	private String defaultDirectionsMode;
	
	/**
	 * Holds the most recent marker passed to `handleInfoWindow`. The click listeners read these
	 * fields when clicked instead of capturing values, so they always act on the latest selection.
	 */
	private MapMarker currentMarker;
	private MarkerInfoMap.MarkerInfo currentMarkerInfo;
	
	private MapController mapController;
	private Activity activity;
	private MapSettings settings;
	private MapController.MapControllerListener listener;
	
	public void init(Activity activity, View mapView, 
			MapController mapController, MapController.MapControllerListener listener, MapSettings settings) {		
		this.cardView = mapView.findViewById(R.id.card_layout);
		this.cardTextView = (InteractionBarButton) mapView.findViewById(R.id.card_text);
		this.cardDirectionsButton = (InteractionBarButton) mapView.findViewById(R.id.card_button);
		// Runs before the fields below are assigned, which is fine because it only touches the
		// button and the shared preference.
		setButtonImage();
		
		this.mapController = mapController;
		this.listener = listener;
		this.settings = settings;
		this.activity = activity;
	}

	
	@Override
	public void mapLoaded() {
		// `cardView` is null when the layout has no `card_layout` view; the adapter and both
		// listeners are then never installed.
		if (cardView != null) {
			Log.d("MarkerCardPlugin-addMarker():", "937" + "title=");

			//set up the info window adapter
			mapController.setInfoWindowAdapter(new MapInfoWindowAdapter() {
				@Override
				public boolean handleInfoWindow(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo) {
					// The previously selected marker is made visible before the reference moves to
					// the new one.
					if (currentMarker != null) {
						currentMarker.setVisible(true);
					}

					currentMarker = marker;
					currentMarkerInfo = markerInfo;

					currentMarker.setVisible(true);
					cardView.setVisibility(View.VISIBLE);
					cardTextView.setText(marker.getTitle()); 
					// A fresh listener is attached on every selection; it forwards the current
					// marker and its info to the controller listener.
					cardTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							listener.infoWindowClicked(currentMarker, currentMarkerInfo);
						}
					});
					
					return true;
				}

				@Override
				public View getInfoWindow(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo) {
					return null;
				}
				
				public View getInfoContents(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo) {
					return null;
				}
			});
			
			//hide the card when the map is clicked
			mapController.setOnMapClickListener(new MapController.OnMapClickListener() {
				@Override
				public void onMapClick(LatLngPair point) {
					Log.d("MarkerCardPlugin-onMapClick():", "hiding cardview");
					cardView.setVisibility(View.GONE);
					if(currentMarker != null) {
						currentMarker.setVisible(true);
					}
				}
			});
			
			cardDirectionsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Builds an intent for this map's own item id and sets the destination as
					// "lat,lng", for example "40.5,-74.2". The "filterkeywords" extra is removed
					// from that intent.
					Intent mapIntent = Factory.getNavigationManager().getIntentForItemId(settings.getMapId());
					String destination = currentMarker.getPosition().latitude + "," + currentMarker.getPosition().longitude;
					mapIntent.putExtra("traveldestinationvalue", destination);
					mapIntent.putExtra("travelmode", defaultDirectionsMode);
					mapIntent.putExtra("traveldestinationname", currentMarker.getTitle());
					mapIntent.removeExtra("filterkeywords");
					activity.startActivity(mapIntent);
				}
			});
		}
	}
	
	/**
	 * Sets directions drawable
	 */
	private void setButtonImage() {
		if ( cardDirectionsButton != null){
			// Without Google libraries the button is hidden, but the mode is still read and an
			// icon is still set.
			if (!DeviceInfo.hasGoogleLibraries()) {
				cardDirectionsButton.setVisibility(View.GONE);
			}
			SharedPreferences settings =  LibraryApplication.context.getSharedPreferences("DirectionsPrefs", Context.MODE_PRIVATE);
			// "biking" and "walking" choose their own icons; any other value, including the
			// default "driving", gets the car icon.
			defaultDirectionsMode = settings.getString("SelectedDirectionType", "driving");
			if(defaultDirectionsMode.equals("biking")){
				cardDirectionsButton.setDrawable( LibraryApplication.context.getResources().getDrawable(bikeDirectionsId));
			}
			else if(defaultDirectionsMode.equals("walking")){
				cardDirectionsButton.setDrawable( LibraryApplication.context.getResources().getDrawable(walkDirectionsId));
			}
			else{
				cardDirectionsButton.setDrawable(LibraryApplication.context.getResources().getDrawable(carDirectionsId));
			}
		}
	}

	@Override
	public boolean infoWindowClicked(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo) {
		return false;
	}
	
	/**
	 * Rereads the preference so the icon and `defaultDirectionsMode` follow changes made while the
	 * map was paused.
	 */
	public void resumeMap() {
		//refresh the image in case the directions preference changed
		setButtonImage();
	}

	@Override
	public void onDestroyView() {
		//nothing to do
	}

	@Override
	public void onDestroy() {
		//nothing to do
	}
	
	@Override
	public void loadMap() {
		//nothing to do
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void pauseMap() {
		//nothing for this
	}

	@Override
	public void onLowMemory() {
		//nothing for this
	}
}
