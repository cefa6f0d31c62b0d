/*
 * Keeps one Matrix and a zoom factor measured against the fitted image. The scale detector
 * multiplies both, and the gesture detector pans the matrix while zoom is above 1. fitImage resets
 * both when the drawable or size changes, or on a double tap. Every touch goes to both detectors,
 * and the view claims all events.
 */
package com.zenvevia.amp.lib.image.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user zooms with two fingers (double tap resets), pans with one finger while
 * zoomed, and taps once to reach the single tap listener.
 */
public class ImageViewTouch extends ImageView {
	/**
	 * Upper bound of zoom relative to the fitted size; the lower bound is 1, the fitted size
	 * itself.
	 */
	private static final float MAX_ZOOM = 4f;

	public interface OnImageViewTouchSingleTapListener {
		public void onSingleTapConfirmed();
	}

	private final Matrix imageMatrix = new Matrix();
	/**
	 * Product of all scale steps applied since the last fitImage; 1 means fitted.
	 */
	private float zoom = 1f;
	private OnImageViewTouchSingleTapListener singleTapListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so zoom stays between 1 and MAX_ZOOM. At zoom 3 a pinch factor
				// of 2 is cut to 4/3, reaching 4. At zoom 1 a factor of 0.5 is raised to 1, so
				// nothing changes.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
				zoom *= factor;
				// Scaling about the focus point keeps the spot under the fingers in place.
				imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(imageMatrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleTapListener != null) {
					singleTapListener.onSingleTapConfirmed();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitImage();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At fitted zoom, drags are ignored so the fitted image stays centred. The
				// distances are the old position minus the new one, hence the negation.
				if (zoom > 1f) {
					imageMatrix.postTranslate(-distanceX, -distanceY);
					setImageMatrix(imageMatrix);
				}
				return true;
			}
		});
	}

	public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
		this.singleTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// the ImageView constructor sets an XML src before this view's fields exist
		if (imageMatrix != null) {
			fitImage();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits because the fit depends on the view size, which is 0 until the first layout.
		fitImage();
	}

	/**
	 * Shows the whole image centred in the view, unzoomed.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		zoom = 1f;
		imageMatrix.reset();
		// Without a drawable or a measured size, the matrix stays identity; fitImage runs again
		// when the size arrives.
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// Example: a 2000x1000 image in a 1000x1000 view gets scale min(0.5, 1) = 0.5, giving
			// 1000x500. It is then moved down by (1000-500)/2 = 250 to centre it.
			float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			imageMatrix.postScale(scale, scale);
			imageMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
		}
		setImageMatrix(imageMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returns true even when no gesture matched, so the view keeps receiving the rest of the
		// touch sequence.
		return true;
	}
}
