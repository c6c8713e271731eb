// Stand-in for the Google Analytics v3 SDK (not available here): activity starts are only logged.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		Log.d(Tracker.TAG, "activityStart " + (activity == null ? null : activity.getClass().getSimpleName()));
	}
}
