// Stand-in for the maps camera position: the point looked at, with zoom, tilt and bearing.
package com.google.android.gms.maps.model;

import java.util.Objects;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = Objects.requireNonNull(target, "camera target is null");
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
