/*
 * Covers the map types not tested elsewhere. Static and parking image maps must resolve to their
 * activity classes and load their images. The augmented-reality map must label only locations that
 * lie in front of the camera and within range, and open one when its label is tapped. Image views
 * are found through imageOf, while sensor and surface events are fed by hand through the test
 * shadows.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.ar.ArMapActivity;
import com.zenvevia.amp.lib.map.ar.CustomCameraView;
import com.zenvevia.amp.lib.map.parking.ExpressParkingMapActivity;
import com.zenvevia.amp.lib.map.parking.GpsParkingMapActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

public class OtherMapsTest extends MapsTestCase {

	private static AbstractMapView imageOf(final Activity activity) throws Exception {
		final AbstractMapView[] view = new AbstractMapView[1];
		// Takes the first AbstractMapView in the window once its image has loaded, so the width
		// checks never run before the image is there.
		waitFor(() -> (view[0] = find(activity.getWindow().getDecorView(), AbstractMapView.class)) != null && view[0].getMapImage() != null);
		return view[0];
	}

	@Test
	public void staticAndParkingMapsShowTheirImages() throws Exception {
		item(100, "Trail Guide", "Map", "", 2, 100, "/1/2/");
		iep(100, "MapType", "Static");
		iep(100, "MapUrl", png("guide.png", 300, 200, 0x00ff00));
		item(101, "Express Lot", "Map", "", 2, 101, "/1/2/");
		iep(101, "MapType", "Static");
		// A Static map with this ParkingMapType resolves to the express parking activity instead
		// of the static one.
		iep(101, "ParkingMapType", "RodeoExpressParkingMap");
		iep(101, "MapUrl", png("lot.png", 120, 80, 0x00ff00));
		item(102, "Parking", "Map", "", 2, 102, "/1/2/");
		iep(102, "MapType", "Gps");
		// A Gps map with OnSiteParkingMap resolves to the GPS parking activity. showcarspot is not
		// set for it.
		iep(102, "ParkingMapType", "OnSiteParkingMap");
		iep(102, "LocationAware", "true");
		iep(102, "MapUrl", png("parking.png", 100, 100, 0x00ff00));
		// The fix sent below, 30.70 and -83.30, is the exact middle of these corners.
		iep(102, "minlat", "30.71");
		iep(102, "minlon", "-83.31");
		iep(102, "maxlat", "30.69");
		iep(102, "maxlon", "-83.29");
		launch(startApp());

		Intent intent = Factory.getNavigationManager().getIntentForItemId(100);
		assertEquals(StaticMapActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(300, imageOf(launch(intent)).getMapImage().getWidth());

		intent = Factory.getNavigationManager().getIntentForItemId(101);
		assertEquals(ExpressParkingMapActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(120, imageOf(launch(intent)).getMapImage().getWidth());

		// the on-site parking map always offers the car spot once a fix is on the lot
		intent = Factory.getNavigationManager().getIntentForItemId(102);
		assertEquals(GpsParkingMapActivity.class.getName(), intent.getComponent().getClassName());
		final Activity parking = launch(intent);
		assertEquals(100, imageOf(parking).getMapImage().getWidth());
		// The test passes only if the car-spot button turns visible after the fix.
		fixUntil(30.70, -83.30, () -> parking.findViewById(R.id.mark_my_spot_button).getVisibility() == View.VISIBLE);
	}

	@Test
	public void arMapLabelsLocationsInViewAndOpensATappedOne() throws Exception {
		item(90, "Look Around", "Map", "", 2, 90, "/1/2/");
		iep(90, "MapType", "AugmentedReality");
		// A maxdistance of 5000 m leaves out Far Peak, which is about 22 km north and 22 km east.
		iep(90, "maxdistance", "5000");
		// Falls is 0.01 degrees north (about 1112 m) and 0.0116 degrees east (about 1109 m), so
		// its bearing is close to 45.
		location(91, "Falls", "Location", 90, 91, "/1/2/90/", 30.71, -83.2884); // about 1.5 km north-east
		location(92, "Tower", "Location", 90, 92, "/1/2/90/", 30.69, -83.30); // behind, south
		location(93, "Far Peak", "Location", 90, 93, "/1/2/90/", 30.90, -83.07); // north-east, 30 km
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The rotation vector sensor is registered before the app starts, so the activity can
		// listen to it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		launch(startApp());
		fix(30.70, -83.30);

		Intent intent = Factory.getNavigationManager().getIntentForItemId(90);
		assertEquals(ArMapActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = launch(intent);
		CustomCameraView camera = find(activity.getWindow().getDecorView(), CustomCameraView.class);
		// Each registered surface callback is told that the surface exists, as a real surface
		// would tell it.
		for (SurfaceHolder.Callback c : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(camera.getHolder());
		}
		// facing north-east (azimuth 45): the phone turned 45 degrees clockwise about its z axis
		float half = (float) Math.toRadians(-45) / 2;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)).setTimestamp(SystemClock.elapsedRealtimeNanos())
				.setValues(new float[] { 0, 0, (float) Math.sin(half) }).build());
		// Only Falls is expected: Tower lies behind the camera and Far Peak beyond maxdistance.
		List<AmpLocation> visible = field(camera, "visibleLocations");
		assertEquals(1, visible.size());
		assertEquals("Falls", visible.get(0).getName());

		// a tap on its label, drawn across the 45 degree view and halfway down, opens it
		android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// This takes the 45 degree view to span bearings 22.5 to 67.5 across the screen width. A
		// bearing of 45 therefore lands at the middle.
		float x = screen.widthPixels * (visible.get(0).getBearing() - 22.5f) / 45f;
		float y = (screen.heightPixels - 20 - 30) / 2f;
		long now = SystemClock.uptimeMillis();
		camera.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The tap starts the location's item, whose Name extra identifies it.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals("Falls", opened.getStringExtra("Name"));
	}
}
