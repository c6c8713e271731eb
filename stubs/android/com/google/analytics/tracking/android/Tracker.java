// Stand-in for the Google Analytics v3 SDK (not available here): logs each hit's screen name.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
	public static final String TAG = "GAv3";
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, trackingId + " appview " + hit.get("&cd"));
	}
}
