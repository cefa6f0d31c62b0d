package com.zenvevia.amp.lib.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.button.AmpButton;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.DirectionsService;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MapStateDelegate;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.TourService;
import com.zenvevia.amp.lib.map.gps_map.controller.GoogleMapController;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.directions.ChallengesDirectionsPlugin;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationDelegate;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapBounds;
import com.zenvevia.amp.lib.map.gps_map.model.MapInfoWindowAdapter;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.map.gps_map.model.MapTileLayer;
import com.zenvevia.amp.lib.map.tiled.TileFactory;
import com.zenvevia.amp.lib.uielements.SegmentedControlButton;
import com.zenvevia.amp.lib.util.PxConverter;

import java.util.List;

public class ChallengeTileMapPlugin extends ChallengesDirectionsPlugin implements TileFactory.ProcessMapDelegate, MapPlugin, DirectionsService.DirectionsDelegate{

	
	/** Tag for logging */
	private final String TAG = "ChallengeTileMapPlugin";
	/** Controller for these map interactions */
	private MapController mapController;
	/** Delegate that will be used to update values in this view */
	private MapStateDelegate mapStateDelegate;
	/** Id for this map */
	private int mapId;
	/** Information relevant to the settings for this map */
	private MapSettings mapSettings;
	/** Class used to factor tiles for this map */
	TileFactory tileFactory;
	/** Information relevant to this map's tile layers */
	TileFactory.TileMapInfo tileInfo;
	/** Information relevant to this map's cached bounds */
	private MapBounds mapBounds;
	/** Variable for if the Map Plugin has been setup for tours */
	private boolean tourStarted;
	/** Variables for setting up directions in tours */
	private List<Item> tourItems;
	
	private Bundle arguments;
	private MapController.TileListener tileListener;
	private MapTileLayer tileOverlay;
	private String[] tourColors;
	
	private int directionType;
	private boolean haveAllDirections;
	private boolean waitingToStart;
	private ProgressDialog loadingDirDialog;
	private boolean isTourLocation;
	private boolean isNextBtnClick;
	private boolean isPrevBtnClick;
	
	
	public static final int TILES_POSITION = 2;

	/** Padding for viewing tour map pins */
	private static final float TOUR_LOCATION_PX_PADDING = 100f;
	/** Padding for viewing all tour map pins */
	private static final float ALL_TOUR_LOCATION_PX_PADDING = 50f;
	
	/**
	 * Enum for directions when panning is out of bounds
	 */
	private enum LatBounds {BELOW_BOUNDS, ABOVE_BOUNDS, IN_BOUNDS};
	private enum LngBounds {BELOW_BOUNDS, ABOVE_BOUNDS, IN_BOUNDS};
	
	
	
	
	private boolean doOnlyOnce = false;
	
	private int MAX_LATITUDE = 90;
	private int MIN_LATITUDE = -90;
	
	private int MAX_LONGITUDE = 180;
	private int MIN_LONGITUDE = -180;

	/**
	 * Method to initialize the plugin without needing to override the FragmentActivity onCreate method
	 */
	public void init(final MapController mapController, final int mapId, final MapStateDelegate mapStateDelegate,
			final Activity activity, final MapSettings mapSettings) {
		super.init(activity);
		this.mapController = mapController;
		this.mapId = mapId;
		this.mapStateDelegate = mapStateDelegate;
		this.mapSettings = mapSettings;
		tileListener = initTileListener();
	}
	
	/**
	 * Method to initialize the plugin without needing to override the FragmentActivity onCreate method
	 */
	public void init(final MapController mapController, final Bundle arguments, final MapStateDelegate mapStateDelegate, 
			final Activity activity, final MapSettings mapSettings, final View view, final LocationDelegate locationDelegate) {
		super.init(activity, view, mapController, locationDelegate);
		this.mapController = mapController;
		this.arguments = arguments;
		this.mapId = arguments.getInt("Id", 0);
		this.mapStateDelegate = mapStateDelegate;
		this.mapSettings = mapSettings;
		tileListener = initTileListener();
	}	

	@Override // MapPlugin Interface
	public void loadMap() {
		tourStarted = false;
		String mapPath = mapSettings.getMapPath();
		if (mapPath != null)
			tileFactory = new TileFactory(
					getActivity(),
					this,
					mapId,
					mapPath);
	}
	

