/*
 * The controller's state is shared with its inner classes: the center, the zoom, the marker, shape
 * and tile-layer lists, and the selected marker. KindleMapView reads this state in onDraw and
 * changes it on touch, and each KindleMarker or Shape edits the lists when removed. Every position
 * goes through the same Web Mercator helpers: worldX and worldY turn latitude and longitude into
 * world pixels at a zoom, getCameraScreenLocationPoint subtracts the center to get screen pixels,
 * and getCameraScreenLocation reverses that. Every change ends in invalidate so the view redraws.
 * setListener must come before mapIsVisible or onResume, because building the map and tapping
 * markers both call the listener.
 */
package com.zenvevia.amp.lib.map.gps_map.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.LibraryApplication;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The map for devices without the Google maps library. No map library is at hand, so it draws
 * only what the code adds (tile layers from local files, lines, polygons, circles, markers and the
 * user's position) in the Web Mercator projection on a plain background; there are no base map
 * tiles. A tap on a marker selects it (info window), a second tap on it clicks its info window,
 * a drag pans the map.
 */
public class KindleMapController implements MapController {
	/**
	 * World pixel size of one tile; the whole world is TILE_SIZE × 2^zoom pixels across, so 1024
	 * at zoom 2.
	 */
	private static final int TILE_SIZE = 256;

	private MapControllerListener listener;
	/**
	 * Holds the item id and MarkerType of each marker; saveMarkerInfo fills it, and info windows
	 * and clicks read it.
	 */
	private final MarkerInfoMap markerInfo = new MarkerInfoMap();
	private KindleMapView mapView;
	private ProgressBar loadingSpinner;
	private boolean mapInitialized;
	/**
	 * Set by mapIsVisible and never cleared, so onResume builds a view only once the map has been
	 * shown at least once, including after onDestroyView.
	 */
	private boolean userVisible;
	private LatLngPair center = new LatLngPair(0, 0);
	private float zoom = 2;
	private float bearing;
	private int mapType = 1;
	/**
	 * Draw order is list order: a marker added later is drawn above earlier ones and wins taps.
	 */
	private final List<KindleMarker> markers = new ArrayList<KindleMarker>();
	private final List<Shape> shapes = new ArrayList<Shape>();
	private final List<TileListener> tileLayers = new ArrayList<TileListener>();
	private final List<MapCameraChangeListener> cameraChangeListeners = new ArrayList<MapCameraChangeListener>();
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private MapInfoWindowAdapter infoWindowAdapter;
	/**
	 * The marker whose info window is shown; a second tap on it counts as an info-window click,
	 * and a tap that misses every marker clears it.
	 */
	private KindleMarker infoWindowMarker;
	private MapLocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;
	private boolean scrollEnabled = true;

	public void onCreate(Bundle savedInstanceState) {
	}

	public void setListener(MapControllerListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the view and a hidden spinner in the container; the spinner is added second so it
	 * draws above the map. mapInitialized is set before onMapInitialized, so the listener already
	 * sees isMapInitialized return true.
	 */
	private void initializeMap(ViewGroup container, Activity activity) {
		mapView = new KindleMapView(activity);
		container.addView(mapView);
		loadingSpinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		loadingSpinner.setLayoutParams(params);
		loadingSpinner.setVisibility(View.GONE);
		container.addView(loadingSpinner);
		mapInitialized = true;
		listener.onMapInitialized();
	}

	public void mapIsVisible(ViewGroup view, Activity activity) {
		if (mapView == null) {
			initializeMap(view, activity);
		}
		userVisible = true;
	}

	public void onResume(ViewGroup view, Activity activity) {
		if (mapView == null && userVisible) {
			initializeMap(view, activity);
		}
		// Pairs with onPause: the source is activated on every resume and deactivated on every
		// pause, as long as my-location is on and a source is set.
		activateLocation(true);
	}

	public void onPause() {
		activateLocation(false);
	}

	public void onDestroyView() {
		// Dropping the view makes the next mapIsVisible or onResume build a new one; markers,
		// shapes and the camera are kept.
		mapInitialized = false;
		mapView = null;
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public boolean isMapInitialized() {
		return mapInitialized;
	}

	public boolean isGoogleMaps() {
		return false;
	}

	// camera

	private int width() {
		// Until the view has been laid out (size 0), projections assume a 480 × 800 screen.
		return mapView != null && mapView.getWidth() > 0 ? mapView.getWidth() : 480;
	}

	private int height() {
		return mapView != null && mapView.getHeight() > 0 ? mapView.getHeight() : 800;
	}

	private static double worldX(double lng, float zoom) {
		// Longitude maps linearly across the world: at zoom 0, -180 gives 0, 0 gives 128 and 180
		// gives 256.
		return (lng + 180) / 360 * TILE_SIZE * Math.pow(2, zoom);
	}

	private static double worldY(double lat, float zoom) {
		// Latitude is clamped to ±85.05 because the Mercator term grows without bound toward the
		// poles; at ±90 the log argument would be infinite or zero.
		double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
		// At the equator s = 0 and log 1 = 0, so y is half the world size, 128 at zoom 0; going
		// north gives a smaller y.
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE_SIZE * Math.pow(2, zoom);
	}

	private void cameraChanged() {
		// Listeners are iterated over a copy, so a listener that adds another listener in its
		// callback does not break the loop.
		for (MapCameraChangeListener l : new ArrayList<MapCameraChangeListener>(cameraChangeListeners)) {
			l.onCameraChange(center.latitude, center.longitude, zoom);
		}
		invalidate();
	}

	private void invalidate() {
		if (mapView != null) {
			// postInvalidate may be called off the UI thread, so setters and location callbacks
			// can reach this from any thread.
			mapView.postInvalidate();
		}
	}

	public void moveCamera(double latitude, double longitude) {
		center = new LatLngPair(latitude, longitude);
		cameraChanged();
	}

	public void moveCamera(double latitude, double longitude, float zoom) {
		// The zoom, and the bearing in the four-argument form, are set before the two-argument
		// move so that cameraChanged reports them in a single call.
		this.zoom = zoom;
		moveCamera(latitude, longitude);
	}

	public void moveCamera(double latitude, double longitude, float zoom, float degrees) {
		this.bearing = degrees;
		moveCamera(latitude, longitude, zoom);
	}

	public void moveCamera(float zoom) {
		this.zoom = zoom;
		cameraChanged();
	}

	public void moveCamera(LatLngPair bounds1Pair, LatLngPair bounds2Pair, int padding) {
		// Span of the two corners in world pixels at zoom 0; each zoom step doubles it.
		double dx = Math.abs(worldX(bounds1Pair.longitude, 0) - worldX(bounds2Pair.longitude, 0));
		double dy = Math.abs(worldY(bounds1Pair.latitude, 0) - worldY(bounds2Pair.latitude, 0));
		// Scale that fits the span into the screen minus padding on both sides; the 1e-9 floor
		// stops a division by zero when both corners share a latitude or a longitude.
		double fit = Math.min((width() - 2 * padding) / Math.max(dx, 1e-9), (height() - 2 * padding) / Math.max(dy, 1e-9));
		// Example: a 480-pixel width, no padding and a horizontal span of 1 pixel at zoom 0 give
		// fit 480 and zoom log2(480) ≈ 8.9, if the vertical fit is larger. Two equal points give a
		// huge fit, which is clamped to 21.
		zoom = (float) Math.max(0, Math.min(21, Math.log(fit) / Math.log(2)));
		// The camera is centred on the plain average of the two corners' latitudes and longitudes.
		moveCamera((bounds1Pair.latitude + bounds2Pair.latitude) / 2, (bounds1Pair.longitude + bounds2Pair.longitude) / 2);
	}

	public void animateCamera(LatLngPair bounds1Pair, LatLngPair bounds2Pair, int padding) {
		moveCamera(bounds1Pair, bounds2Pair, padding);
	}

	public void animateCamera(LatLngPair center, CancelableCallback callback) {
		// There is no animation: the camera jumps, and the callback's onFinish runs before this
		// method returns.
		moveCamera(center.latitude, center.longitude);
		callback.onFinish();
	}

	public void animateCamera(LatLngPair centerPair, float zoom) {
		moveCamera(centerPair.latitude, centerPair.longitude, zoom);
	}

	public void animateCamera(LatLngPair centerPair) {
		moveCamera(centerPair.latitude, centerPair.longitude);
	}

	public void animateCamera(LatLngPair centerPair, float zoom, float tilt) {
		moveCamera(centerPair.latitude, centerPair.longitude, zoom);
	}

	public void animateRotate(float degrees) {
		bearing = degrees;
		invalidate();
	}

	public LatLngPair getMapCenter() {
		// Returns a copy, so callers cannot move the camera by changing the returned pair.
		return new LatLngPair(center.latitude, center.longitude);
	}

	public float getMapZoomLevel() {
		return zoom;
	}

	public MapBounds getMapBounds() {
		// The bounds come from unprojecting the top-left and bottom-right screen corners, so they
		// cover exactly the visible rectangle.
		LatLngPair nw = getCameraScreenLocation(new Point(0, 0));
		LatLngPair se = getCameraScreenLocation(new Point(width(), height()));
		return new MapBounds(nw.latitude, se.latitude, se.longitude, nw.longitude);
	}

	public Point getCameraScreenLocationPoint(LatLngPair location) {
		// Offset from the center in world pixels plus half the screen; the center itself lands at
		// (240, 400) on the default 480 × 800 screen.
		double x = worldX(location.longitude, zoom) - worldX(center.longitude, zoom) + width() / 2.0;
		double y = worldY(location.latitude, zoom) - worldY(center.latitude, zoom) + height() / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLngPair getCameraScreenLocation(Point point) {
		double size = TILE_SIZE * Math.pow(2, zoom);
		double wx = worldX(center.longitude, zoom) + point.x - width() / 2.0;
		double wy = worldY(center.latitude, zoom) + point.y - height() / 2.0;
		// Inverse Mercator: wy equal to half the world size gives sinh(0) = 0, so latitude 0.
		return new LatLngPair(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size)))), wx / size * 360 - 180);
	}

	// settings

	public void setMapType(int mapType) {
		// Only types 0, 1, 3 and 4 are accepted; any other value, such as 2, leaves the type
		// unchanged.
		if (mapType == 0 || mapType == 1 || mapType == 3 || mapType == 4) {
			this.mapType = mapType;
			invalidate();
		}
	}

	public int getMapType() {
		return mapType;
	}

	public void setTiltEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		// Panning is the only gesture here, so this has the same effect as
		// setScrollGesturesEnabled.
		scrollEnabled = enabled;
	}

	public void setMyLocationEnabled(boolean locationEnabled) {
		if (locationEnabled != myLocationEnabled) {
			// Deactivate runs with the old flag and activate with the new one. Turning on makes
			// the first call a no-op and the second starts the source; turning off stops the
			// source and makes the second call a no-op.
			activateLocation(false);
			myLocationEnabled = locationEnabled;
			activateLocation(true);
		}
	}

	public void setLocationSource(CustomMapSource source) {
		// The old source is stopped before the swap and the new one started after it, each only
		// while my-location is on.
		activateLocation(false);
		locationSource = source;
		activateLocation(true);
	}

	private void activateLocation(boolean active) {
		if (myLocationEnabled && locationSource != null) {
			if (active) {
				locationSource.activate(new OnLocationChangedListener() {
					public void onLocationChanged(Location location) {
						// Each fix is kept and triggers a redraw of the location dot.
						myLocation = location;
						invalidate();
					}
				});
			} else {
				locationSource.deactivate();
			}
		}
	}

	public Location getMyLocation() {
		return myLocation;
	}

	// markers

	private MapMarker add(KindleMarker marker) {
		markers.add(marker);
		invalidate();
		return marker;
	}

	private static Bitmap resource(int resourceId) {
		// A resource that does not decode as a bitmap gives null, and a marker with a null image
		// is neither drawn nor tappable.
		return BitmapFactory.decodeResource(LibraryApplication.context.getResources(), resourceId);
	}

	public MapMarker addMarker(double latitude, double longitude, String title, Bitmap image) {
		// The default anchor 0.5, 1 puts the image's bottom centre on the position.
		return add(new KindleMarker(latitude, longitude, title, null, 0.5f, 1f, image, true, false));
	}

	public MapMarker addMarker(double latitude, double longitude, String title, float offsetX, float offsetY, Bitmap image) {
		return add(new KindleMarker(latitude, longitude, title, null, offsetX, offsetY, image, true, false));
	}

	public MapMarker addMarker(double latitude, double longitude, String title, Bitmap bitmap, boolean visible, boolean draggable) {
		return add(new KindleMarker(latitude, longitude, title, null, 0.5f, 1f, bitmap, visible, draggable));
	}

	public MapMarker addMarker(double latitude, double longitude, String title, String snippet, float anchorU, float anchorV, int resourceId) {
		return add(new KindleMarker(latitude, longitude, title, snippet, anchorU, anchorV, resource(resourceId), true, false));
	}

	public MapMarker addMarker(double latitude, double longitude, String title, String snippet, float anchorU, float anchorV, boolean visible, Bitmap bitmap) {
		return add(new KindleMarker(latitude, longitude, title, snippet, anchorU, anchorV, bitmap, visible, false));
	}

	public MapMarker addMarker(double latitude, double longitude, String title, int resourceId) {
		return add(new KindleMarker(latitude, longitude, title, null, 0.5f, 1f, resource(resourceId), true, false));
	}

	public MapMarker addMarker(double latitude, double longitude, float anchorU, float anchorV, boolean draggable, int resourceId) {
		return add(new KindleMarker(latitude, longitude, null, null, anchorU, anchorV, resource(resourceId), true, draggable));
	}

	public List<MapMarker> getMarkers() {
		// Returns a copy, so callers can remove markers while iterating over it.
		return new ArrayList<MapMarker>(markers);
	}

	public void saveMarkerInfo(MapMarker marker, int itemId, MarkerInfoMap.MarkerType markerType) {
		markerInfo.addMarker(marker, itemId, markerType);
	}

	public MarkerInfoMap.MarkerType getMarkerType(MapMarker marker) {
		return markerInfo.getMarkerInfo(marker).getMarkerType();
	}

	public MarkerInfoMap.MarkerInfo getMarkerInfo(MapMarker marker) {
		return markerInfo.getMarkerInfo(marker);
	}

	/**
	 * Lives only in the markers list; remove takes it out of that list and out of markerInfo, so
	 * it is no longer drawn and gets no taps.
	 */
	private class KindleMarker implements MapMarker {
		private LatLngPair position;
		private final String title;
		private String snippet;
		private final float anchorU, anchorV;
		private final Bitmap image;
		private boolean visible;

		KindleMarker(double latitude, double longitude, String title, String snippet, float anchorU, float anchorV, Bitmap image, boolean visible, boolean draggable) {
			this.position = new LatLngPair(latitude, longitude);
			this.title = title;
			this.snippet = snippet;
			this.anchorU = anchorU;
			this.anchorV = anchorV;
			this.image = image;
			this.visible = visible;
		}

		public void setPosition(double latitude, double longitude) {
			position = new LatLngPair(latitude, longitude);
			invalidate();
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
			invalidate();
		}

		public boolean isVisible() {
			return visible;
		}

		public void setSnippet(String snippet) {
			this.snippet = snippet;
		}

		public String getSnippet() {
			return snippet;
		}

		public void remove() {
			markers.remove(this);
			markerInfo.removeMarker(this);
			invalidate();
		}

		public void destroy() {
		}

		public void showInfoWindow() {
			// Set even when there is no adapter, so the next tap on this marker still counts as an
			// info-window click.
			infoWindowMarker = this;
			if (infoWindowAdapter != null) {
				MarkerInfoMap.MarkerInfo info = markerInfo.getMarkerInfo(this);
				infoWindowAdapter.handleInfoWindow(this, info);
				infoWindowAdapter.getInfoWindow(this, info);
			}
			invalidate();
		}

		public String getTitle() {
			return title;
		}

		public LatLngPair getPosition() {
			return new LatLngPair(position.latitude, position.longitude);
		}
	}

	// listeners

	public void addMapCameraChangeListener(MapCameraChangeListener listener) {
		cameraChangeListeners.add(listener);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/**
	 * Markers are not dragged on this map.
	 */
	public void setOnMarkerDragListener(MarkerDragListener listener) {
	}

	public void setInfoWindowAdapter(MapInfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * A tap on a marker: its info window is clicked when already shown; otherwise the marker
	 * listener decides, and by default the window is shown.
	 */
	public void clickMarker(MapMarker marker) {
		KindleMarker m = (KindleMarker) marker;
		if (m == infoWindowMarker) {
			listener.infoWindowClicked(m, markerInfo.getMarkerInfo(m));
		} else {
			// A set OnMarkerClickListener takes the place of the controller listener's
			// onMarkerClick; true from either one means the tap is handled and no window opens.
			boolean consumed = markerClickListener != null ? markerClickListener.onMarkerClick(m) : listener.onMarkerClick(m);
			if (!consumed) {
				m.showInfoWindow();
			}
		}
	}

	// shapes

	private abstract class Shape {
		int strokeColor, fillColor;
		float strokeWidth;
		boolean visible = true;

		abstract void draw(Canvas canvas, Paint paint);

		public void remove() {
			shapes.remove(this);
			invalidate();
		}
	}

	private class KindleLine extends Shape implements MapLine {
		final List<LatLngPair> points;

		KindleLine(List<LatLngPair> points) {
			// The points are copied, so later changes to the caller's list do not move the drawn
			// line.
			this.points = new ArrayList<LatLngPair>(points);
		}

		void draw(Canvas canvas, Paint paint) {
			// An empty list gives an empty path, so nothing is drawn.
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				Point p = getCameraScreenLocationPoint(points.get(i));
				if (i == 0) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(strokeColor);
			paint.setStrokeWidth(strokeWidth);
			canvas.drawPath(path, paint);
		}

		/**
		 * Shapes are painted in the order they were added to the shapes list.
		 */
		public void zIndex(int zIndex) {
		}

		public void setColor(int color) {
			strokeColor = color;
			invalidate();
		}

		public void setWidth(float width) {
			strokeWidth = width;
			invalidate();
		}

		public void setVisibility(boolean visible) {
			this.visible = visible;
			invalidate();
		}
	}

	private class KindlePolygon extends KindleLine implements MapPolygon {
		KindlePolygon(List<LatLngPair> points) {
			super(points);
		}

		@Override
		void draw(Canvas canvas, Paint paint) {
			// The first point is read below, so an empty polygon has to return here.
			if (points.isEmpty()) {
				return;
			}
			Path path = new Path();
			Point first = getCameraScreenLocationPoint(points.get(0));
			path.moveTo(first.x, first.y);
			// The loop includes the first point again; close then joins the last point back to the
			// first.
			for (LatLngPair point : points) {
				Point p = getCameraScreenLocationPoint(point);
				path.lineTo(p.x, p.y);
			}
			path.close();
			// The fill is painted first so the outline lies on top of it.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(strokeColor);
			paint.setStrokeWidth(strokeWidth);
			canvas.drawPath(path, paint);
		}

		public void setVisible(boolean visible) {
			setVisibility(visible);
		}
	}

	private class KindleCircle extends Shape implements MapCircle {
		LatLngPair center;
		double radius;

		void draw(Canvas canvas, Paint paint) {
			Point p = getCameraScreenLocationPoint(center);
			// 156543.03392 is the equatorial ground size of one pixel at zoom 0 for 256-pixel
			// tiles; it shrinks with cos(latitude) and halves with each zoom step. At zoom 17 on
			// the equator that is about 1.194 m per pixel, so a 1000 m radius is about 837 pixels.
			double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(center.latitude)) / Math.pow(2, zoom);
			float r = (float) (radius / metresPerPixel);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			canvas.drawCircle(p.x, p.y, r, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(strokeColor);
			paint.setStrokeWidth(strokeWidth);
			canvas.drawCircle(p.x, p.y, r, paint);
		}

		public void setCenter(LatLngPair center) {
			this.center = center;
			invalidate();
		}

		public void setRadius(double radius) {
			this.radius = radius;
			invalidate();
		}
	}

	/**
	 * Every shape goes through here, so its style and visibility are set before it joins the list
	 * and can be drawn.
	 */
	private <T extends Shape> T addShape(T shape, int strokeColor, int fillColor, float strokeWidth, boolean visible) {
		shape.strokeColor = strokeColor;
		shape.fillColor = fillColor;
		shape.strokeWidth = strokeWidth;
		shape.visible = visible;
		shapes.add(shape);
		invalidate();
		return shape;
	}

	public MapLine addLine(List<LatLngPair> pts, int color, float width, int zIndex) {
		// Lines carry fill 0 and start visible.
		return addShape(new KindleLine(pts), color, 0, width, true);
	}

	public MapPolygon addPolygon(List<LatLngPair> points, boolean visible, float strokeWidth, int strokeColor, int fill) {
		return addShape(new KindlePolygon(points), strokeColor, fill, strokeWidth, visible);
	}

	public MapPolygon addPolygon(List<LatLngPair> points, boolean visible, float strokeWidth, int strokeColor, int fill, int zIndex) {
		return addPolygon(points, visible, strokeWidth, strokeColor, fill);
	}

	public MapCircle addCircle(LatLngPair center, double radius, int fillColor, float strokeWidth, int strokeColor) {
		KindleCircle circle = new KindleCircle();
		circle.center = center;
		circle.radius = radius;
		return addShape(circle, strokeColor, fillColor, strokeWidth, true);
	}

	public MapCircle addCircle(LatLngPair center, double radius, float strokeWidth, int strokeColor) {
		// This form gives an outline-only circle.
		return addCircle(center, radius, Color.TRANSPARENT, strokeWidth, strokeColor);
	}

	// tiles and progress

	public MapTileLayer setupTileLayer(final TileListener listener) {
		// onDraw asks each layer for tile file names; the returned handle removes just this
		// listener.
		tileLayers.add(listener);
		invalidate();
		return new MapTileLayer() {
			public void remove() {
				tileLayers.remove(listener);
				invalidate();
			}
		};
	}

	public void showProgressBar() {
		// The spinner exists only after initializeMap, that is, once mapIsVisible or onResume has
		// built the map.
		loadingSpinner.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		loadingSpinner.setVisibility(View.GONE);
	}

	/**
	 * Draws the map's contents and turns taps and drags into clicks and camera moves.
	 */
	private class KindleMapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float lastX, lastY, downX, downY;

		KindleMapView(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(230, 228, 220));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Tiles exist only at whole zooms, so the nearest z is drawn and scaled by 2^(zoom -
			// z), between about 0.71 and 1.41. Zoom 2.3 uses z 2 at scale ≈ 1.23, making each tile
			// about 315 pixels.
			int z = Math.round(zoom);
			double scale = Math.pow(2, zoom - z);
			// left and top are the world pixel at the screen's top-left corner at zoom z: half the
			// screen, shrunk by scale, back from the center.
			double left = worldX(center.longitude, z) - width() / 2.0 / scale;
			double top = worldY(center.latitude, z) - height() / 2.0 / scale;
			for (TileListener layer : tileLayers) {
				// Covers tile columns and rows from the one under the top-left corner to the one
				// under the bottom-right corner.
				for (int x = (int) (left / TILE_SIZE); x <= (left + width() / scale) / TILE_SIZE; x++) {
					for (int y = (int) (top / TILE_SIZE); y <= (top + height() / scale) / TILE_SIZE; y++) {
						String file = layer.loadTileFilename(x, y, z, true);
						// Tiles are decoded from their files on each draw; a null name or a file
						// that cannot be decoded leaves that square empty.
						Bitmap tile = file == null ? null : BitmapFactory.decodeFile(file);
						if (tile != null) {
							// The screen position is the tile's world offset from the top-left
							// corner, multiplied by scale.
							float px = (float) ((x * TILE_SIZE - left) * scale), py = (float) ((y * TILE_SIZE - top) * scale);
							float size = (float) (TILE_SIZE * scale);
							canvas.drawBitmap(tile, null, new android.graphics.RectF(px, py, px + size, py + size), paint);
						}
					}
				}
			}
			// Painting goes in layers: tiles, then shapes, then markers, then the location dot on
			// top.
			for (Shape shape : shapes) {
				if (shape.visible) {
					shape.draw(canvas, paint);
				}
			}
			for (KindleMarker marker : markers) {
				if (marker.visible && marker.image != null) {
					Point p = getCameraScreenLocationPoint(marker.position);
					// Example: a 40 × 60 image with anchor 0.5, 1 at screen point (100, 200) is
					// drawn from (80, 140), with its bottom centre on the point.
					canvas.drawBitmap(marker.image, p.x - marker.anchorU * marker.image.getWidth(), p.y - marker.anchorV * marker.image.getHeight(), paint);
				}
			}
			if (myLocation != null) {
				Point p = getCameraScreenLocationPoint(new LatLngPair(myLocation.getLatitude(), myLocation.getLongitude()));
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb(32, 96, 224));
				// The position is a fixed 8-pixel dot at every zoom.
				canvas.drawCircle(p.x, p.y, 8, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = downX = event.getX();
				lastY = downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (scrollEnabled) {
					// The new center is the map point under the screen centre shifted against the
					// finger: dragging 30 pixels right picks the point 30 pixels left of centre,
					// so the map follows the finger.
					center = getCameraScreenLocation(new Point((int) (width() / 2f - (event.getX() - lastX)), (int) (height() / 2f - (event.getY() - lastY))));
					// lastX and lastY advance on each move, so each step pans by its own delta
					// only.
					lastX = event.getX();
					lastY = event.getY();
					cameraChanged();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A touch that ends within 10 pixels of where it began, on both axes, counts as a
				// tap even if it panned slightly.
				if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
					tap(event.getX(), event.getY());
				}
				break;
			}
			// Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
			// coming to this view.
			return true;
		}

		private void tap(float x, float y) {
			// Markers are searched from last to first, the reverse of drawing order, so the marker
			// on top gets the tap.
			for (int i = markers.size() - 1; i >= 0; i--) {
				KindleMarker marker = markers.get(i);
				if (marker.visible && marker.image != null) {
					Point p = getCameraScreenLocationPoint(marker.position);
					float left = p.x - marker.anchorU * marker.image.getWidth(), top = p.y - marker.anchorV * marker.image.getHeight();
					// This is the same rectangle the bitmap fills in onDraw.
					if (x >= left && x <= left + marker.image.getWidth() && y >= top && y <= top + marker.image.getHeight()) {
						clickMarker(marker);
						return;
					}
				}
			}
			// A tap on empty map clears the selection and reports the tapped latitude and
			// longitude.
			infoWindowMarker = null;
			if (mapClickListener != null) {
				mapClickListener.onMapClick(getCameraScreenLocation(new Point((int) x, (int) y)));
			}
		}
	}
}
