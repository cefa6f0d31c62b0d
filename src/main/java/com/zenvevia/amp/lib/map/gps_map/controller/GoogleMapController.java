/*
 * Wraps a Google Maps MapView behind the app's MapController interface, converting the app's
 * LatLngPair values and callbacks to the maps library's types and back. The view is built lazily:
 * mapIsVisible or onResume calls initializeMap, which creates the MapView, a loading spinner and
 * the GoogleMap. Most other methods then call that map directly, so they need a successful
 * initialization first. Each marker added here is kept in an insertion-ordered table from the
 * library Marker to its GoogleMarker wrapper. Click, drag and info-window callbacks use that table
 * to hand the wrapper and its MarkerInfoMap entry to the app's listeners. Lines, polygons, circles
 * and tile layers are returned as thin wrappers and are not tracked.
 */
package com.zenvevia.amp.lib.map.gps_map.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.map.gps_map.CustomMapSource;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.TourService;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapBounds;
import com.zenvevia.amp.lib.map.gps_map.model.MapCircle;
import com.zenvevia.amp.lib.map.gps_map.model.MapInfoWindowAdapter;
import com.zenvevia.amp.lib.map.gps_map.model.MapLine;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.map.gps_map.model.MapPolygon;
import com.zenvevia.amp.lib.map.gps_map.model.MapTileLayer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GoogleMapController implements MapController {
	private static String TAG = "GoogleMapController";
	private MapController.MapControllerListener listener;
	/**
	 * Extra per-marker data keyed by the MapMarker wrapper, filled by saveMarkerInfo and emptied
	 * by GoogleMarker.remove.
	 */
	private MarkerInfoMap markerInfo = new MarkerInfoMap();
	private MapView mapView;
	private GoogleMap map;
	/**
	 * True only while a GoogleMap was obtained for the current MapView; onDestroyView sets it back
	 * to false.
	 */
	private boolean mapInitialized;
	/**
	 * Set once the map has been shown, so onResume can rebuild the view after onDestroyView;
	 * nothing in this class sets it back to false.
	 */
	private boolean userVisible;
	/**
	 * Held from onCreate and passed to MapView.onCreate when the view is built later.
	 */
	private Bundle savedInstanceState;
	/**
	 * Width and height in pixels of every Tile that setupTileLayer returns.
	 */
	public static final int TILE_SIZE = 256;
	private ProgressBar loadingSpinner;
	/**
	 * Insertion order matters: in challenge mode a marker's position in this map is used as its
	 * tour index.
	 */
	private LinkedHashMap<Marker, MapMarker> markers = new LinkedHashMap<Marker, MapMarker>();
	/**
	 * Null until the first camera listener is added; initializeMap resets it so the next add
	 * registers on the new map.
	 */
	private List<MapCameraChangeListener> cameraChangeListeners;
	/**
	 * Set true when a challenge-mode click picks a tour index; no code here sets it back.
	 */
	public static boolean isMarkerClicked = false;

	public void onCreate(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
	}
	
	public void setListener(MapControllerListener listener) {
		this.listener = listener;
	}

	public void addMapCameraChangeListener(MapCameraChangeListener listener) {
		// One library camera listener is installed on the first add and passes each change on to
		// every registered listener. The map must already exist, or this call throws.
		if(cameraChangeListeners == null) {
			cameraChangeListeners = new ArrayList<MapCameraChangeListener>();
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				public void onCameraChange(CameraPosition position) {
					if(cameraChangeListeners != null) {
						for(MapCameraChangeListener listener : cameraChangeListeners) {
							// Listeners get only the camera target and zoom; bearing and tilt are
							// not passed on.
							listener.onCameraChange(position.target.latitude, position.target.longitude, position.zoom);
						}
					}
				}
			});				
		}
		cameraChangeListeners.add(listener);
	}
	
	public void setOnMapClickListener(final OnMapClickListener listener) {
		// Replaces any earlier map-click listener, since the map keeps only one.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng point) {
				listener.onMapClick(new LatLngPair(point.latitude, point.longitude));
			}
		});
	}
	
	/**
	 * Builds the map view inside the container and wires up the map; callers reach it only while
	 * mapView is null, so only one view exists at a time.
	 */
	private void initializeMap(ViewGroup container, Activity activity) {
		GoogleMapOptions options = new GoogleMapOptions();
		options.compassEnabled(false)
		.mapType(GoogleMap.MAP_TYPE_NORMAL)
		.rotateGesturesEnabled(true)
		.tiltGesturesEnabled(true)
		.scrollGesturesEnabled(true);
		mapView = new MapView(activity, options);
		container.addView(mapView);
		// Forwards the state saved in onCreate; the MapView needs its onCreate before it can
		// supply a map.
		mapView.onCreate(savedInstanceState);
		// The spinner is added after the MapView, so it is the later child and draws over the map.
		createProgressSpinner(activity, container);
		// Initializes the maps library so later BitmapDescriptorFactory and CameraUpdateFactory
		// calls can run.
		MapsInitializer.initialize(activity);
		// getMap can return null, for example when Google Play services are unavailable; then
		// mapInitialized stays false and onMapInitialized is not called.
		map = mapView.getMap();
		cameraChangeListeners = null;
		if(map != null) {
			setupLocationClickHandler();
			mapInitialized = true;
			// The base map starts hidden, so only overlays such as tile layers show until
			// setMapType picks a visible type.
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			// The listener is not null-checked here, so setListener must run before the map is
			// first shown.
			listener.onMapInitialized();
		}
	}

	/**
	 * The spinner starts hidden, and showProgressBar and hideProgressBar toggle it. Its
	 * FrameLayout parameters center it when the parent is a FrameLayout.
	 */
	private void createProgressSpinner(Activity activity, ViewGroup parentView) {
		loadingSpinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		loadingSpinner.setLayoutParams(params);
		loadingSpinner.setVisibility(View.GONE);
		parentView.addView(loadingSpinner);
	}

	public void mapIsVisible(ViewGroup view, Activity activity) {
		if(mapView == null) {
			// The first display builds the view; later calls only mark the map as shown.
			initializeMap(view, activity);
		}
		userVisible = true;
	}
	
	public void onResume(ViewGroup view, Activity activity) {
		// Rebuilds the view after onDestroyView, but only if the map was shown before, so a map
		// that was never shown stays unbuilt.
		if(mapView == null && userVisible) {
			initializeMap(view, activity);
		}
		
		if(mapView != null)
			mapView.onResume();
	}
	
	public void onPause() {
		if(mapView != null)
			mapView.onPause();
	}
	
	/**
	 * The old MapView is destroyed and its reference dropped, so the next mapIsVisible or onResume
	 * builds a new MapView. The markers map is cleared, and onDestroy does nothing once mapView is
	 * null.
	 */
	public void onDestroyView() {
		mapInitialized = false;
		if(mapView != null)
			mapView.onDestroy();
		markers.clear();
		mapView = null;
	}
	
	public void onDestroy() {
		if(mapView != null)
			mapView.onDestroy();
	}
	
	public void onLowMemory() {
		if(mapView != null)
			mapView.onLowMemory();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		if(mapView != null)
			mapView.onSaveInstanceState(outState);
	}
	
	public void setLocationSource(final CustomMapSource source)
	{
		// The map activates the wrapped source through GoogleMapSource while its my-location layer
		// is enabled.
		map.setLocationSource(new GoogleMapSource(source));
	}

	public void setMyLocationEnabled(boolean locationEnabled) {
		map.setMyLocationEnabled(locationEnabled);
	}
	
	public void setMapType(int mapType) {
		// Maps the app's codes as follows: 0 is none, 1 is normal, 3 is terrain and 4 is hybrid.
		// Any other value, such as 2, leaves the current type unchanged.
		if(mapType == 0) {
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
		}else if(mapType == 1) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}else if(mapType == 4) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);			
		}else if(mapType == 3) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);						
		}
	}
	
	public void setZoomControlsEnabled(boolean enabled) {
		map.getUiSettings().setZoomControlsEnabled(enabled);
	}
	
	public void setScrollGesturesEnabled(boolean enabled) {
		map.getUiSettings().setScrollGesturesEnabled(enabled);
	}
	
	public void setAllGesturesEnabled(boolean enabled) {
		map.getUiSettings().setAllGesturesEnabled(enabled);
	}
	
	public void setTiltEnabled(boolean enabled) {
		map.getUiSettings().setTiltGesturesEnabled(enabled);
	}
	
	public MapBounds getMapBounds() {
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		// The MapBounds arguments come in the order north latitude, south latitude, east
		// longitude, west longitude, taken from the northeast and southwest corners.
		return new MapBounds(bounds.northeast.latitude, bounds.southwest.latitude, bounds.northeast.longitude, bounds.southwest.longitude);
	}
	
	public void moveCamera(double latitude, double longitude, float zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
	}
	
	public void moveCamera(double latitude, double longitude, float zoom, float degrees) {
		// Sets target, zoom and bearing together; tilt is not given, so it takes the builder's
		// default rather than the current tilt.
		CameraPosition cameraPostion = CameraPosition.builder().bearing(degrees).zoom(zoom).target(new LatLng(latitude, longitude)).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPostion));
	}
	
	public void moveCamera(double latitude, double longitude) {
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
	}

	public void moveCamera(float zoom) {
		map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
	}
	
	public void moveCamera(LatLngPair bounds1Pair, LatLngPair bounds2Pair, int padding) {
		// The smallest box holding both points, so the two pairs may come in either order.
		LatLngBounds latLngBounds = getBounds(bounds1Pair, bounds2Pair, padding);
		// Padding is in pixels inside the map view; the library needs the view laid out before it
		// applies bounds this way.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));
	}
	
	public void animateCamera(LatLngPair bounds1Pair, LatLngPair bounds2Pair, int padding) {
		LatLngBounds latLngBounds = getBounds(bounds1Pair, bounds2Pair, padding);
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));
	}
	
	public void animateCamera(LatLngPair center, final CancelableCallback callback) {
		LatLng location = new LatLng(center.latitude, center.longitude);
		// The app callback gets onFinish when the animation completes and onCancel when something
		// interrupts it, as the library reports them.
		map.animateCamera(CameraUpdateFactory.newLatLng(location), new com.google.android.gms.maps.GoogleMap.CancelableCallback() {
			public void onFinish() {
				callback.onFinish();
			}
			
			public void onCancel() {
				callback.onCancel();
			}
		});
	}
	
	public void animateRotate(float degrees) {
		// Copies the current target and zoom so only the bearing changes; tilt is not copied.
		CameraPosition cameraPosition = CameraPosition.builder().target(map.getCameraPosition().target).zoom(map.getCameraPosition().zoom).bearing(degrees).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	private LatLngBounds getBounds(LatLngPair bounds1Pair, LatLngPair bounds2Pair, int padding) {
		LatLng location1 = new LatLng(bounds1Pair.latitude, bounds1Pair.longitude);
		LatLng location2 = new LatLng(bounds2Pair.latitude, bounds2Pair.longitude);
		// For (10, 20) and (5, 30) in either order, the bounds have southwest (5, 20) and
		// northeast (10, 30).
		LatLngBounds latLngBounds = new LatLngBounds.Builder().include(location1).include(location2).build();
		return latLngBounds;
	}

	public void animateCamera(LatLngPair centerPair, float zoom) {
		LatLng latLng = new LatLng(centerPair.latitude, centerPair.longitude);
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
	}
	
	public void animateCamera(LatLngPair centerPair) {
		LatLng latLng = new LatLng(centerPair.latitude, centerPair.longitude);
		map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
	}
	
	public void animateCamera(LatLngPair centerPair, float zoom, float tilt) {
		CameraPosition position = CameraPosition.builder().zoom(zoom).tilt(tilt).target(new LatLng(centerPair.latitude, centerPair.longitude)).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
	}
	
	public MapMarker addMarker(double latitude, double longitude, String title, Bitmap image) {
		MarkerOptions options = getMarkerOptions(latitude, longitude, title, image);
		Marker marker = map.addMarker(options);
		return createGoogleMarker(marker);
	}
	
	public MapMarker addMarker(double latitude, double longitude, String title, float offsetX, float offsetY, Bitmap image) {
		MarkerOptions options = getMarkerOptions(latitude, longitude, title, image);
		// The anchor is a fraction of the icon size: (0.5, 1) places the bottom center of the
		// image on the position.
		options.anchor(offsetX, offsetY);
		Marker marker = map.addMarker(options);
		return createGoogleMarker(marker);
	}
	
	public Point getCameraScreenLocationPoint(LatLngPair location) {
		Projection proj = map.getProjection();
		// Converts the coordinates to pixel coordinates relative to the map view.
		return proj.toScreenLocation(new LatLng(location.latitude, location.longitude)); 
	}

	public LatLngPair getCameraScreenLocation(Point point) {
		Projection proj = map.getProjection();
		// A null projection or a null converted point both give a null result.
		if(proj != null) {
			LatLng latLng = proj.fromScreenLocation(point);
			if(latLng != null) {
				return new LatLngPair(latLng.latitude, latLng.longitude);
			}
		}
		return null;		
	}

	public LatLngPair getMapCenter() {
		LatLng latLng = map.getCameraPosition().target;
		return new LatLngPair(latLng.latitude, latLng.longitude);
	}
	
	public float getMapZoomLevel() {
		return map.getCameraPosition().zoom;
	}
	
	private MarkerOptions getMarkerOptions(double latitude, double longitude, String title, Bitmap image) {
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(image);
		MarkerOptions options = new MarkerOptions()
			.position(new LatLng(latitude, longitude))
			.title(title)
			.icon(icon);
		return options;
	}
	
	private void setupLocationClickHandler() {
		// Info-window clicks on markers missing from the table are ignored, and so are clicks when
		// no listener is set.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				MapMarker mapMarker = markers.get(marker);
				if(mapMarker != null) {
					MarkerInfoMap.MarkerInfo info = markerInfo.getMarkerInfo(mapMarker);
					if(listener != null) {
						listener.infoWindowClicked(mapMarker, info);
					}
				}
			}
		});
		// This default marker handler is replaced if setOnMarkerClickListener is called later,
		// since the map keeps only one.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				MapMarker mapMarker = markers.get(marker);
				boolean ret = false;
				if(mapMarker != null) {
					if(listener != null) {
						// With no listener or an unknown marker the result stays false, which lets
						// the map run its default click handling of centering and opening the info
						// window.
						ret = listener.onMarkerClick(mapMarker);
					}
				}
				return ret;
			}
		});
	}
	
	public void setInfoWindowAdapter(final MapInfoWindowAdapter adapter) {
		// The adapter receives a null MapMarker for markers that are not in the table.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				MapMarker mapMarker = markers.get(marker);
				// When the adapter handles the window itself, the library marker's title is
				// cleared; GoogleMarker.getTitle still returns the title captured at creation.
				if(adapter.handleInfoWindow(markers.get(marker), markerInfo.getMarkerInfo(mapMarker))) {
					marker.setTitle(null);
				}
				// If this returns null, the map falls back to getInfoContents inside its default
				// frame.
				return adapter.getInfoWindow(markers.get(marker), markerInfo.getMarkerInfo(mapMarker));
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				MapMarker mapMarker = markers.get(marker);
				return adapter.getInfoContents(markers.get(marker), markerInfo.getMarkerInfo(mapMarker));
			}
		});
	}
	
	public void setOnMarkerDragListener(final MarkerDragListener listener) {
		// Each drag event passes the wrapper and its info, and both are null for markers missing
		// from the table.
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			public void onMarkerDragStart(Marker marker) {
				MapMarker mapMarker = markers.get(marker);
				MarkerInfoMap.MarkerInfo info = markerInfo.getMarkerInfo(mapMarker);
				listener.onMarkerDragStart(mapMarker, info);
			}
			
			public void onMarkerDragEnd(Marker marker) {
				MapMarker mapMarker = markers.get(marker);
				MarkerInfoMap.MarkerInfo info = markerInfo.getMarkerInfo(mapMarker);
				listener.onMarkerDragEnd(mapMarker, info);
			}
			
			public void onMarkerDrag(Marker marker) {
				MapMarker mapMarker = markers.get(marker);
				MarkerInfoMap.MarkerInfo info = markerInfo.getMarkerInfo(mapMarker);
				listener.onMarkerDrag(mapMarker, info);
			}
		});
	}
	
	public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				MapMarker mapMarker = null;
				// In challenge mode the click must also set the tour index before the listener
				// runs.
				if(MapSettings.isChallenge()){
					// in challenge mode, the clicked marker's position selects the tour index
					ArrayList<Marker> arrList = new ArrayList<Marker>(markers.keySet());
					
					for(int i=0; i<arrList.size(); i++){
						
						// The tour index is the marker's position in insertion order, which holds
						// only because the map is a LinkedHashMap and challenge markers are added
						// in tour order. The bound keeps the index below the tour size.
						if(arrList.get(i).equals(marker) && i < TourService.getTourLocations().size()){

							// With three markers and a tour of two locations, clicking the second
							// marker sets index 1, while clicking the third sets no index.
							Log.e("ChallengeDetailMenuAdapter", "position="+i+ ", 1keys.get(i)="+arrList.size()+", TourService.getTourLocations().size()="+TourService.getTourLocations().size());
							isMarkerClicked = true;
							TourService.setIndexInTour(i);
							mapMarker = markers.get(marker);
							break;
						}
							
					}
					
				}else{
					mapMarker = markers.get(marker);
				}
				
				// A challenge click on a marker past the tour size leaves mapMarker null, so it is
				// looked up here without changing the tour index.
				if(mapMarker == null){
					mapMarker = markers.get(marker);
					
				}
				
				// The listener can receive null for a marker missing from the table; its return
				// value decides whether the map's default click handling is skipped.
				return listener.onMarkerClick(mapMarker);
			}
		});
	}
	
	public boolean isMapInitialized() {
		return mapInitialized;
	}
	
	public boolean isGoogleMaps() {
		return true;
	}
	
	public MapMarker addMarker(double latitude, double longitude, String title, Bitmap bitmap, boolean visible, boolean draggable) { 
		LatLng location = new LatLng(latitude, longitude);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
		Marker marker = map.addMarker(new MarkerOptions()
			.position(location)
			.title(title)
			.icon(icon)
			.visible(visible)
			.draggable(draggable));
		// Like the other addMarker overloads, this registers the wrapper so click, drag and
		// info-window callbacks can find the marker.
		return createGoogleMarker(marker);
	}
	
	public MapMarker addMarker(double latitude, double longitude, String title, String snippet, float anchorU, float anchorV, int resourceId) {
		LatLng location = new LatLng(latitude, longitude);
		// The icon comes from a drawable resource id instead of a bitmap.
		Marker marker = map.addMarker(new MarkerOptions()
			.position(location)
			.title(title)
			.snippet(snippet)
			.anchor(anchorU, anchorV)
			.icon(BitmapDescriptorFactory.fromResource(resourceId)));
		return createGoogleMarker(marker);
	}
	
	public MapMarker addMarker(double latitude, double longitude, String title, String snippet, float anchorU, float anchorV, boolean visible, Bitmap bitmap) {
		LatLng location = new LatLng(latitude, longitude);
		Marker marker = map.addMarker(new MarkerOptions()
			.position(location)
			.title(title)
			.snippet(snippet)
			.anchor(anchorU, anchorV)
			.visible(visible)
			.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
		return createGoogleMarker(marker);
	}
	
	public MapMarker addMarker(double latitude, double longitude, String title, int resourceId) {
		LatLng location = new LatLng(latitude, longitude);
		Marker marker = map.addMarker(new MarkerOptions()
			.position(location)
			.title(title)
			.icon(BitmapDescriptorFactory.fromResource(resourceId)));
		return createGoogleMarker(marker);
	}
	
	public MapMarker addMarker(double latitude, double longitude, float anchorU, float anchorV, boolean draggable, int resourceId) {
		LatLng location = new LatLng(latitude, longitude);
		Marker marker = map.addMarker(new MarkerOptions()
			.position(location)
			.anchor(anchorU, anchorV)
			.draggable(draggable)
			.icon(BitmapDescriptorFactory.fromResource(resourceId)));
		return createGoogleMarker(marker);
	}
	
	/**
	 * The table entry is what lets library callbacks map a Marker back to this wrapper.
	 */
	private GoogleMarker createGoogleMarker(Marker marker) {
		GoogleMarker gMarker = new GoogleMarker(marker);
		markers.put(marker, gMarker);
		return gMarker;
	}

	/**
	 * Wraps one library Marker and keeps the table and MarkerInfoMap in step when it is removed.
	 */
	public class GoogleMarker implements MapMarker {
		private Marker marker;
		private String title;
		public GoogleMarker(Marker marker) {
			this.marker = marker;
			// The title is captured once, so later title changes on the library marker do not
			// change getTitle.
			title = marker.getTitle();
		}
		
		public void setPosition(double latitude, double longitude) {
			marker.setPosition(new LatLng(latitude, longitude));
		}

		public void setVisible(boolean visible) {
			marker.setVisible(visible);
		}
		
		public void setSnippet(String snippet) {
			marker.setSnippet(snippet);
		}
		
		public String getSnippet() {
			return marker.getSnippet();
		}

		public void remove() {
			// Takes the marker off the map and out of the table. The MarkerInfoMap entry is
			// dropped even if destroy already cleared the reference.
			if(marker != null) {
				marker.remove();
				markers.remove(marker);
			}
			markerInfo.removeMarker(this);
		}
		
		public void destroy() {
			// Only drops the reference; the marker stays on the map and in the table, and a later
			// remove skips both and clears only the info entry.
			marker = null;
		}

		public void showInfoWindow() {
			marker.showInfoWindow();
		}
		
		public String getTitle() {
			return title;
		}

		public LatLngPair getPosition() {
			// Reads the library marker's current position, which dragging can change.
			return new LatLngPair(marker.getPosition().latitude, marker.getPosition().longitude);
		}
	}
	
	public void saveMarkerInfo(MapMarker marker, int itemId, MarkerInfoMap.MarkerType markerType) {
		// Links a wrapper to an item id and type so the callbacks can hand them to listeners
		// later.
		markerInfo.addMarker(marker, itemId, markerType);
	}
	
	public MarkerInfoMap.MarkerType getMarkerType(MapMarker marker) {
		// The info is dereferenced without a check, so saveMarkerInfo must have run for this
		// marker.
		return markerInfo.getMarkerInfo(marker).getMarkerType();
	}
	
	public MarkerInfoMap.MarkerInfo getMarkerInfo(MapMarker marker) {
		return markerInfo.getMarkerInfo(marker);
	}

	public MapLine addLine(List<LatLngPair> pts, int color, float width, int zIndex) {
		PolylineOptions polyline = new PolylineOptions()
			.color(color)
			.width(width)
			.zIndex(zIndex);
		// Points are joined in list order; zIndex sets the stacking among overlays.
		for(LatLngPair latLngPair : pts) {
			LatLng latLng = new LatLng(latLngPair.latitude, latLngPair.longitude);
			polyline.add(latLng);
		}
		Polyline googlePolyline = map.addPolyline(polyline);

		return new GoogleMapLine(googlePolyline);
	}
	
	private class GoogleMapLine implements MapLine {
		private Polyline polyline;

		public GoogleMapLine(Polyline polyline) {
			this.polyline = polyline;
		}

		@Override
		public void zIndex(int zIndex) {
			polyline.setZIndex(zIndex);
		}

		public void remove() {
			polyline.remove();
		}

		public void setColor(int color) {
			polyline.setColor(color);
		}

		public void setWidth(float width) {
			polyline.setWidth(width);
		}

		public void setVisibility(boolean visible) {
			polyline.setVisible(visible);
		}
	}

	public MapPolygon addPolygon(List<LatLngPair> points, boolean visible, float strokeWidth, int strokeColor, int fill) {
		PolygonOptions options = new PolygonOptions()
				.visible(visible).strokeWidth(strokeWidth).strokeColor(strokeColor).fillColor(fill);
		for(LatLngPair point : points) {
			options.add(new LatLng(point.latitude, point.longitude));
		}
		return new GooglePolygon(map.addPolygon(options));
	}
	
	public MapPolygon addPolygon(List<LatLngPair> points, boolean visible, float strokeWidth, int strokeColor, int fill, int zIndex) {
		PolygonOptions options = new PolygonOptions()
				.visible(visible).strokeWidth(strokeWidth).strokeColor(strokeColor).fillColor(fill).zIndex(zIndex);
		for(LatLngPair point : points) {
			options.add(new LatLng(point.latitude, point.longitude));
		}
		return new GooglePolygon(map.addPolygon(options));
	}
	
	public MapCircle addCircle(LatLngPair center, double radius, int fillColor, float strokeWidth, int strokeColor) {
		// The radius is in meters on the earth's surface.
		return new GoogleCircle(map.addCircle(new CircleOptions()
			.center(new LatLng(center.latitude, center.longitude))
			.radius(radius)
			.fillColor(fillColor)
			.strokeWidth(strokeWidth)
			.strokeColor(strokeColor)
		));
	}
	
	public MapCircle addCircle(LatLngPair center, double radius, float strokeWidth, int strokeColor) {
		// No fill color is set, so this circle draws only its outline over a transparent fill.
		return new GoogleCircle(map.addCircle(new CircleOptions()
			.center(new LatLng(center.latitude, center.longitude))
			.radius(radius)
			.strokeWidth(strokeWidth)
			.strokeColor(strokeColor)
		));
	}
	
	private class GoogleCircle implements MapCircle {
		private Circle circle;
		
		public GoogleCircle(Circle circle) {
			this.circle = circle;
		}
		
		public void remove() {
			circle.remove();
		}
		
		public void setCenter(LatLngPair center) {
			circle.setCenter(new LatLng(center.latitude, center.longitude));
		}
		
		public void setRadius(double radius) {
			circle.setRadius(radius);
		}
	}

	private class GooglePolygon implements MapPolygon {
		private Polygon polygon;
		
		public GooglePolygon(Polygon polygon) {
			this.polygon = polygon;
		}

		public void setVisible(boolean visible) {
			polygon.setVisible(visible);
		}

		public void remove() {
			polygon.remove();
		}
	}
	
	private class GoogleTileLayer implements MapTileLayer {
		TileOverlay overlay;
		
		public GoogleTileLayer(TileOverlay overlay) {
			this.overlay = overlay;
		}

		@Override
		public void remove() {
			overlay.remove();
		}
	}

	@Override
	public MapTileLayer setupTileLayer(final MapController.TileListener listener) {
		TileProvider mapTiles = new TileProvider() {
			// The map calls this for each tile it needs, possibly off the main thread, so the
			// listener and the file read run there too.
			public Tile getTile(int x, int y, int zoom) {
				String filename = listener.loadTileFilename(x, y, zoom, true);
				// A null or blank filename, or a file whose bytes can't be read, gives null, and
				// no image is drawn for that tile.
				if(filename != null && filename.trim().length() > 0) {
					byte[] buffer = FileService.getBytesForFile(filename);
					if(buffer != null) {
						// The file bytes are passed as the encoded image, declared as TILE_SIZE by
						// TILE_SIZE pixels.
						return new Tile(TILE_SIZE, TILE_SIZE, buffer);
					}
				}
				return null;
			}
		};
		TileOverlayOptions options = new TileOverlayOptions().tileProvider(mapTiles);
		options.visible(true);
		TileOverlay  overlay = map.addTileOverlay(options);
		return new GoogleTileLayer(overlay);
	}
	
	// Progress
	@Override
	public void showProgressBar() {
		// Needs the spinner made by initializeMap; it is null until the view is first built.
		loadingSpinner.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void hideProgressBar() {
		loadingSpinner.setVisibility(View.GONE);
	}

	/**
	 * Adapts the app's location source to the maps library, passing its fixes to the map's listener.
	 */
	private class GoogleMapSource implements LocationSource
	{
		private MapController.MapLocationSource source;

		public GoogleMapSource(MapController.MapLocationSource source)
		{
			this.source = source;
		}

		@Override
		public void activate(final LocationSource.OnLocationChangedListener listener)
		{
			source.activate(new MapController.OnLocationChangedListener(){

				@Override
				public void onLocationChanged(Location location) {
					// Each fix from the app's source is passed to the map's listener unchanged.
					listener.onLocationChanged(location);
				}
			});
		}

		@Override
		public void deactivate() {
			// Stops the app's source when the map no longer needs fixes.
			source.deactivate();
		}
		
	}
}
