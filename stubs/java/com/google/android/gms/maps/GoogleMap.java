// Stand-in for Google Play services maps: the map. It renders nothing; it keeps what the code puts on it
// (markers, lines, polygons, circles, tile overlays, camera, map type, info window, my-location fix) so
// the code runs and the results can be read, and it offers the user's taps as methods (click*, drag*).
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private final MapView view;
	private final UiSettings uiSettings;
	private int mapType;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
	private OnCameraChangeListener cameraListener;
	private OnMapClickListener mapClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindowView;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;

	GoogleMap(MapView view, GoogleMapOptions options) {
		this.view = view;
		mapType = options.mapType;
		uiSettings = new UiSettings(options);
	}

	public void setMapType(int mapType) { this.mapType = mapType; }
	public int getMapType() { return mapType; }
	public UiSettings getUiSettings() { return uiSettings; }

	public Projection getProjection() {
		return new Projection(camera, view.mapWidth(), view.mapHeight());
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, view.mapWidth(), view.mapHeight());
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
		}
	}

	/**
	 * This jumps at once, while the real map animates over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		// onFinish runs before this returns and onCancel never runs; the real map calls back only
		// when the animation ends or is interrupted.
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, this);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options, polylines);
		polylines.add(p);
		return p;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon p = new Polygon(options, polygons);
		polygons.add(p);
		return p;
	}

	public Circle addCircle(CircleOptions options) {
		Circle c = new Circle(options, circles);
		circles.add(c);
		return c;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay t = new TileOverlay(options, tileOverlays);
		tileOverlays.add(t);
		return t;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
		circles.clear();
		tileOverlays.clear();
	}

	public List<Marker> getMarkers() { return markers; }
	public List<Polyline> getPolylines() { return polylines; }
	public List<Polygon> getPolygons() { return polygons; }
	public List<Circle> getCircles() { return circles; }
	public List<TileOverlay> getTileOverlays() { return tileOverlays; }

	public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
	public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
	public void setOnMarkerDragListener(OnMarkerDragListener l) { markerDragListener = l; }
	public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }

	public void setLocationSource(LocationSource source) {
		if (myLocationEnabled && locationSource != null) {
			locationSource.deactivate();
		}
		locationSource = source;
		if (myLocationEnabled) {
			activateSource();
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (enabled) {
			// With no source set, no fix ever arrives here, while the real map falls back to its
			// own location provider.
			activateSource();
		} else if (locationSource != null) {
			locationSource.deactivate();
		}
	}

	private void activateSource() {
		if (locationSource != null) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				public void onLocationChanged(Location location) {
					myLocation = location;
				}
			});
		}
	}

	/** The map view stops the my-location source while paused and starts it again on resume. */
	void setMyLocationActive(boolean active) {
		if (myLocationEnabled && locationSource != null) {
			if (active) {
				activateSource();
			} else {
				locationSource.deactivate();
			}
		}
	}

	public boolean isMyLocationEnabled() { return myLocationEnabled; }
	public Location getMyLocation() { return myLocation; }

	/** Called by Marker.showInfoWindow: asks the adapter for the window, as the map does. */
	public void infoWindowShown(Marker marker) {
		infoWindowMarker = marker;
		infoWindowView = null;
		// With no adapter the view stays null, while the real map draws its default window from
		// the title and snippet.
		if (infoWindowAdapter != null) {
			infoWindowView = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindowView == null) {
				infoWindowView = infoWindowAdapter.getInfoContents(marker);
			}
		}
	}

	public Marker getInfoWindowMarker() { return infoWindowMarker; }
	public View getInfoWindowView() { return infoWindowView; }

	/** A tap on a marker: the listener first; unless it consumes it, centre on the marker and show its window. */
	public void clickMarker(Marker marker) {
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			marker.showInfoWindow();
		}
	}

	/** A tap on the info window shown for a marker. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** A tap on the map away from markers: closes the info window. */
	public void clickMap(LatLng point) {
		// The marker's own isInfoWindowShown flag stays true here, while on the real map a tap on
		// the map hides the window.
		infoWindowMarker = null;
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	/** A drag of a draggable marker to a new place. */
	public void dragMarker(Marker marker, LatLng to) {
		if (markerDragListener != null) {
			markerDragListener.onMarkerDragStart(marker);
		}
		// The real map calls onMarkerDrag many times while the finger moves; here it runs once,
		// after the jump.
		marker.setPosition(to);
		if (markerDragListener != null) {
			markerDragListener.onMarkerDrag(marker);
			markerDragListener.onMarkerDragEnd(marker);
		}
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}
}
