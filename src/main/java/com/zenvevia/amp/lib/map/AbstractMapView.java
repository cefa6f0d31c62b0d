/*
 * Displays a bitmap scaled by 2^zoom behind a pan offset, origin, which is the image pixel shown
 * at the view's top-left corner. Touch events go to a ScaleGestureDetector, which changes the zoom
 * around the pinch focus, while one-finger moves shift origin by the finger's movement divided by
 * the scale. setBitmap sets or restores origin and zoom, onDraw turns them into a matrix, and
 * pxlToCvs applies the same mapping to marker positions so markers stay aligned with the image.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A view that shows a map image and lets the user pan it with one finger and zoom it with two.
 * The image is drawn at scale 2^zoom with the image pixel origin at the top-left of the view;
 * pxlToCvs turns image pixels into view (canvas) pixels for the markers drawn over it.
 */
public class AbstractMapView extends View {
	/**
	 * Zoom is a base-2 exponent, so pinches are clamped to scales from 1/16 to 16; setBitmap and
	 * setCurrentZoom do not clamp.
	 */
	private static final double MIN_ZOOM = -4;
	private static final double MAX_ZOOM = 4;

	private Bitmap mapImage;
	private double currentZoom;
	private MyPoint origin = new MyPoint();
	private float lastX, lastY;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final ScaleGestureDetector scaleDetector;

	public AbstractMapView(Activity activity) {
		super(activity);
		scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale factor becomes a change in exponent, so a factor of 2 adds 1 to the
				// zoom and a factor of 0.5 subtracts 1.
				zoomAround(currentZoom + Math.log(detector.getScaleFactor()) / Math.log(2), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public Bitmap getMapImage() {
		return mapImage;
	}

	/**
	 * Shows the image. A saved position (image pixel at the view's top-left) and zoom are restored
	 * when given; otherwise, when fitToView is set, the image is zoomed to fit the view once it has
	 * a size.
	 */
	public void setBitmap(Bitmap bitmap, MyPoint savedPx, double savedZoom, boolean fitToView) {
		this.mapImage = bitmap;
		if (savedPx != null) {
			origin = new MyPoint(savedPx.x, savedPx.y);
			currentZoom = savedZoom;
		} else if (fitToView && bitmap != null && getWidth() > 0 && getHeight() > 0) {
			// Fit picks the smaller ratio so the whole image shows: in a 1000x800 view, a
			// 2000x1000 bitmap gives min(0.5, 0.8) = 0.5, so zoom -1. When the view has no size
			// yet, zoom and origin keep their earlier values.
			double scale = Math.min((double) getWidth() / bitmap.getWidth(), (double) getHeight() / bitmap.getHeight());
			currentZoom = Math.log(scale) / Math.log(2);
			origin = new MyPoint();
		}
		postInvalidate();
	}

	public void releaseMap() {
		if (mapImage != null) {
			mapImage.recycle();
			mapImage = null;
		}
	}

	/**
	 * The size of the map image in image pixels; (0,0) without an image.
	 */
	public MyPoint getMapBoundsPx() {
		return mapImage == null ? new MyPoint() : new MyPoint(mapImage.getWidth(), mapImage.getHeight());
	}

	public double getCurrentZoom() {
		return currentZoom;
	}

	public void setCurrentZoom(double zoom) {
		this.currentZoom = zoom;
	}

	public MyPoint pxlToCvs(MyPoint pxl) {
		double scale = Math.pow(2, currentZoom);
		// Example: with zoom 1 and origin (100,50), image pixel (150,60) maps to canvas (100,20).
		return new MyPoint((pxl.x - origin.x) * scale, (pxl.y - origin.y) * scale);
	}

	private void zoomAround(double zoom, float focusX, float focusY) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		double oldScale = Math.pow(2, currentZoom);
		double newScale = Math.pow(2, zoom);
		// The image pixel under the focus is origin + focus/scale, and this shift keeps that pixel
		// fixed. Example: a focus at x=200 with zoom going from 0 to 1 adds 200 - 100 = 100 to
		// origin.x.
		origin.x += focusX / oldScale - focusX / newScale;
		origin.y += focusY / oldScale - focusY / newScale;
		currentZoom = zoom;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mapImage != null && !mapImage.isRecycled()) {
			float scale = (float) Math.pow(2, currentZoom);
			Matrix m = new Matrix();
			// Translate first, then scale, so a pixel lands at (pxl - origin) * scale, the same
			// formula as pxlToCvs.
			m.setTranslate((float) -origin.x, (float) -origin.y);
			m.postScale(scale, scale);
			canvas.drawBitmap(mapImage, m, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			// When one of two fingers lifts, the last position moves to the finger that stays, so
			// the next one-finger move does not jump the map.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(keep);
			lastY = event.getY(keep);
		}
		if (event.getPointerCount() == 1) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Dividing by the scale turns a screen drag into image pixels: at zoom 1, a
				// 40-pixel drag moves origin by 20.
				double scale = Math.pow(2, currentZoom);
				origin.x -= (event.getX() - lastX) / scale;
				origin.y -= (event.getY() - lastY) / scale;
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				break;
			}
		}
		// Every event is consumed so the view keeps getting the rest of the gesture.
		return true;
	}
}
