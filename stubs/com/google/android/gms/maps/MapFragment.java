// Stand-in for the map fragment: hosts a stand-in map whose view lists the markers; it draws
// no tiles and contacts no service.
package com.google.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MapFragment extends Fragment {

	private GoogleMap mMap;

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(inflater.getContext());
		ScrollView scroll = new ScrollView(inflater.getContext());
		LinearLayout markers = new LinearLayout(inflater.getContext());
		markers.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(markers, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(scroll, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		GoogleMap map = getMap();
		if (map != null) {
			map.attachView(markers);
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		if (mMap != null) {
			mMap.detachView();
		}
		super.onDestroyView();
	}

	/** The map of this fragment, or null before the fragment is attached to an activity. */
	public GoogleMap getMap() {
		if (mMap == null) {
			Activity activity = getActivity();
			if (activity == null) {
				return null;
			}
			mMap = new GoogleMap(activity);
		}
		return mMap;
	}
}
