/*
 * Writes a message to the Android log under one tag, as an error for ERROR and as a warning for
 * any other level, null included.
 */
package com.galmebex.dp.books.android.net.decode;

import android.util.Log;

/** Reports a message to the log at its level. */
public class UdnSentry {
	private static final String TAG = "UdnSentry";

	public static class SentryEventBuilder {
		public enum SentryEventLevel { WARNING, ERROR }
	}

	public static void captureMessage(String message, SentryEventBuilder.SentryEventLevel level) {
		if (level == SentryEventBuilder.SentryEventLevel.ERROR) {
			Log.e(TAG, message);
		} else {
			Log.w(TAG, message);
		}
	}
}
