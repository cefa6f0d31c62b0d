/*
 * Defines the map operations that every map plugin uses, so the plugins never touch the drawing
 * library directly. Plugins get the controller at init, add markers, lines, polygons, circles and
 * tile layers to it, and move or read the camera. Each added marker can be tagged through
 * saveMarkerInfo with an item id and a MarkerType; getMarkerInfo later returns that tag, and each
 * plugin's infoWindowClicked checks the type to decide whether the click is its own. The nested
 * listener interfaces carry camera, click, drag, tile and location callbacks from the map back to
 * the plugins. The lifecycle methods mirror the hosting screen's lifecycle.
 */
package com.zenvevia.amp.lib.map.gps_map.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.map.gps_map.CustomMapSource;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapBounds;
import com.zenvevia.amp.lib.map.gps_map.model.MapCircle;
import com.zenvevia.amp.lib.map.gps_map.model.MapInfoWindowAdapter;
import com.zenvevia.amp.lib.map.gps_map.model.MapLine;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.map.gps_map.model.MapPolygon;
import com.zenvevia.amp.lib.map.gps_map.model.MapTileLayer;

import java.util.List;

/**
 * The map as the advanced GPS map sees it, whatever library draws it. Map types: 0 none, 1 normal,
 * 3 terrain, 4 hybrid.
 */
public interface MapController {

	/**
	 * Receives map-wide events once set with setListener.
	 */
	public interface MapControllerListener {
		public void onMapInitialized();

		/**
		 * Gets the tapped marker together with the MarkerInfo saved for it, which can be null when
		 * nothing was saved; the plugins' handlers compare its type with FRIEND or KML_FEATURE.
		 */
		public void infoWindowClicked(MapMarker clickedMarker, MarkerInfoMap.MarkerInfo markerInfo);

		public boolean onMarkerClick(MapMarker marker);
	}

	/**
	 * Called with the new camera centre and zoom; the debug overlay redraws its text from these
	 * three values.
	 */
	public interface MapCameraChangeListener {
		public void onCameraChange(double latitude, double longitude, float zoom);
	}

	public interface OnMapClickListener {
		public void onMapClick(LatLngPair point);
	}

	public interface OnMarkerClickListener {
		public boolean onMarkerClick(MapMarker marker);
	}

	/**
	 * Passed to animateCamera; receives onFinish or onCancel when the animation ends.
	 */
	public interface CancelableCallback {
		public void onFinish();

		public void onCancel();
	}

	/**
	 * Each drag callback gets the marker plus its saved MarkerInfo, so a handler can tell which
	 * item is being dragged.
	 */
	public interface MarkerDragListener {
		public void onMarkerDragStart(MapMarker marker, MarkerInfoMap.MarkerInfo info);

		public void onMarkerDrag(MapMarker marker, MarkerInfoMap.MarkerInfo info);

		public void onMarkerDragEnd(MapMarker marker, MarkerInfoMap.MarkerInfo info);
	}

	public interface TileListener {
		/**
		 * Given a tile's x, y and zoom, returns the file name of that tile's image; setupTileLayer
		 * takes this listener.
		 */
		public String loadTileFilename(int x, int y, int zoom, boolean reversedYAxis);
	}

	public interface OnLocationChangedListener {
		public void onLocationChanged(Location location);
	}

	/**
	 * The listener handed to activate is the one getListener returns and the one that fixes are
	 * passed to.
	 */
	public interface MapLocationSource {
		public void activate(OnLocationChangedListener listener);

		public void deactivate();

		public OnLocationChangedListener getListener();
	}

	// lifecycle
	public void onCreate(Bundle savedInstanceState);

	public void setListener(MapControllerListener listener);

	/**
	 * Takes the container view and the activity that host the map, as onResume does.
	 */
	public void mapIsVisible(ViewGroup view, Activity activity);

	public void onResume(ViewGroup view, Activity activity);

	public void onPause();

	public void onDestroyView();

	public void onDestroy();

	public void onLowMemory();

	public void onSaveInstanceState(Bundle outState);

	public boolean isMapInitialized();

	/**
	 * Tells the caller which drawing library is behind this controller.
	 */
	public boolean isGoogleMaps();

	// camera
	public void moveCamera(double latitude, double longitude);

	public void moveCamera(double latitude, double longitude, float zoom);

	/**
	 * Adds a zoom level and a rotation in degrees to the target centre.
	 */
	public void moveCamera(double latitude, double longitude, float zoom, float degrees);

	public void moveCamera(float zoom);

