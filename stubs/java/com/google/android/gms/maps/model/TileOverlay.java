// Stand-in for Google Play services maps: a tile overlay kept on the stand-in map (see GoogleMap.getTileOverlays);
// it does not draw, but getTile asks its provider as the map would.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
	private final List<TileOverlay> owner;
	private final TileProvider tileProvider;
	/**
	 * Fixed at creation here; the maps library's TileOverlay also offers setVisible.
	 */
	private boolean visible;

	public TileOverlay(TileOverlayOptions o, List<TileOverlay> owner) {
		this.owner = owner;
		tileProvider = o.tileProvider;
		visible = o.visible;
	}

	public Tile getTile(int x, int y, int zoom) {
		return tileProvider.getTile(x, y, zoom);
	}

	public boolean isVisible() { return visible; }

	public void remove() {
		owner.remove(this);
	}
}
