/*
 * A process-wide singleton that builds and configures the reader's WebViews: the main page views,
 * views for page counting and keyword search, and a view for external content. Callers first give
 * it a context and listeners through the setters. Each setup call then copies whatever is set at
 * that moment into the view, so setters called later do not reach views already built. Every setup
 * except the external one registers the JsBridge singleton as the JavaScript object "Android", and
 * the setups differ mainly in which WebViewClient they attach.
 */
package com.galmebex.dp.books.android.reader.epub;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.reader.epub.client.ExternalViewClient;
import com.galmebex.dp.books.android.reader.epub.client.KeywordSearchWebViewClient;
import com.galmebex.dp.books.android.reader.epub.client.PageCountWebViewClient;
import com.galmebex.dp.books.android.reader.epub.client.ReaderWebViewChromeClient;
import com.galmebex.dp.books.android.reader.epub.client.ReaderWebViewClient;
import com.galmebex.dp.books.android.reader.epub.manager.JsBridge;
import com.galmebex.dp.books.android.view.UdnWebView;

public class ReaderViewFactory {
  private Context context = null;
  private View.OnTouchListener touchListener = null;
  private UdnWebView.OnScrollChangedCallback onScrollChangedCallback = null;
  private UdnWebView.UdnWebViewListener udnWebViewListener = null;

  // Singleton
  private static ReaderViewFactory ourInstance = new ReaderViewFactory();

  private ReaderViewFactory() {
  }

  public static ReaderViewFactory getInstance() {
    return ourInstance;
  }

  public void setContext(GlobalVariable global, Context context) {
    // The same context goes to JsBridge and to every client created later, so this must be called
    // before any view is built or set up.
    this.context = context;

    JsBridge.getInstance().setContext(context);
  }

  public void setTouchListener(View.OnTouchListener touchListener) {
    this.touchListener = touchListener;
  }

  public void setScrollChangedCallback(UdnWebView.OnScrollChangedCallback callback) {
    this.onScrollChangedCallback = callback;
  }

  public void setUdnWebViewListener(UdnWebView.UdnWebViewListener udnWebViewListener) {
    this.udnWebViewListener = udnWebViewListener;
  }


  public WebView createReaderView() {
    // Both the new view and its clients use the stored context, so setContext must already have
    // been called.
    WebView webView = new UdnWebView(context);
    return setupReaderView(webView);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public WebView setupReaderView(WebView webView) {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    webView.setFocusableInTouchMode(true);
    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    // set highest priority for webview load
    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    // set cache to NO_CACHE, always request data
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Pages loaded in this view can reach JsBridge methods through the JavaScript name Android.
    webView.addJavascriptInterface(JsBridge.getInstance(), "Android");
    webView.setWebViewClient(new ReaderWebViewClient(context));
    webView.setWebChromeClient(new ReaderWebViewChromeClient());
    // New reader views start invisible and carry tag -1 until other code changes them.
    webView.setVisibility(View.INVISIBLE);
    webView.setTag(-1);
    webView.setOnTouchListener(touchListener);
    ((UdnWebView) webView).setUdnWebViewListener(udnWebViewListener);
    ((UdnWebView) webView).setOnScrollChangedCallback(onScrollChangedCallback);
    webView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // consume long clicks
        return true;
      }
    });

    return webView;
  }

  /**
   * Unlike the reader view, no touch, scroll or long-press listeners are attached and visibility
   * is left as it is; PageCountWebViewClient handles page loads.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public WebView setupPageCountView(WebView webView) {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    // set highest priority for webview load
    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    // set cache to NO_CACHE, always request data
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.addJavascriptInterface(JsBridge.getInstance(), "Android");
    webView.setWebViewClient(new PageCountWebViewClient(context));
    webView.setWebChromeClient(new ReaderWebViewChromeClient());
    return webView;
  }

  /**
   * The keyword is fixed inside the client when it is created, so a new search needs another setup
   * call.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public WebView setupKeywordSearchView(WebView webView, String keyword) {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.addJavascriptInterface(JsBridge.getInstance(), "Android");
    webView.setWebViewClient(new KeywordSearchWebViewClient(context, keyword));
    webView.setWebChromeClient(new ReaderWebViewChromeClient());
    return webView;
  }

  /**
   * This only enables JavaScript and attaches ExternalViewClient; it adds no JsBridge, cache mode
   * or render priority.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public WebView setupExternalView(WebView webView) {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    webView.setWebViewClient(new ExternalViewClient());

    return webView;
  }
}
