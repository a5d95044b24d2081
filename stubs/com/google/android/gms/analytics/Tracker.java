// Stand-in for an analytics tracker: takes the screen name and the hits the app sends and sends
// nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker(String trackingId) {
	}

	/** Sets the screen name that later hits would be sent under. */
	public void setScreenName(String screenName) {
	}

	/** Drops the hit: the stand-in sends nothing. */
	public void send(Map<String, String> params) {
	}
}
