// Stand-in for a map: keeps the camera, markers and listeners, and lists each marker in the
// map fragment's view as a clickable image; it draws no tiles and contacts no service.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GoogleMap {

	/** Told when a marker is tapped; answering true stops the map from centring on it. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/** Told when the information of a marker is tapped (a long click on the stand-in's marker). */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/** Size in dp of the image shown for a marker that has none of its own. */
	private static final int DEFAULT_MARKER_DP = 24;

	private final Context mContext;
	private final List<MapMarker> mMarkers = new ArrayList<>();
	private int mNextMarkerNumber;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	/** The view the markers are listed in, while the fragment has a view. */
	private ViewGroup mMarkerHost;

	GoogleMap(Context context) {
		mContext = context;
	}

	public void moveCamera(CameraUpdate update) {
		Objects.requireNonNull(update, "camera update is null");
		mCamera = update.position;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/**
	 * Adds a marker with the given options. Fails with IllegalArgumentException when there is
	 * no position or the icon is not a bitmap.
	 */
	public Marker addMarker(MarkerOptions options) {
		Objects.requireNonNull(options, "marker options are null");
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("a marker needs a position");
		}
		Bitmap bitmap = options.getIcon() != null ? options.getIcon().loadBitmap(mContext) : null;
		MapMarker marker = new MapMarker("m" + mNextMarkerNumber++, options, bitmap);
		mMarkers.add(marker);
		if (mMarkerHost != null) {
			mMarkerHost.addView(marker.makeView());
		}
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	/** Lists the markers in the given view (the fragment's view was made). */
	void attachView(ViewGroup host) {
		detachView();
		mMarkerHost = host;
		host.removeAllViews();
		for (MapMarker marker : mMarkers) {
			host.addView(marker.makeView());
		}
	}

	/** Forgets the marker views (the fragment's view is going away). */
	void detachView() {
		if (mMarkerHost != null) {
			mMarkerHost.removeAllViews();
			mMarkerHost = null;
		}
		for (MapMarker marker : mMarkers) {
			marker.mView = null;
		}
	}

	private void markerTapped(MapMarker marker) {
		if (!mMarkers.contains(marker)) {
			return;
		}
		if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		// Not handled by the app: centre on the marker, keeping zoom, tilt and bearing.
		mCamera = new CameraPosition(marker.getPosition(), mCamera.zoom, mCamera.tilt, mCamera.bearing);
	}

	private boolean markerLongPressed(MapMarker marker) {
		if (!mMarkers.contains(marker) || mInfoWindowClickListener == null) {
			return false;
		}
		mInfoWindowClickListener.onInfoWindowClick(marker);
		return true;
	}

	private void removeMarker(MapMarker marker) {
		if (!mMarkers.remove(marker)) {
			return;
		}
		if (marker.mView != null) {
			ViewGroup parent = (ViewGroup) marker.mView.getParent();
			if (parent != null) {
				parent.removeView(marker.mView);
			}
			marker.mView = null;
		}
	}

	private final class MapMarker extends Marker {

		private final Bitmap mBitmap;
		private View mView;

		MapMarker(String id, MarkerOptions options, Bitmap bitmap) {
			super(id, options.getPosition(), options.getTitle());
			mBitmap = bitmap;
		}

		View makeView() {
			ImageView view = new ImageView(mContext);
			if (mBitmap != null) {
				view.setImageBitmap(mBitmap);
			} else {
				int size = Math.round(DEFAULT_MARKER_DP * mContext.getResources().getDisplayMetrics().density);
				ShapeDrawable dot = new ShapeDrawable(new OvalShape());
				dot.getPaint().setColor(Color.RED);
				dot.setIntrinsicWidth(size);
				dot.setIntrinsicHeight(size);
				view.setImageDrawable(dot);
			}
			view.setContentDescription(getTitle());
			view.setClickable(true);
			view.setLongClickable(true);
			view.setOnClickListener(v -> markerTapped(this));
			view.setOnLongClickListener(v -> markerLongPressed(this));
			view.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mView = view;
			return view;
		}

		@Override
		public void remove() {
			removeMarker(this);
		}
	}
}
