// Stand-in for the comScore SDK (not available here): logs when the app comes to the foreground
// and leaves it.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class comScore {
	private static final String TAG = "comScore";
	private static String appName, customerC2;

	public static void setAppContext(Context context) {
	}

	public static void setAppName(String name) {
		appName = name;
	}

	public static void setCustomerC2(String c2) {
		customerC2 = c2;
	}

	public static void setPublisherSecret(String secret) {
	}

	public static void onEnterForeground() {
		Log.i(TAG, appName + " (" + customerC2 + ") foreground");
	}

	public static void onExitForeground() {
		Log.i(TAG, appName + " (" + customerC2 + ") background");
	}
}
