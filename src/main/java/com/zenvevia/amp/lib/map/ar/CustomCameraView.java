/*
 * Shows the live camera preview and draws the names of nearby places as labels placed by compass
 * bearing, opening a place's screen when its label is tapped. The surface callbacks own the
 * camera: surfaceCreated opens it and reads its view angles, surfaceChanged sizes, rotates and
 * starts the preview, and surfaceDestroyed stops and releases it. Callers feed sensor readings to
 * addIfVisible, which turns the azimuth into left and right bearing bounds, keeps the places in
 * range and inside those bounds, sorts them farthest first and requests a redraw. onDraw and
 * onTouchEvent both map each kept place to the same label box through getX and getY.
 */
package com.zenvevia.amp.lib.map.ar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.postcard.CameraManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera preview surface that draws the names of the visible locations on top of the preview.
 */
public class CustomCameraView extends SurfaceView {
	private final String TAG = "CustomCameraView";

	Activity mCtx;

	boolean isPreviewRunning = false;
	private int screenWidth, screenHeight, statusHeight, tabHeight;
	/**
	 * Thickness of each label box in pixels; the box is centered on the label's point, so it
	 * reaches half this value to either side.
	 */
	private int INFO_HEIGHT = 60;
	/**
	 * Padding added on each side of a name's measured text width to get the label length.
	 */
	private int INFO_X_MARGIN = 20;
	/**
	 * Upper limit on distanceTo results, which are in meters; priority items ignore it.
	 */
	private float mMaxDistance;

	/**
	 * Margin taken off each end of the stacking axis in getY; the landscape branch uses
	 * X_SCREEN_BUFFER against screenWidth, the portrait branch Y_SCREEN_BUFFER against the usable
	 * height.
	 */
	private static int X_SCREEN_BUFFER = 15;
	private static int Y_SCREEN_BUFFER = 15;

	/**
	 * Edges of the visible bearing range in degrees, each kept within 0 to 360; leftBound is
	 * greater than rightBound when the range crosses north.
	 */
	float leftBound, rightBound;
	float horizontalAngle, verticalAngle;
	/**
	 * Replaced with a fresh list on every addIfVisible or clearLocations call; null until the
	 * first such call, which onTouchEvent and onDraw check for.
	 */
	private volatile List<AmpLocation> visibleLocations;
	// device orientations 1 and 2 are the landscape modes, 3 is drawn upright
	private int deviceOrientation;

	Camera camera;

	// ctor
	public CustomCameraView(Activity ctx, int width, int height, int statusBar, int tabBar, float maxDistance) {
		super(ctx);

		// all parameters specific to default portrait mode
		mCtx = ctx;
		screenWidth = width;
		screenHeight = height;
		statusHeight = 20;
		tabHeight = tabBar;
		mMaxDistance = maxDistance;

		SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {
			// Called when you first create the surface
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// SurfaceView does not call onDraw by default, so this turns drawing on for the
				// labels.
				setWillNotDraw(false);
				camera = Camera.open();
				// Must run after Camera.open, since the view angles are read from the open
				// camera's parameters.
				setViewingAngles();
				try {
					camera.setPreviewDisplay(previewHolder);
				} catch (IOException t) {
				}
			}

			// Called when changed
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// If any call here throws a RuntimeException, it is caught, the preview is not
				// started and isPreviewRunning stays false.
				try {
					// get parameters
					Camera.Parameters parameters = camera.getParameters();
					// set picture format
					parameters.setPictureFormat(PixelFormat.JPEG);

					Camera.Size optimalSize = getOptimalSize(parameters);
					// Applies the display rotation before the preview size is set, and both are
					// committed together by setParameters.
					parameters = setOrientation(parameters);

					parameters.setPreviewSize(optimalSize.width, optimalSize.height);
					// set parameters
					camera.setParameters(parameters);
					camera.startPreview();
					isPreviewRunning = true;
				} catch (RuntimeException e) {
				}
			}