	@Override // MapPlugin Interface
	public void mapLoaded() {	
		mapController.setTiltEnabled(false);
		setupTiles();
		
		if (!tourStarted)
			setupTour();
		else {
			drawCurrentTourPins();
		}
		
		mapController.setInfoWindowAdapter(new MapInfoWindowAdapter() {
			@SuppressLint("NewApi") @Override
			public View getInfoContents(MapMarker marker,
					MarkerInfoMap.MarkerInfo markerInfo) {
				TextView objectiveName;
				ImageView objectiveImage;
				View v = getActivity().getLayoutInflater().inflate(R.layout.challenge_map_marker_overlay, null);
				int index = 0;
				BitmapDrawable bitmapDrawable;
				// The objective shown is chosen from the tour index and the click flags. A next or
				// previous click shows index+1, which is the destination pin that setupDirections
				// just placed. Each flag is cleared as soon as it is read, so it only affects one
				// info window.
				int i = TourService.getIndexInTour();
				if(GoogleMapController.isMarkerClicked)
				{
					GoogleMapController.isMarkerClicked = false;
					i = TourService.getIndexInTour();
				}else if(isNextBtnClick)
				{
					isNextBtnClick = false;
					i = TourService.getIndexInTour()+1;
				}
				if(isPrevBtnClick)
				{
					isPrevBtnClick = false;
					i = TourService.getIndexInTour()+1;
				}
				ImageButton prvTourButton = (ImageButton) getView().findViewById(R.id.prev_tour_button);
				// An index of -1 means the tour start. It shows item 0 and turns the previous
				// button off.
				if(i >= 0){
					index = i;
					prvTourButton.setEnabled(true);
				}else{
					index = 0;
					prvTourButton.setEnabled(false);
				}
				
				Log.e(TAG, "index="+index);
				// Only indices strictly greater than the size are reset. An index equal to the
				// size still reaches get.
				if(index > tourItems.size())
					index = 0;
				Item t= tourItems.get(index);
				String symbol = ChallengeObjectiveDBManager.getObjectiveStatusValue(t.getId());
				bitmapDrawable = (BitmapDrawable)ChallengeObjectiveManager.getObjectiveStatus(getActivity(), symbol, t.getId(), index);
				
				objectiveName=(TextView)v.findViewById(R.id.map_overlay_objective_name);
				objectiveImage=(ImageView)v.findViewById(R.id.map_overlay_objective_image);
				objectiveName.setText((index+1)+"  "+t.getName());
				objectiveImage.setBackground(bitmapDrawable);
				return v;
			}

			@Override
			public boolean handleInfoWindow(MapMarker marker,
					MarkerInfoMap.MarkerInfo markerInfo) {
				return true;
			}

			@Override
			public View getInfoWindow(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo) {
				return null;
			}
		});
	}