	/**
	 * Fits the view to the box spanned by two points with a pixel padding; the directions toolbar
	 * passes the route's start and end with padding 50.
	 */
	public void moveCamera(LatLngPair bounds1Pair, LatLngPair bounds2Pair, int padding);

	public void animateCamera(LatLngPair bounds1Pair, LatLngPair bounds2Pair, int padding);

	/**
	 * The callback's onFinish or onCancel reports how the move ended.
	 */
	public void animateCamera(LatLngPair center, CancelableCallback callback);

	public void animateCamera(LatLngPair centerPair, float zoom);

	public void animateCamera(LatLngPair centerPair);

	public void animateCamera(LatLngPair centerPair, float zoom, float tilt);

	public void animateRotate(float degrees);

	/**
	 * The debug overlay reads the latitude and longitude from two separate calls.
	 */
	public LatLngPair getMapCenter();

	public float getMapZoomLevel();

	public MapBounds getMapBounds();

	/**
	 * Converts a map position to a screen point; getCameraScreenLocation converts the other way.
	 */
	public Point getCameraScreenLocationPoint(LatLngPair location);

	public LatLngPair getCameraScreenLocation(Point point);

	// settings
	public void setMapType(int mapType);

	public void setTiltEnabled(boolean enabled);

	public void setZoomControlsEnabled(boolean enabled);

	public void setScrollGesturesEnabled(boolean enabled);

	public void setAllGesturesEnabled(boolean enabled);

	public void setMyLocationEnabled(boolean locationEnabled);

	/**
	 * Sets the CustomMapSource as the map's location source.
	 */
	public void setLocationSource(CustomMapSource source);

	// markers
	public MapMarker addMarker(double latitude, double longitude, String title, Bitmap image);

	/**
	 * The friend finder passes 0.5 and 0.5 as offsets.
	 */
	public MapMarker addMarker(double latitude, double longitude, String title, float offsetX, float offsetY, Bitmap image);

	public MapMarker addMarker(double latitude, double longitude, String title, Bitmap bitmap, boolean visible, boolean draggable);

	/**
	 * The KML plugin passes a null snippet, anchor 0.5, 1 and a drawable resource id.
	 */
	public MapMarker addMarker(double latitude, double longitude, String title, String snippet, float anchorU, float anchorV, int resourceId);

	public MapMarker addMarker(double latitude, double longitude, String title, String snippet, float anchorU, float anchorV, boolean visible, Bitmap bitmap);

	public MapMarker addMarker(double latitude, double longitude, String title, int resourceId);

	public MapMarker addMarker(double latitude, double longitude, float anchorU, float anchorV, boolean draggable, int resourceId);

	/**
	 * Tags a marker with an item id and type; the friend finder stores the friend's pin, the KML
	 * plugin stores 0.
	 */
	public void saveMarkerInfo(MapMarker marker, int itemId, MarkerInfoMap.MarkerType markerType);

	public MarkerInfoMap.MarkerType getMarkerType(MapMarker marker);

	/**
	 * Returns the tag saved by saveMarkerInfo for this marker.
	 */
	public MarkerInfoMap.MarkerInfo getMarkerInfo(MapMarker marker);

	// listeners
	public void addMapCameraChangeListener(MapCameraChangeListener listener);

	public void setOnMapClickListener(OnMapClickListener listener);

	public void setOnMarkerClickListener(OnMarkerClickListener listener);

	public void setOnMarkerDragListener(MarkerDragListener listener);

	public void setInfoWindowAdapter(MapInfoWindowAdapter adapter);

	// shapes
	public MapLine addLine(List<LatLngPair> pts, int color, float width, int zIndex);

	/**
	 * Stroke and fill take colour ints; the overload that follows adds a z-index.
	 */
	public MapPolygon addPolygon(List<LatLngPair> points, boolean visible, float strokeWidth, int strokeColor, int fill);

	public MapPolygon addPolygon(List<LatLngPair> points, boolean visible, float strokeWidth, int strokeColor, int fill, int zIndex);

	public MapCircle addCircle(LatLngPair center, double radius, int fillColor, float strokeWidth, int strokeColor);

	/**
	 * The same as the overload above, without a fill colour.
	 */
	public MapCircle addCircle(LatLngPair center, double radius, float strokeWidth, int strokeColor);

	// tiles and progress
	public MapTileLayer setupTileLayer(TileListener listener);

	/**
	 * Shows or hides a progress indicator over the map.
	 */
	public void showProgressBar();

	public void hideProgressBar();
}