			// Called when surface destroyed
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The camera is released here, so a later surfaceCreated must open a new one
				// before it is used again.
				camera.stopPreview();
				isPreviewRunning = false;
				camera.release();
			}
		};

		// The push-buffers type is what older Android releases require for a camera preview
		// surface; the callback then drives the camera lifecycle.
		previewHolder = getHolder();
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		previewHolder.addCallback(surfaceHolderListener);
	}

	private Camera.Size getOptimalSize(Camera.Parameters parameters) {
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		int availableWidth, availableHeight;

		// Passes the screen's longer side as the height and the shorter as the width however the
		// screen is held; 480 by 800 and 800 by 480 both give width 480 and height 800.
		if (screenWidth > screenHeight) {
			availableHeight = screenWidth;
			availableWidth = screenHeight;
		} else {
			availableHeight = screenHeight;
			availableWidth = screenWidth;
		}

		Camera.Size optimalSize = CameraManager.getOptimalPreviewSize(previewSizes, availableHeight, availableWidth);
		return optimalSize;
	}

	private Camera.Parameters setOrientation(Camera.Parameters parameters) {
		// set orientation
		Display display = ((WindowManager) mCtx.getSystemService(mCtx.WINDOW_SERVICE)).getDefaultDisplay();
		// Only ROTATION_0 and ROTATION_270 change the preview: at 0 the display is turned 90
		// degrees and at 270 by 180, while 90 and 180 are only logged and keep rotation 0.
		int rotation = 0;
		if (display.getRotation() == Surface.ROTATION_0) {
			camera.setDisplayOrientation(90);
			rotation = 90;
			Log.d(TAG, "display orientation: rotation 0");
		}

		if (display.getRotation() == Surface.ROTATION_90) {
			Log.d(TAG, "display orientation: rotation 90");
		}

		if (display.getRotation() == Surface.ROTATION_180) {
			Log.d(TAG, "display orientation: rotation 180");
		}

		if (display.getRotation() == Surface.ROTATION_270) {
			camera.setDisplayOrientation(180);
			rotation = 180;
			Log.d(TAG, "display orientation: rotation 270");
		}
		// The same rotation is stored both under the raw "rotation" key and through setRotation.
		parameters.set("rotation", rotation);
		parameters.setRotation(rotation);

		return parameters;
	}

	/**
	 * Set in the constructor and handed to the camera in surfaceCreated.
	 */
	SurfaceHolder previewHolder;

	// read the camera's viewing angles, falling back to 45 degrees
	private void setViewingAngles() {
		// A NullPointerException while reading either angle falls back to 45 degrees for that
		// angle alone.
		try {
			horizontalAngle = camera.getParameters().getHorizontalViewAngle();
		} catch (NullPointerException e) {
			horizontalAngle = 45;
		}

		try {
			verticalAngle = camera.getParameters().getVerticalViewAngle();
		} catch (NullPointerException e) {
			verticalAngle = 45;
		}
	}

	// calculate the left and right bounds based on the orientation and viewing angle of the phone
	public void calculateViewingSpan(float bearing) {
		float viewingAngle;
		// Orientations 1 and 2 take the vertical view angle as the span, every other value the
		// horizontal one.
		if ((deviceOrientation == 2) || (deviceOrientation == 1)) {
			viewingAngle = verticalAngle;
		} else {
			viewingAngle = horizontalAngle;
		}

		synchronized (this) {
			// Worked example: bearing 10 with a 60 degree span gives leftBound -20, wrapped to
			// 340, and rightBound 40, so the range crosses north.
			leftBound = bearing - (viewingAngle / 2);
			if (leftBound < 0.0f)
				leftBound += 360.0f;

			rightBound = bearing + (viewingAngle / 2);
			if (rightBound > 360.0f)
				rightBound -= 360.0f;
		}
	}

	// get the x coordinate of the view for a given bearing
	private int getX(float bearing) {
		float newrightBound;
		// When the range crosses north, the right edge and any bearing below the left edge are
		// shifted up by 360 so the span is continuous. Example: left 340, right 40 becomes 340 to
		// 400; bearing 10 becomes 370, normalized 30 of a 60 degree range, so on a 480 wide screen
		// x is 240.
		if (rightBound < leftBound)
			newrightBound = rightBound + 360.0f;
		else
			newrightBound = rightBound;

		if (bearing < leftBound) {
			bearing += 360.0f;
		}

		float totalRange = newrightBound - leftBound;
		float normalizedBearing = bearing - leftBound;

		int x;
		// In landscape the bearing runs along screenHeight, since the labels are laid out along
		// the long side.
		if ((deviceOrientation == 2) || (deviceOrientation == 1)) {
			x = Math.round(screenHeight * (normalizedBearing / totalRange));
		} else {
			x = Math.round(screenWidth * (normalizedBearing / totalRange));
		}

		return x;
	}

	private int getY(int position, int ampLocationCount) {
		// Spreads the labels evenly along the stacking axis with integer division, leaving one gap
		// before the first and after the last. Portrait example: height 800 with statusHeight 20,
		// tabHeight 50 and buffers 30 gives 700; three labels are 700/4 = 175 apart, at 175, 350
		// and 525.
		int offset = screenWidth - (2 * X_SCREEN_BUFFER);
		int height = screenHeight - statusHeight - tabHeight - (2 * Y_SCREEN_BUFFER);

		int y;
		if ((deviceOrientation == 2) || (deviceOrientation == 1)) {
			y = (offset / (ampLocationCount + 1)) * (position + 1);
			// reverse y value for handling landscape mode
			if (deviceOrientation == 2) {
				y = screenWidth - y;
			}

		} else {
			y = (height / (ampLocationCount + 1)) * (position + 1);
		}

		return y;
	}

	// check if a bearing is visible, given the left and right bounds
	public boolean inBounds(float bearing) {
		boolean inBounds;
		float newleftBound, newrightBound;
		newleftBound = leftBound;
		newrightBound = rightBound;

		// A range that does not cross north is tested directly. Otherwise the bearing is compared
		// against whichever half it falls in: with left 340 and right 40, bearing 350 is tested
		// against 340 to 400 and is inside, bearing 20 against -20 to 40 and is inside, bearing
		// 100 against -20 to 40 and is outside.
		if (newleftBound <= newrightBound) {
			inBounds = ((bearing >= newleftBound) && (bearing <= newrightBound));
		} else {
			if (bearing >= newleftBound) {
				newrightBound = newrightBound + 360.0f;
				inBounds = ((bearing >= newleftBound) && (bearing <= newrightBound));
			} else {
				newleftBound = newleftBound - 360.0f;
				inBounds = ((bearing >= newleftBound) && (bearing <= newrightBound));
			}
		}
		return inBounds;
	}

	/**
	 * Returns a description of every location that is currently visible.
	 * 
	 * @param ampLocations
	 *            The list of AmpLocations to check
	 * @param location
	 *            The current location of the viewer
	 * @param orientation
	 *            The phone's orientation
	 * @param azimuth
	 *            The direction the device is facing
	 * */
	public String printDebugData(List<AmpLocation> ampLocations, Location location, int orientation, float azimuth) {
		// Runs the same distance, priority and bounds tests as addIfVisible but only builds text,
		// without setting bearings or changing the visible list; it relies on bounds from an
		// earlier calculateViewingSpan call.
		String debugData = "";
		for (AmpLocation ampLocation : ampLocations) {
			// Calculate and set the distance to this location
			Location ampLocationAsLocation = new Location("none");
			ampLocationAsLocation.setLatitude(ampLocation.getLatitude());
			ampLocationAsLocation.setLongitude(ampLocation.getLongitude());
			// Get the bearing between the two points
			float bearing = location.bearingTo(ampLocationAsLocation);
			// Get the distance between the two points
			float distance = location.distanceTo(ampLocationAsLocation);
			// bearingTo returns -180 to 180 degrees, so negative values are moved into 0 to 360 to
			// match the bounds.
			if (bearing < 0.0f) {
				bearing += 360.0f;
			}
			// priority items are included regardless of distance
			boolean isPriorityItem = false;
			List<String> tags = ampLocation.getKeywords();
			for (String e : tags) {
				// The keyword is matched case-insensitively, and any one matching tag marks the
				// item.
				if (e.equalsIgnoreCase("ArPriorityItem")) {
					isPriorityItem = true;
				}
			}

			if ((distance <= mMaxDistance) || isPriorityItem) {
				if (inBounds(bearing)) {
					synchronized (this) {
						debugData += ampLocation.getName() + " at " + ampLocation.getLatitude() + ", "
								+ ampLocation.getLongitude() + " with bearing " + bearing + " at distance " + distance
								+ " is visible \n";
					}
				}
			}
		}

		return debugData;
	}

	public void addIfVisible(List<AmpLocation> ampLocations, Location location, int orientation, float azimuth) {
		// The list is replaced before the input checks, so null inputs or an azimuth of exactly 0
		// leave an empty list with no redraw requested.
		this.visibleLocations = new ArrayList<AmpLocation>();
		this.deviceOrientation = orientation;

		if ((ampLocations != null) && (location != null) && (azimuth != 0.0f)) {
			// convert the azimuth to between 0 && 360
			float convertedAzimuth = azimuth < 0.0f ? azimuth + 360.0f : azimuth;

			// calculate left and right bounds based on azimuth
			calculateViewingSpan(convertedAzimuth);

			// Iterate over all the amp addLocation descriptors
			for (AmpLocation ampLocation : ampLocations) {
				// Calculate and set the distance to this location
				Location ampLocationAsLocation = new Location("none");
				ampLocationAsLocation.setLatitude(ampLocation.getLatitude());
				ampLocationAsLocation.setLongitude(ampLocation.getLongitude());
				// Get the bearing between the two points
				float bearing = location.bearingTo(ampLocationAsLocation);
				// Get the distance between the two points
				float distance = location.distanceTo(ampLocationAsLocation);
				if (bearing < 0.0f) {
					bearing += 360.0f;
				}
				// priority items are included regardless of distance
				boolean isPriorityItem = false;
				List<String> tags = ampLocation.getKeywords();
				for (String e : tags) {
					if (e.equalsIgnoreCase("ArPriorityItem")) {
						isPriorityItem = true;
					}
				}

				if ((distance <= mMaxDistance) || isPriorityItem) {
					if (inBounds(bearing)) {
						// Bearing and distance are stored on the place itself, where getX and the
						// sort read them back later.
						ampLocation.setBearing(bearing);
						ampLocation.setDistance(distance);
						synchronized (this) {
							this.visibleLocations.add(ampLocation);
						}
					}
				}
			}

			// farthest locations first
			Collections.sort(this.visibleLocations, new Comparator<AmpLocation>() {

				// Sorting descending by distance gives the farthest place position 0 in getY, and
				// onDraw paints nearer labels later, on top of farther ones.
				public int compare(AmpLocation loc1, AmpLocation loc2) {
					if (loc1.getDistance() > loc2.getDistance()) {
						return -1;
					} else if (loc1.getDistance() < loc2.getDistance()) {
						return 1;
					} else {
						return 0;
					}
				}

			});

			// Only requests a redraw; onDraw runs later on the UI thread.
			this.invalidate();
		}
	}

	public void clearLocations() {
		// An empty list rather than null, so onTouchEvent still runs its tap test but finds
		// nothing, and onDraw draws no labels.
		this.visibleLocations = new ArrayList<AmpLocation>();
		this.invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (visibleLocations == null) {
			return super.onTouchEvent(event);
		} else {

			int action = event.getAction();

			int eventX = (int) event.getX();
			int eventY = (int) event.getY();

			Log.d("CustomCameraView", "touched:" + eventX + "," + eventY);

			// respond to tap
			if (action == MotionEvent.ACTION_DOWN) {
				// Rebuilds each label box as onDraw does, using the same paint for the text width,
				// and opens the first place whose box contains the touch; with overlapping labels
				// that is the farther one, as the list is sorted farthest first.
				int position = 0;
				int ampLocationCount = visibleLocations.size();
				for (AmpLocation ampLocation : visibleLocations) {
					int bitmapX = getX(ampLocation.getBearing());
					int bitmapY = getY(position, ampLocationCount);
					Rect bitmapRect;
					// In landscape the box is turned: its INFO_HEIGHT thickness runs along x
					// around the stacking position and its length runs along y around the bearing
					// position, which orientation 1 mirrors from screenHeight.
					if (deviceOrientation == 2) {
						String nameString = ampLocation.getName();
						float newTextWidth = getPaint().measureText(nameString) + (2 * INFO_X_MARGIN);
						int startX = bitmapY - (INFO_HEIGHT / 2);
						int startY = (int) (bitmapX - (newTextWidth / 2.0f));
						int endX = startX + INFO_HEIGHT;
						int endY = (int) (startY + newTextWidth);
						bitmapRect = new Rect(startX, startY, endX, endY);
					} else if (deviceOrientation == 1) {
						String nameString = ampLocation.getName();
						float newTextWidth = getPaint().measureText(nameString) + (2 * INFO_X_MARGIN);
						int newBitmapX = screenHeight - bitmapX;
						int startX = bitmapY - (INFO_HEIGHT / 2);
						int startY = (int) (newBitmapX - (newTextWidth / 2.0f));
						int endX = startX + INFO_HEIGHT;
						int endY = (int) (startY + newTextWidth);
						bitmapRect = new Rect(startX, startY, endX, endY);
					} else {
						String nameString = ampLocation.getName();
						float newTextWidth = getPaint().measureText(nameString) + (2 * INFO_X_MARGIN);
						int startX = (int) (bitmapX - (newTextWidth / 2.0f));
						int startY = bitmapY - (INFO_HEIGHT / 2);
						int endX = (int) (startX + newTextWidth);
						int endY = startY + INFO_HEIGHT;
						bitmapRect = new Rect(startX, startY, endX, endY);
					}

					if ((eventX >= bitmapRect.left) && (eventX <= bitmapRect.right) && (eventY >= bitmapRect.top)
							&& (eventY <= bitmapRect.bottom)) {
						Log.d("CustomCameraView", "touched " + ampLocation.getName());
						// The intent comes from the navigation manager for the place's item id,
						// and the loop stops after the first hit.
						Intent i = Factory.getNavigationManager().getIntentForItemId(ampLocation.getItemId());
						mCtx.startActivity(i);
						break;
					}
					position++;
				}
			}

			// The event is passed to the base class whether or not a label was hit.
			return super.onTouchEvent(event);
		}
	}

	public Paint getPaint() {
		// A new Paint is built on every call; onTouchEvent uses it only to measure names, so hit
		// boxes match the drawn label widths.
		Paint locationPaint = new Paint();
		locationPaint.setColor(Color.WHITE);
		locationPaint.setTextSize(18);
		locationPaint.setTextAlign(Paint.Align.CENTER);

		return locationPaint;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();

		if ((visibleLocations != null) && (visibleLocations.size() > 0)) {
			Paint locationPaint = getPaint();
			// rectangle to draw at position based on location name length
			Paint locationRect = new Paint();
			locationRect.setAlpha(100);
			locationRect.setColor(Color.BLACK);
			locationRect.setStyle(Paint.Style.FILL);
			int position = 0;
			int ampLocationCount = visibleLocations.size();
			for (AmpLocation ampLocation : visibleLocations) {
				int bitmapX = getX(ampLocation.getBearing());
				int bitmapY = getY(position, ampLocationCount);
				String nameString = ampLocation.getName();
				float newTextWidth = locationPaint.measureText(nameString) + (2 * INFO_X_MARGIN);
				// Only orientation 3 draws upright labels; orientations 1 and 2 take the rotated
				// branch below, and other values draw nothing.
				if (deviceOrientation == 3) {
					int startX = (int) (bitmapX - (newTextWidth / 2.0f));
					int startY = bitmapY - (INFO_HEIGHT / 2);
					int endX = (int) (startX + newTextWidth);
					int endY = startY + INFO_HEIGHT;
					RectF bitmapRect = new RectF(startX, startY, endX, endY);

					// background for the location's name
					canvas.drawRoundRect(bitmapRect, (float) 4.0, (float) 4.0, locationRect);
					// The baseline is moved down by half the text size so the centered text sits
					// near the middle of the box.
					canvas.drawText(nameString, bitmapX, bitmapY + (locationPaint.getTextSize() / 2.0f), locationPaint);
				} else if ((deviceOrientation == 2) || (deviceOrientation == 1)) {
					// landscape: the name is drawn rotated along a vertical path

					int startX = bitmapY - (INFO_HEIGHT / 2);
					Path path = new Path();
					int startY, endX;
					float endY;

					if (deviceOrientation == 2) {
						// The text follows a 500 pixel vertical path centered on the label and
						// offset across it by half the text size; orientation 2 runs the path
						// downward, orientation 1 upward from the mirrored position, so the text
						// reads in opposite directions.
						path.moveTo(bitmapY - (locationPaint.getTextSize() / 2.0f), bitmapX - 250);
						path.lineTo(bitmapY - (locationPaint.getTextSize() / 2.0f), bitmapX + 250);
						startY = (int) (bitmapX - (newTextWidth / 2.0f));
					} else {
						int newBitmapX = screenHeight - bitmapX;
						path.moveTo(bitmapY + (locationPaint.getTextSize() / 2.0f), newBitmapX + 250);
						path.lineTo(bitmapY + (locationPaint.getTextSize() / 2.0f), newBitmapX - 250);
						startY = (int) (newBitmapX - (newTextWidth / 2.0f));
					}
					endX = startX + INFO_HEIGHT;
					// endY stays a float so the label length keeps the fractional part of the
					// measured width.
					endY = startY + newTextWidth;

					RectF bitmapRect = new RectF(startX, startY, endX, endY);

					// background for the location's name
					canvas.drawRoundRect(bitmapRect, (float) 4.0, (float) 4.0, locationRect);
					canvas.drawTextOnPath(ampLocation.getName(), path, 0, 0, locationPaint);
				}
				position++;
			}
		}
		canvas.restore();
	}
}