	@Override // MapPlugin Interface
	public void pauseMap() {
	}
	@Override // MapPlugin Interface
	public void resumeMap() {
	}
	@Override // MapPlugin Interface
	public void onDestroyView() {
	}
	@Override // MapPlugin Interface
	public void onDestroy() {
	}
	@Override // MapPlugin Interface
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
	}
	@Override // MapPlugin Interface
	public boolean onOptionsItemSelected(final MenuItem item) {
		return false;
	}
	@Override // MapPlugin Interface
	public void onLowMemory() {
	}
	
	
	@Override
	protected void setupDirectionsGroup() {
		super.setupDirectionsGroup();
	}
	/**
	 * Private method to draw the markers once the map has loaded
	 */
	private void drawCurrentTourPins() {
		
		AmpLocation nextLocation = TourService.getNextTourLocation();
		AmpLocation currLocation = TourService.getCurrentTourLocation();
		// The landmark is shown at most once per plugin instance, the first time pins are redrawn
		// while none exists.
		if(getLocationDelegate().getLandmark()==null && !doOnlyOnce)
		{			
			getLocationDelegate().showLandmark();
			doOnlyOnce = true;
		}
		// A missing current location means the tour has not moved past its start, so the starting
		// point is shown instead of a leg.
		if (currLocation == null)
			showTourStart();
		else{
			setupDirections(currLocation,  nextLocation);
		}			
	}
	

	
	/**
	 * Private method to setup directions based upon two locations
	 * @param start Variable for the origin location
	 * @param end Variable for the destination location
	 */
	private void setupDirections(AmpLocation start, AmpLocation end) {

				
		if (getDirectionsPolyline() != null)
			getDirectionsPolyline().clearDirectionsLines();
		if(start==null && end==null)
		{
			
		}
		else
		{
			LatLngPair startLoc = new LatLngPair(start.getLatitude(), start.getLongitude());
			LatLngPair endLoc = new LatLngPair(end.getLatitude(), end.getLongitude());
			// The destination pin belongs to the item after the current tour index. tourItems and
			// the tour locations must hold at least index+2 entries.
			Item t= tourItems.get(TourService.getIndexInTour()+1);
			String symbol = ChallengeObjectiveDBManager.getObjectiveStatusValue(t.getId());
			BitmapDrawable bitmapDrawable = (BitmapDrawable)ChallengeObjectiveManager.getObjectiveStatus(getActivity(), symbol, t.getId(), TourService.getIndexInTour()+1);

			MapMarker marker = null;
			marker = getLocationDelegate().addMarkerChallenge(tourItems.get(TourService.getIndexInTour()+1).getName(), TourService.getTourLocations().get(TourService.getIndexInTour()+1).getItemId(), endLoc, bitmapDrawable.getBitmap());
			// 100 dp of padding keeps both the start and end pins inside the view after the camera
			// animation.
			int padding = (int)PxConverter.convertDpToPixel(TOUR_LOCATION_PX_PADDING);
			getMapController().animateCamera(startLoc, endLoc, padding);
			marker.showInfoWindow();
		}
	}
	
	private void setupTourColors() {
		// Use application-level colors if they're set, or default colors if they're not set/available
		String backgroundColor = LibraryApplication.getAppDomainSetting("tourcontentbackgroundcolor");
		String textColor = LibraryApplication.getAppDomainSetting("tourcontenttextcolor");
		if (backgroundColor == null || backgroundColor.equals(""))
			backgroundColor = String.valueOf(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
		if (textColor == null || textColor.equals(""))
			textColor = String.valueOf(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color));
		
		tourColors = new String[2];
		tourColors[0] = backgroundColor;
		tourColors[1] = textColor;
	}
	
	private String[] getTourColors() {
		if (tourColors == null)
			setupTourColors();
			
		return tourColors;
	}
	
	/**
	 * Keeps hue and saturation and scales brightness (value) to 80%, giving a darker shade of the
	 * same color. It is used as the bottom of the button gradients and as the tour bar color.
	 */
	private int getHSV(int color1) {
		float[] color = new float[3];
		Color.colorToHSV(color1, color);
		color[2] *= 0.8f;
        int color2 = Color.HSVToColor(color);
        return color2;
	}
	
	private void setupTour() {
		// Tours need a connection. If the operation is refused, the hosting activity is closed.
		boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), "Loading tours");
		
		if(!allow)
		{
			getActivity().finish();
		}else{

			String[] tourColors = getTourColors();
			if (!tourColors[0].equals("")){
				int backgroundColor1 = ColorService.getColorInt(tourColors[0]);
				
		        int color2 = getHSV(backgroundColor1);
				LinearLayout tourBar = (LinearLayout)getActivity().findViewById(R.id.tour_bar);
				tourBar.setBackgroundColor(color2);
				LinearLayout dualTourBar = (LinearLayout)getActivity().findViewById(R.id.dual_tour_bars);
				dualTourBar.setBackgroundColor(color2);
			}
			// The direction type must be set on TourService before the tour restarts and the
			// locations load.
			getDirectionType();
			TourService.setDirectionType(directionType);
			// Both flags are reset before loading. finishedLoading can then either start the tour
			// at once or wait for handleStartButton to set waitingToStart.
			haveAllDirections = false;
			waitingToStart = false;
			TourService.restartTour();
			loadTourLocations();
			handleStartButton();

		}
	}
	
	/**
	 * Private method to setup the tour locations from the challenge items of this map
	 */
	private void loadTourLocations() {
		// The minimum starts at the largest legal value and the maximum at the smallest, so the
		// first location replaces both. If no location is found, the camera is fitted between
		// (-90,-180) and (90,180).
		double minLatitude = MAX_LATITUDE;
		double maxLatitude = MIN_LATITUDE;
		
		double minLongitude = MAX_LONGITUDE;
		double maxLongitude = MIN_LONGITUDE;
		
		// The challenge items of this map double as the tour stops. Indices into tourItems line up
		// with TourService tour locations only when every item resolves to a location.
		tourItems = (ItemManager.getChallengeMenuItem(mapId));
		Log.d(TAG, "have tourItems of size:" + tourItems.size());
		
		for(int i = 0;i<tourItems.size();i++)
		{
			String RequiredLocationItemId = tourItems.get(i).getItemExtraProperty("RequiredLocationItemId");
			if(RequiredLocationItemId!=null && !RequiredLocationItemId.trim().equals(""))
			{
				// RequiredLocationItemId must be an integer string. Any other value makes parseInt
				// throw NumberFormatException.
				AmpLocation loc = LocationInfoManager.getLocationForItem(Integer.parseInt(RequiredLocationItemId));
				if(loc==null)
				{
					TourService.setupTour(this, getActivity());
				}
				else
				{
					double lat = loc.getLatitude();
					double lon = loc.getLongitude();
					if(lat<minLatitude) //find the minimum latitude for moving camera positon to show all pins
						minLatitude = lat;
					if(lat>maxLatitude) //find the maximum latitude for moving camera positon to show all pins
						maxLatitude = lat;
					
					if(lon<minLongitude) //find the minimum longitude for moving camera positon to show all pins
						minLongitude = lon;	
					if(lon>maxLongitude) //find the maximum longitude for moving camera positon to show all pins
						maxLongitude = lon;
					
					// Locations are added in item order. This order is what index-based lookups
					// into getTourLocations rely on.
					TourService.addTourLocation(loc);
					MapMarker marker = null;
					marker = getLocationDelegate().setupLocation(loc);

					// If arguments holds a SocialTourItemId equal to this item's id, this pin's
					// info window opens as soon as it is placed. Without the key, -1 is used.
					if(tourItems.get(i).getId() == arguments.getInt("SocialTourItemId", -1))
					{
						marker.showInfoWindow();
					}
				}
			}
			else
				TourService.setupTour(this, getActivity());
		}
								
		// The tour is set up again after every location has been added, so it includes the full
		// list.
		TourService.setupTour(this, getActivity());
		
		// The camera fits every tour pin, with the padding given in dp and converted to pixels.
		getMapController().moveCamera(new LatLngPair(maxLatitude, maxLongitude), 
				new LatLngPair(minLatitude, minLongitude), (int)PxConverter.convertDpToPixel(ALL_TOUR_LOCATION_PX_PADDING));
	}
	
	/**
	 * Private method that uses the setting to determine the type
	 */
	private void getDirectionType() {
		String setting = SettingsManager.getStringSetting(mapId, "tourdirectionstype", "walking");
		
		// Without Google libraries, no direction mode is used (-1), whatever the setting.
		// An unknown setting also gives -1.
		if (!DeviceInfo.hasGoogleLibraries())
			directionType = -1;
		else if (setting.equals("walking")) {
			directionType = DirectionsService.WALKING;			
		} else if (setting.equals("biking")) {
			directionType = DirectionsService.BIKING;
		} else if (setting.equals("driving")) {
			directionType = DirectionsService.DRIVING;
		} else {
			directionType = -1;
		}
	}
	

	
	private void showTourStart() {
		LinearLayout tourLayout = (LinearLayout)getView().findViewById(R.id.tour_info_layout);
		TextView tourText = (TextView)getView().findViewById(R.id.tour_info_text);
		
		
		SegmentedControlButton segmentedControl = (SegmentedControlButton)getView().findViewById(R.id.mapToggle);
		segmentedControl.setChecked(true);

		// Clear current directions
		if (getDirectionsPolyline() != null)
			getDirectionsPolyline().clearDirectionsLines();

		AmpLocation start = null;
		if(isTourLocation)
		{
			 start = getLocationDelegate().getLandmark();
			 // When TourPosition is not in the arguments, position 0 is used. Only an explicit -1
			 // leaves the index unchanged.
			 int pos = arguments.getInt("TourPosition",0);
			 if(pos!=-1)
				 TourService.setIndexInTour(pos);
		}
		else
			 start = TourService.getTourStart();
		if (start != null) {
			LatLngPair startLoc = new LatLngPair(start.getLatitude(), start.getLongitude());
			Item t= tourItems.get(0);
			String symbol = ChallengeObjectiveDBManager.getObjectiveStatusValue(t.getId());
			BitmapDrawable bitmapDrawable = (BitmapDrawable)ChallengeObjectiveManager.getObjectiveStatus(getActivity(), symbol, t.getId(), 0);
			MapMarker marker = getLocationDelegate().addMarkerChallenge(tourItems.get(0).getName(), TourService.getTourLocations().get(0).getItemId(), startLoc, bitmapDrawable.getBitmap());
			getMapController().moveCamera(start.getLatitude(), start.getLongitude());
			marker.showInfoWindow();
			
			if (tourText != null && tourLayout != null) {
				// tourStarted is set only once the start text has been shown. The next mapLoaded
				// then redraws the current pins instead of setting the tour up again.
				tourStarted = true;
				String text = "<b>Starting Point</b><br/><br/>";
				text += tourItems.get(0).getName();
				tourText.setText(Html.fromHtml(text));
			}
		}
	}
	
	
	
	protected void setupPanBounds() {
		mapController.addMapCameraChangeListener(new MapController.MapCameraChangeListener() {
			@Override
			public void onCameraChange(double latitude, double longitude,float zoom) {
				ChallengeTileMapPlugin.this.checkBounds(latitude, longitude, zoom);
			}
		});		
	}
	
	protected LatLngPair getNortheastBound() {
		// The corners are fetched once and kept. Later calls reuse them even if the map state
		// changes.
		if (mapBounds == null)
			mapBounds = mapStateDelegate.getMapCorners();
		return mapBounds.northeast;
	}
	
	protected LatLngPair getSouthwestBound() {
		if (mapBounds == null)
			mapBounds = mapStateDelegate.getMapCorners();
		return mapBounds.southwest;
	}
	
	private void checkBounds(double curLatitude, double curLongitude, float curZoom) {
		Point size = new Point();
		size.x = LibraryApplication.getScreenWidth();
		size.y = LibraryApplication.getScreenHeight();
		
		// Buffer the bounds by a quarter of the screen dimensions to either side
		int width = (int)(size.x * 0.25);
		int height = (int)(size.y * 0.25);
		LatLngPair curCenter =new LatLngPair(curLatitude, curLongitude);
		
		
		Point ne = mapController.getCameraScreenLocationPoint(getNortheastBound());
		ne.x += width;
		ne.y -= height;
		LatLngPair northeastMostCenter = mapController.getCameraScreenLocation(ne);
		
		Point sw = mapController.getCameraScreenLocationPoint(getSouthwestBound());
		sw.x -= width;
		sw.y += height;
		LatLngPair southwestMostCenter = mapController.getCameraScreenLocation(sw);
				
		// Ensure bounds are set
		if (northeastMostCenter == null || southwestMostCenter == null) {
			return;
		}
		
		// Check if this is a weird map, and will "loop around" - 
		// a wrapped map shouldn't be pulled back to the panning bounds, since that would inhibit the ability to 
		//	 move around the bounds of the map
		boolean mapWrapped = (southwestMostCenter.latitude > northeastMostCenter.latitude || 
				southwestMostCenter.longitude > northeastMostCenter.longitude) ? true : false;
		
		// Determine if new location is out of legal bounds
		LatBounds latBounds = LatBounds.IN_BOUNDS;
		LngBounds lngBounds = LngBounds.IN_BOUNDS;
		if (curLatitude > northeastMostCenter.latitude)
			latBounds = LatBounds.ABOVE_BOUNDS;
		else if (curLatitude < southwestMostCenter.latitude)
			latBounds = LatBounds.BELOW_BOUNDS;
		
		if (curLongitude > northeastMostCenter.longitude)
			lngBounds = LngBounds.ABOVE_BOUNDS;
		else if (curLongitude < southwestMostCenter.longitude)
			lngBounds = LngBounds.BELOW_BOUNDS;
		
		// Enforce out of bounds changes - and don't update it if this is a "weird map that wraps around itself"
		if ((latBounds != LatBounds.IN_BOUNDS || lngBounds != LngBounds.IN_BOUNDS) && !mapWrapped) {			
			// If the zoom is off, fix it together with moving to the closest edge
			if (curZoom < mapSettings.getMinZoom() || curZoom > mapSettings.getMaxZoom()) {
				int zoom;
				if (curZoom < mapSettings.getMinZoom())
					zoom = mapSettings.getMinZoom();
				else
					zoom = mapSettings.getMaxZoom();


				LatLngPair moveTo = getClosestEdge(curCenter, latBounds, lngBounds, northeastMostCenter, southwestMostCenter);				
				mapController.moveCamera(moveTo.latitude, moveTo.longitude, zoom);				
			} else {
				LatLngPair moveTo = getClosestEdge(curCenter, latBounds, lngBounds, northeastMostCenter, southwestMostCenter);
				// Move to closest edge
				mapController.moveCamera(moveTo.latitude, moveTo.longitude);
			}
		} else if (curZoom < mapSettings.getMinZoom() || curZoom > mapSettings.getMaxZoom()) {
			int zoom;
			if (curZoom < mapSettings.getMinZoom())
				zoom = mapSettings.getMinZoom();
			else
				zoom = mapSettings.getMaxZoom();


			mapController.moveCamera(zoom);			
		}
	}
	
	/**
	 * Only an axis that is out of bounds is moved to the matching padded edge. An axis inside the
	 * bounds keeps the current center value.
	 */
	private LatLngPair getClosestEdge(LatLngPair center, LatBounds latBounds, 
			LngBounds lngBounds, LatLngPair northeastMostCenter, 
			LatLngPair southwestMostCenter) {
		
		double latitude = center.latitude;
		double longitude = center.longitude;
		if (latBounds == LatBounds.BELOW_BOUNDS) {
			latitude = southwestMostCenter.latitude;
		} else if (latBounds == LatBounds.ABOVE_BOUNDS) {
			latitude = northeastMostCenter.latitude;
		} 
		
		if (lngBounds == LngBounds.ABOVE_BOUNDS) {
			longitude = northeastMostCenter.longitude;
		} else if (lngBounds == LngBounds.BELOW_BOUNDS) {
			longitude = southwestMostCenter.longitude;
		}

		return new LatLngPair(latitude, longitude);
	}
	
	public MapController.TileListener initTileListener() {
		return new MapController.TileListener() {
			@Override
			public String loadTileFilename(int x, int y, int zoom, boolean reversedYAxis) {
				try {
					// Reverse y axis if necessary
					if (reversedYAxis)
						y = (1 << zoom) - y - 1;
					if (inTileBounds(x, y, zoom)) {
						String fName = getFilename(zoom, x, y);
						if (fName != null && fName.trim().length() > 0)
							return fName;
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
				
				// Null means no tile for this coordinate: out of range, no tile factory
				// (getFilename then returns an empty string), or a failure while building the
				// path.
				return null;
			}			
		};		
	}
	
	/**
	 * Setup the map tile layer overlays
	 */
	protected void setupTileOverlays() {
		// Any previous overlay is removed first, so processing the map again never stacks
		// duplicate tile layers.
		if (tileOverlay != null) {
			tileOverlay.remove();
			tileOverlay = null;
		}
		
		tileOverlay = mapController.setupTileLayer(tileListener);
	}
	
	protected int getMapId() {
		return mapId;
	}
	
	/**
	 * Return boolean for whether or not the tiles are in the appropriate bounds.
	 * @param x X-coordinate for tile
	 * @param y Y-coordinate for tile
	 * @param z Zoom level for tile
	 * @return Whether or not these tile coordinates are represented in this map
	 */
	private boolean inTileBounds(int x, int y, int z) {
		// Values aren't available for this zoom level
		if (z < tileInfo.getMinZoom() || z > tileInfo.getMaxZoom())
			return false;
		// The zoom range check above comes first, so get(z) is only called for zooms inside the
		// reported minimum and maximum.
		TileFactory.ZoomInfo zInfo = tileInfo.getZoomLevels().get(z);

		// Values are out of x or y bounds
		if (x < zInfo.getMinXTile() || x > zInfo.getMaxXTile() || y < zInfo.getMinYTile() || y > zInfo.getMaxYTile())
			return false;
		
		return true;
	}
	
	/**
	 * Retrieve the filepath name of the map tile based on coordinate system
	 * @param zoomLevel Zoom level for this tile
	 * @param xTile X-coordinate for tile
	 * @param yTile Y-coordinate for tile
	 * @return The full filepath directory of this tile
	 */
	private String getFilename(int zoomLevel, int xTile, int yTile) {
		// Build the appropriate filename if the tile factory is defined
		StringBuilder builder;
		String filename = "";
		if (tileFactory != null) {
			// Tiles are read from the app's internal files directory under maps/<map folder>/. The
			// R.bool.use_tile_folders resource picks between z/x/y.png nesting and a flat
			// z-x-y.png name.
			builder = new StringBuilder(LibraryApplication.context.getFilesDir().getAbsolutePath());
			builder.append("/maps/").append(tileFactory.getMapFolderName()).append("/");
			if (LibraryApplication.context.getResources().getBoolean(R.bool.use_tile_folders)) {
				// Directory with z-x-y file
				builder.append(zoomLevel).append('/').append(xTile).append('/').append(yTile).append(".png");
				filename = builder.toString();
			} else {
				// Filename with z-x-y.png
				builder.append(zoomLevel).append('-').append(xTile).append('-').append(yTile).append(".png");
				filename = builder.toString();
			}
			
		}
			
		return filename;
		
	}
	
	/**
	 * Setup the tiles for this map, processing an installed map or downloading it otherwise
	 */
	protected void setupTiles() { 
		// An installed map is processed locally. Otherwise it is downloaded, but only when an
		// activity exists and the connection mode allows it. tileFactory is only created in
		// loadMap when a map path exists.
		if (tileFactory == null)
			return;
		if (tileFactory.isMapInstalled()) {
			TileFactory.ProcessMapTask task = tileFactory.createNewProcessMapTask();
			task.execute();
		} else {
			if (getActivity() != null) {
				boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), 
						"Map downloading");

				if (allow) {
					TileFactory.DownloadMapTask task = tileFactory.createNewDownloadMapTask();
					task.execute();
				}
			}
		}
	}
	
	
	@Override // ProcessMapDelegate 
	public void finishedProcessingMap(TileFactory.TileMapInfo result) {
		// The zoom limits come from the processed tiles. They must be set before the initial zoom
		// is computed and before the pan bounds listener starts clamping against them.
		mapSettings.setMinZoom( result.getMinZoom());
		mapSettings.setMaxZoom(result.getMaxZoom());
		mapSettings.setupInitialZoom();
		tileInfo = result;
		mapSettings.setupInitialZoom();
		mapStateDelegate.zoomToActualInitialZoom();
		// The pan bounds and tile overlay are registered only after tileInfo is assigned.
		setupPanBounds();		
		setupTileOverlays();
	}	
	

	@Override
	public MapController getMapController() {
		return mapController;
	}

	@Override
	public boolean infoWindowClicked(MapMarker marker, MarkerInfoMap.MarkerInfo info) {
		return false;
	}
	

	@Override  // DirectionsDelegate
	public void finishedLoading() {
		haveAllDirections = true;
		
		// If the start was asked for before all directions arrived, the start is deferred until
		// now.
		if (waitingToStart) {
			if (loadingDirDialog != null)
				loadingDirDialog.dismiss();
			startTour();			
		}
	}

	private void startTour() {
		// Starting first tour location
		showTourStart();
		
		ImageButton prevTourButton = (ImageButton)getView().findViewById(R.id.prev_tour_button);
		ImageButton nextTourButton = (ImageButton)getView().findViewById(R.id.next_tour_button);
		AmpButton quitTourButton = (AmpButton)getView().findViewById(R.id.quit_btn);
		String[] tourColors = getTourColors();
		if (!tourColors[0].equals("")){
			int backgroundColor1 = ColorService.getColorInt(tourColors[0]);
			
	        int color2 = getHSV(backgroundColor1);
	        
    		GradientDrawable gd = getGradientDrawable(backgroundColor1, color2);
    		DrawableWrapper.setBackgroundDrawable(prevTourButton, gd);
    		DrawableWrapper.setBackgroundDrawable(nextTourButton, gd);

		}
		setupPrevTourButton(prevTourButton, nextTourButton);
		setupNextTourButton(prevTourButton, nextTourButton);

		setupDirectionsListToggle();
	
		quitTourButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showUpdateAlert(getActivity());
			}
		});
	}
	
	public void showUpdateAlert(final Activity ctx) {


		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		String title = LibraryApplication.getAppDomainSetting("UnknownItemAlertTitle");
		if(title == null || title.trim().length()==0)
		{
			title = LibraryApplication.context.getResources().getString(R.string.unknown_item_title);					
		}
		
		String message = LibraryApplication.getAppDomainSetting("UnknownItemAlertText");
		if(message==null || message.trim().length() == 0)
		{
			message = LibraryApplication.context.getResources().getString(R.string.unknown_item_message);
		}

		
		builder.setTitle("Quit Challenge");
		builder.setMessage("Are you sure you want to quit and lose your progress?");

		builder.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
			
		// The positive button is labelled no and the negative one yes. Only yes deletes this map's
		// challenge tables and closes the activity.
		builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ChallengeObjectiveDBManager.deleteChallengeTables(mapId);				
				ctx.finish();
			}
		});

		builder.show();
	}
	
	private GradientDrawable getGradientDrawable(int backgroundColor1, int color2) {
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {backgroundColor1,color2});
		gd.setCornerRadius(3f);
		gd.setStroke(1, color2);
		return gd;
	}

	
	private void handleStartButton() {
		if (haveAllDirections) {
			startTour();
		} else {
			// The progress dialog is created and set so it cannot be cancelled, but it is never
			// shown here. finishedLoading dismisses it.
			waitingToStart = true;
			loadingDirDialog = new ProgressDialog(getActivity());
			loadingDirDialog.setMessage("Loading Directions");
			loadingDirDialog.setCancelable(false);
			loadingDirDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	/**
	 * Private method for setting up the next tour location button
	 * @param prevButton Button for the previous location button
	 * @param nextButton Button for the next location button
	 */
	private void setupNextTourButton(final ImageButton prevButton, final ImageButton nextButton) {
		String[] tourColors = getTourColors();
		if (!tourColors[0].equals("")){
			int backgroundColor1 = ColorService.getColorInt(tourColors[0]);
	        int color2 = getHSV(backgroundColor1);

    		GradientDrawable gd = getGradientDrawable(backgroundColor1, color2);
    		DrawableWrapper.setBackgroundDrawable(nextButton, gd);
    		DrawableWrapper.setBackgroundDrawable(prevButton, gd);
		} else {
			int color2 = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));

			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {ColorService.getColorInt("105,105,105,1"),color2});
			gd.setCornerRadius(3f);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
    		DrawableWrapper.setBackgroundDrawable(nextButton, gd);
    		DrawableWrapper.setBackgroundDrawable(prevButton, gd);
		}
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				prevButton.setEnabled(true);
				
				if (!TourService.isLastLocation()) {
					isNextBtnClick = true;
					
					// When a marker was tapped, the index already points at that marker, so the
					// flag is cleared instead of incrementing.
					if(GoogleMapController.isMarkerClicked)
					{
						GoogleMapController.isMarkerClicked = false;
					}
					else
					{
						
						// Increment the index
						TourService.incrementIndexInTour();
					}
					Log.e(TAG, "onClick index="+TourService.getIndexInTour());
					setupDirections(TourService.getCurrentTourLocation(), TourService.getNextTourLocation());
					
					// The next button turns itself off at the last location. Pressing previous
					// turns it back on.
					if (TourService.isLastLocation()) {
						nextButton.setEnabled(false);
					}
				}
			}
		});

	}
	
	/**
	 * Private method for setting up the previous tour location button
	 * @param prevButton Button for the previous location button
	 * @param nextButton Button for the next location button
	 */
	private void setupPrevTourButton(final ImageButton prevButton, final ImageButton nextButton) {
		String[] tourColors = getTourColors();
		if (!tourColors[0].equals("")){
			int backgroundColor1 = ColorService.getColorInt(tourColors[0]);
	        int color2 = getHSV(backgroundColor1);

	        GradientDrawable gd = getGradientDrawable(backgroundColor1, color2);
	        DrawableWrapper.setBackgroundDrawable(nextButton, gd);
		}else{
			int color2 = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));

			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {ColorService.getColorInt("105,105,105,1"),color2});
			gd.setCornerRadius(3f);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
	        DrawableWrapper.setBackgroundDrawable(nextButton, gd);

		}		
		
		// Setup the button
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextButton.setEnabled(true);
				isPrevBtnClick = true;
				// Check if this is the start of the tour
				if (TourService.getIndexInTour() != -1) {
					if(GoogleMapController.isMarkerClicked)
					{
						TourService.decrementIndexInTour();
					}
					
					AmpLocation startTour =	TourService.getPreviousTourLocation();
					AmpLocation currLocation = TourService.getCurrentTourLocation();
					// With no previous location, the index is reset to -1 and the starting point
					// is shown again.
					if (startTour == null) {
						TourService.setIndexInTour(-1);
						showTourStart();
					} else {
						TourService.decrementIndexInTour();
						Log.e(TAG, "onClick index="+TourService.getIndexInTour());
						setupDirections(startTour, currLocation);
					}
				}
			}
		});

	}

}
