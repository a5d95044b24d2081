// Stand-in for an analytics tracker: keeps every hit the app sends, with the screen name set
// at that time, in memory; it sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** One hit the app sent: its parameters and the screen name current when it was sent. */
	public static final class Hit {
		private final String mScreenName;
		private final Map<String, String> mParams;

		Hit(String screenName, Map<String, String> params) {
			mScreenName = screenName;
			mParams = Collections.unmodifiableMap(new HashMap<>(params));
		}

		public String getScreenName() {
			return mScreenName;
		}

		public Map<String, String> getParams() {
			return mParams;
		}

		@Override
		public String toString() {
			return "Hit{screen=" + mScreenName + ", params=" + mParams + "}";
		}
	}

	private final String mTrackingId;
	private final List<Hit> mHits = new ArrayList<>();
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	/** Sets the screen name that later hits are sent under. */
	public synchronized void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	/** Keeps the hit together with the current screen name. */
	public synchronized void send(Map<String, String> params) {
		if (params == null) {
			return;
		}
		mHits.add(new Hit(mScreenName, params));
	}

	/** The hits sent so far, oldest first (kept by the stand-in). */
	public synchronized List<Hit> getSentHits() {
		return new ArrayList<>(mHits);
	}

	@Override
	public String toString() {
		return "Tracker{" + mTrackingId + "}";
	}
}
