/*
 * Keeps every link click inside the same WebView by loading the URL there and reporting it
 * handled.
 */
package com.galmebex.dp.books.android.reader.epub.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalViewClient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);
        return true;
    }
}
