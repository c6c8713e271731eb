/*
 * Bridges calls from the page's selection script to a listener. Each method marked
 * @JavascriptInterface can be called from the page, on a WebView background thread. Each one only
 * posts the matching listener call to the main thread's queue. Posts run in the order they were
 * made, so the listener sees the calls in the order the script made them.
 */
package com.galmebex.dp.books.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The object that android.selection.js calls under getInterfaceName(). Each call is handed to the
 * listener on the UI thread.
 */
public class TextSelectionJavascriptInterface {
	/**
	 * The global name the page script uses for this object.
	 */
	private static final String INTERFACE_NAME = "TextSelection";

	private final TextSelectionJavascriptInterfaceListener listener;
	/**
	 * Bound to the main looper, so the thread that creates the interface does not matter.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public TextSelectionJavascriptInterface(Context context, TextSelectionJavascriptInterfaceListener listener) {
		this.listener = listener;
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@JavascriptInterface
	public void jsError(final String error) {
		handler.post(new Runnable() {
			public void run() {
				listener.tsjiJSError(error);
			}
		});
	}

	@JavascriptInterface
	public void startSelectionMode() {
		handler.post(new Runnable() {
			public void run() {
				listener.tsjiStartSelectionMode();
			}
		});
	}

	@JavascriptInterface
	public void endSelectionMode() {
		handler.post(new Runnable() {
			public void run() {
				listener.tsjiEndSelectionMode();
			}
		});
	}

	/** The bounds are JSON objects with int left, top, right and bottom. */
	@JavascriptInterface
	public void selectionChanged(final String range, final String text, final String handleBounds, final String menuBounds) {
		handler.post(new Runnable() {
			public void run() {
				listener.tsjiSelectionChanged(range, text, handleBounds, menuBounds);
			}
		});
	}

	@JavascriptInterface
	public void setContentWidth(final float contentWidth) {
		handler.post(new Runnable() {
			public void run() {
				listener.tsjiSetContentWidth(contentWidth);
			}
		});
	}
}
