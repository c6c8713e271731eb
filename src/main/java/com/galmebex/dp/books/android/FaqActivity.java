/*
 * Shows a web page in a WebView, or an offline panel instead of it. onCreate wires the views and
 * then calls the openPage hook, which picks the address and passes it to loadPage. openPage must
 * run after the views are assigned, because loadPage uses them. Back keys step through the page
 * history before they close the screen.
 */
package com.galmebex.dp.books.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.fridayreading.android.R;

/**
 * 常見問題: the FAQ page in a WebView.
 */
public class FaqActivity extends BaseActivity {

    private WebView mWebView;
    private View mOffline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_main);

        mOffline = findViewById(R.id.buy_offline);
        // A view given a click listener, even a null one, becomes clickable, so taps on the
        // offline panel stop there.
        mOffline.setOnClickListener(null);
        mWebView = (WebView) findViewById(R.id.buy_wv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient, links open inside this WebView rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        findViewById(R.id.buy_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        openPage();
    }

    /**
     * Hook for subclasses: AdActivity overrides it to load its "adURL" extra instead, and it also
     * skips the GA call.
     */
    protected void openPage() {
        GA.setFAQ(mActivity);
        loadPage(SuperURL.FAQ);
    }

    /**
     * When checkNetworks() returns false, the page is not loaded and only the offline panel is
     * visible.
     */
    protected void loadPage(String url) {
        if (checkNetworks()) {
            mOffline.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(url);
        } else {
            mOffline.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            // Back is consumed here, and any other key returns true.
            return false;
        }
        return true;
    }
}
