// Stand-in for the analytics service entry point: hands out in-memory trackers and records
// activity stops in memory; it sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final List<String> mReportedStops = new ArrayList<>();

	private GoogleAnalytics() {
	}

	/** Answers the one instance of this process. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** Answers a new tracker for the given property id. */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** Records that the activity stopped. */
	public void reportActivityStop(Activity activity) {
		if (activity == null) {
			return;
		}
		synchronized (mReportedStops) {
			mReportedStops.add(activity.getClass().getName());
		}
	}

	/** Class names of the activities reported stopped, oldest first (kept by the stand-in). */
	public List<String> getReportedStops() {
		synchronized (mReportedStops) {
			return new ArrayList<>(mReportedStops);
		}
	}
}
