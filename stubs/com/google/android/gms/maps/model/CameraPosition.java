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

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CameraPosition)) {
			return false;
		}
		CameraPosition other = (CameraPosition) o;
		return target.equals(other.target)
				&& Float.compare(zoom, other.zoom) == 0
				&& Float.compare(tilt, other.tilt) == 0
				&& Float.compare(bearing, other.bearing) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(target, zoom, tilt, bearing);
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
				+ ", bearing=" + bearing + "}";
	}
}
