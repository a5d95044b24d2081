// Stand-in for the maps marker image factory: makes descriptors of drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** A descriptor of a bitmap drawable resource; it is decoded when a marker shows it. */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
