/*
 * Silences JavaScript console output from the WebView; returning true marks each console message
 * as handled, so the default handling is skipped.
 */
package com.galmebex.dp.books.android.reader.epub.client;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class ReaderWebViewChromeClient extends WebChromeClient {

	protected String LOG_TAG = "UDN-ReaderWebViewChromeClient";

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
	    // swallow console messages
	    return true;
    }
	
}
