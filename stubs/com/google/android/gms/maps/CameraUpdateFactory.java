// Stand-in for the maps camera move factory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Objects;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** A move to exactly the given camera position. */
	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(Objects.requireNonNull(cameraPosition, "camera position is null"));
	}
}
