// Stand-in for the analytics service entry point: hands out in-memory trackers; it sends nothing
// anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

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

	/** Reports nowhere: the stand-in sends nothing. */
	public void reportActivityStop(Activity activity) {
	}
}
