/*
 * Hosts a purchase page in a WebView and shows an offline panel in its place when checkNetworks
 * reports no connection. The WebView runs JavaScript with DOM storage, and WebAppInterface is
 * exposed to its pages as a script object named Android. The client decides each navigation: store
 * URLs load in the same view after a fresh network check, and the store login URL opens the app's
 * own login screen. Page starts that carry an id query have the matching package name looked up
 * and passed on. The page reloads on every resume, and back walks the page history before closing.
 */
package com.galmebex.dp.books.android;

import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.global.WebAppInterface;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.fridayreading.android.R;

public class BuyActivity extends BaseActivity {

    private WebView mWebView;
    private View mOffline;
    private ImageButton ib_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_main);
        GA.setBuy(mActivity);

        initFindViewById();
        // The network state decides once, at creation, which of the two views is shown; later
        // navigations check again inside the client.
        if (checkNetworks()) {
            mOffline.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(SuperURL.BUY);
        } else {
            mOffline.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);

        }

    }

    private void initFindViewById() {
        ib_back = (ImageButton) findViewById(R.id.buy_ib_back);
        ib_back.setOnClickListener(onClickListener);
        mOffline = findViewById(R.id.buy_offline);
        // Passing a null listener still marks the panel clickable, so taps on it are absorbed
        // instead of reaching views beneath.
        mOffline.setOnClickListener(null);
        mWebView = (WebView) findViewById(R.id.buy_wv);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        // Pages loaded in this view can call into WebAppInterface through the script name Android.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebView.setWebViewClient(new mainWebViewClient());
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buy_ib_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private class mainWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The view never navigates by itself: it loads what is loaded below, or nothing.
            boolean flag = true;
            if (!SuperURL.isStore(url)) {
                // A page outside the store opens in the browser, away from this view's script interface.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (checkNetworks()) {
                mOffline.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);

                // Stepping back one page after opening the app login means that returning to this
                // view shows the page that linked to login, not the store's login page.
                if (SuperURL.equalsLogin(url)) { // 登入頁面
                    // 改開啟 App 的登入頁
                    ActivityManager.openLoginPage(mActivity);
                    if (mWebView.canGoBack())
                        mWebView.goBack();
                    flag = true;
                } else {
                    // Loading the URL here and returning true sends every store navigation through
                    // the network check above.
                    mWebView.loadUrl(url);
                }
            } else {
                // While offline the requested page is not loaded; the offline panel takes the
                // view's place.
                mWebView.setVisibility(View.GONE);
                mOffline.setVisibility(View.VISIBLE);
            }
            return flag;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // 有方案 "id" 時記錄方案名稱

            if (url.contains("?id=")) {
                String name = getPackageString(url);
                GA.setBuyProject(mActivity,name);
            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }
    }

    /**
     * Parses the id query parameter and looks it up in global's no-login package list; a null or
     * empty id, or an id with no match, gives an empty string.
     */
    private String getPackageString(String url) {
        String pid = Uri.parse(url).getQueryParameter("id");
        if ((pid != null) && (pid.length() > 0)) {
            PackageData packageData = global.getNoLoginPackageListData(pid);
            if (packageData != null) {
                return packageData.getName();
            }

        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the page when the user returns from another screen,
        // for example the login screen opened by the client.
        mWebView.reload();//刷新
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            flag = false;
        }
        return flag;

    }

    /**
     * Back goes to the previous WebView page while there is one, and closes the screen only when
     * the history is exhausted.
     */
    private void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }
}
