// Stand-in for a marker on a map: its id, position and title; the map that made it removes it.
package com.google.android.gms.maps.model;

public abstract class Marker {

	private final String mId;
	private final LatLng mPosition;
	private final String mTitle;

	/** Made only by a map, which supplies the removal. */
	protected Marker(String id, LatLng position, String title) {
		mId = id;
		mPosition = position;
		mTitle = title;
	}

	/** The id of this marker, unique on its map. */
	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	/** Takes this marker off its map; later calls do nothing. */
	public abstract void remove();
}
