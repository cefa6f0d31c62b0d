// Stand-in for Google Play services maps: a camera change, applied by the stand-in map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final CameraPosition position;
	private final LatLng target;
	private final Float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLng target, Float zoom, LatLngBounds bounds, int padding) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition now, int width, int height) {
		if (position != null) {
			return position;
		}
		// The zoom is fitted at once against the map size, which is 480 by 800 before layout; the
		// real map throws IllegalStateException for this update until the map is laid out.
		if (bounds != null) {
			double dx = Projection.worldX(bounds.northeast.longitude, 0) - Projection.worldX(bounds.southwest.longitude, 0);
			double dy = Projection.worldY(bounds.southwest.latitude, 0) - Projection.worldY(bounds.northeast.latitude, 0);
			double fit = Math.min((width - 2 * padding) / Math.max(dx, 1e-9), (height - 2 * padding) / Math.max(dy, 1e-9));
			float z = (float) Math.max(0, Math.min(21, Math.log(fit) / Math.log(2)));
			return new CameraPosition(bounds.getCenter(), z, now.tilt, now.bearing);
		}
		return new CameraPosition(target != null ? target : now.target, zoom != null ? zoom : now.zoom, now.tilt, now.bearing);
	}
}
