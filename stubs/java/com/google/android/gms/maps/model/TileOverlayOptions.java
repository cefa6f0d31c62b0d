// Stand-in for Google Play services maps: what a new tile overlay is made of.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	TileProvider tileProvider;
	boolean visible = true;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) { this.tileProvider = tileProvider; return this; }
	public TileOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
}
