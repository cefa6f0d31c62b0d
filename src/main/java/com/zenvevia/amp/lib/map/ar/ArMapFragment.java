/*
 * Builds a full-screen CustomCameraView with a distance limit and loads the map's locations once.
 * While resumed, it listens to both location updates and the rotation-vector sensor. Each sensor
 * reading or new fix calls updateView with the latest value of the other, which is kept in a
 * field, so the camera view works out again which locations are visible. When the location source
 * becomes unavailable, the labels are cleared.
 */
package com.zenvevia.amp.lib.map.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.inject.Inject;

import java.util.List;

/**
 * The augmented-reality map: the camera preview with the map's locations that lie in the viewing
 * direction labelled over it, from the current fix and the compass azimuth. Locations farther
 * than maxdistance metres (default near_me_radius) are left out unless marked ArPriorityItem.
 */
public class ArMapFragment extends AmpFragment implements SensorEventListener, AmpLocationListener {
	/**
	 * Injected; it must be set before onResume runs.
	 */
	@Inject private AmpLocationManager locationManager;
	private CustomCameraView cameraView;
	private List<AmpLocation> locations;
	private Location fix;
	private float azimuth;
	private final float[] rotation = new float[9];
	private final float[] orientation = new float[3];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The resource value is the default; a missing or blank maxdistance argument keeps it, and
		// text that is not a number makes parseFloat throw NumberFormatException.
		float maxDistance = getResources().getInteger(R.integer.near_me_radius);
		String maxDistanceSetting = getArguments().getString("maxdistance");
		if (maxDistanceSetting != null && maxDistanceSetting.trim().length() > 0) {
			maxDistance = Float.parseFloat(maxDistanceSetting.trim());
		}
		// The camera view is sized to the whole display in pixels.
		cameraView = new CustomCameraView(getActivity(), metrics.widthPixels, metrics.heightPixels, 0, 0, maxDistance);
		locations = LocationInfoManager.getLocationsForMap(getArguments().getInt("Id"));
		return onCreateView(inflater, container, savedInstanceState, cameraView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fix starts as the last known location so sensor readings that come before the first
		// new fix still have a position; it may be null.
		fix = locationManager.getLastLocation();
		locationManager.requestLocationUpdates(this);
		SensorManager sensors = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// On a device without a rotation-vector sensor the azimuth never changes, so the view
		// updates only on new fixes, with azimuth 0.
		if (sensor != null) {
			sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both listeners are removed so nothing updates the view while the fragment is paused.
		locationManager.removeUpdates(this);
		((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}

	/**
	 * Labels the locations in view from this fix and azimuth (degrees from north).
	 */
	public void updateView(Location fix, float azimuth) {
		this.fix = fix;
		this.azimuth = azimuth;
		cameraView.addIfVisible(locations, fix, getDeviceOrientation(), azimuth);
	}

	/**
	 * 1 and 2 for the two landscape rotations, 3 upright.
	 */
	private int getDeviceOrientation() {
		int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// ROTATION_0 and ROTATION_180 both give 3.
		return rotation == Surface.ROTATION_90 ? 1 : rotation == Surface.ROTATION_270 ? 2 : 3;
	}

	public CustomCameraView getCameraView() {
		return cameraView;
	}

	public void onSensorChanged(SensorEvent event) {
		// The rotation vector becomes a 3x3 matrix and then angles; orientation[0] is the azimuth
		// in radians from -π to π, which gives -180 to 180 degrees.
		SensorManager.getRotationMatrixFromVector(rotation, event.values);
		SensorManager.getOrientation(rotation, orientation);
		updateView(fix, (float) Math.toDegrees(orientation[0]));
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onLocationChanged(Location location) {
		// A new fix reuses the last azimuth from the sensor.
		updateView(location, azimuth);
	}

	public void onLocationSourceUnavailable() {
		cameraView.clearLocations();
	}
}
