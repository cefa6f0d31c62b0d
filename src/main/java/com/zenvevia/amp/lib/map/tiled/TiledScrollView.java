/*
 * Draws the visible part of a tiled image at the current zoom, loading tile files by the names
 * each ConfigurationSet gives and keeping recent bitmaps in a small cache. Configurations are
 * registered per zoom level before use; zoom starts at 0, and nothing is drawn until that level
 * has a set. Touch handling pans on drags, zooms in on two presses within 300 ms and out on a
 * long, still press. Every zoom change keeps the view centre on the same image point.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a large image cut into 256-pixel tile files, one ConfigurationSet per zoom level. Drag to
 * pan; a double tap zooms in one level, a long press out.
 */
public class TiledScrollView extends View {
	private static final int TILE_SIZE = 256;

	private final Map<Integer, ConfigurationSet> configurations = new HashMap<Integer, ConfigurationSet>();
	/**
	 * Holds at most 48 tiles, counted by entry since sizeOf is not overridden; keys are file
	 * paths, so each zoom level caches separately.
	 */
	private final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(48);
	private int zoom;
	/**
	 * scrollX and scrollY are the image pixel at the view's top-left corner at the current zoom.
	 */
	private float scrollX, scrollY, lastX, lastY, downX, downY;
	private long lastTap;

	public TiledScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addConfigurationSet(int zoom, ConfigurationSet set) {
		configurations.put(zoom, set);
	}

	public ConfigurationSet getConfigurationSet(int zoom) {
		return configurations.get(zoom);
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		// A zoom level with no registered set is ignored, which also keeps double tap and long
		// press within the registered range.
		if (configurations.containsKey(zoom)) {
			ConfigurationSet old = configurations.get(this.zoom);
			ConfigurationSet set = configurations.get(zoom);
			// On the first change there is no old set, so the offset is kept as it is.
			if (old != null && old.getWidth() > 0) {
				float factor = (float) set.getWidth() / old.getWidth();
				// Scales the offset so the view centre stays on the same image point: going from
				// 1024 to 2048 wide in a 400-pixel view, scrollX 100 becomes (100 + 200) * 2 - 200
				// = 400.
				scrollX = (scrollX + getWidth() / 2f) * factor - getWidth() / 2f;
				scrollY = (scrollY + getHeight() / 2f) * factor - getHeight() / 2f;
			}
			this.zoom = zoom;
			clampScroll();
			invalidate();
		}
	}

	private void clampScroll() {
		ConfigurationSet set = configurations.get(zoom);
		if (set != null) {
			// When the image is narrower than the view, the upper bound is negative and the max
			// pins the offset to 0.
			scrollX = Math.max(0, Math.min(scrollX, set.getWidth() - getWidth()));
			scrollY = Math.max(0, Math.min(scrollY, set.getHeight() - getHeight()));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ConfigurationSet set = configurations.get(zoom);
		if (set == null) {
			return;
		}
		// Covers every tile the view touches: scrollX 300 and width 400 give columns 1 through 2;
		// tiles past the image edge decode to null and are skipped.
		int firstX = (int) (scrollX / TILE_SIZE), lastX = (int) ((scrollX + getWidth()) / TILE_SIZE);
		int firstY = (int) (scrollY / TILE_SIZE), lastY = (int) ((scrollY + getHeight()) / TILE_SIZE);
		for (int x = firstX; x <= lastX; x++) {
			for (int y = firstY; y <= lastY; y++) {
				String file = set.getTileFile(zoom, x, y);
				Bitmap tile = tiles.get(file);
				if (tile == null) {
					tile = BitmapFactory.decodeFile(file);
					if (tile != null) {
						tiles.put(file, tile);
					}
				}
				if (tile != null) {
					canvas.drawBitmap(tile, x * TILE_SIZE - scrollX, y * TILE_SIZE - scrollY, null);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			downX = lastX;
			downY = lastY;
			// A second press within 300 ms of the previous one counts as a double tap.
			if (event.getEventTime() - lastTap < 300) {
				setZoom(zoom + 1);
			}
			lastTap = event.getEventTime();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollX -= event.getX() - lastX;
			scrollY -= event.getY() - lastY;
			lastX = event.getX();
			lastY = event.getY();
			clampScroll();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// A press held over 800 ms that moved under 10 pixels each way counts as a long press.
			if (event.getEventTime() - event.getDownTime() > 800 && Math.abs(event.getX() - downX) < 10
					&& Math.abs(event.getY() - downY) < 10) {
				setZoom(zoom - 1);
			}
			break;
		}
		// Returning true keeps the following move and up events coming to this view.
		return true;
	}
}
