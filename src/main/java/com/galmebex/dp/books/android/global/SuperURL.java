/*
 * Builds the web addresses of the store site and tests incoming urls against them. Every address
 * starts from one scheme and domain and is fixed when the class is first loaded; the tests pick
 * exact, contained or host matches depending on the page.
 */
package com.galmebex.dp.books.android.global;

import android.app.Activity;
import android.net.Uri;

public class SuperURL {

    private static String head = "https://";
    public static String DOMAIN = "ebooks.example";
    /**
     * Static fields initialize in source order, so head and DOMAIN must come before this line or
     * domain would contain "null".
     */
    public static String domain = head + DOMAIN;

    private static final String LOGIN_NETWORK = domain
            + "/FETBook/mobile/MobileLogin.do?fetnet=2";
    private static final String LOGIN_WIFI = domain
            + "/FETBook/mobile/MobileLogin.do?fetnet=1";

    /** Whether a link leads to the store itself; other sites open in the browser. */
    public static boolean isStore(String url) {
        // Compares the url's host with DOMAIN as read now; a url without a host gives a null host
        // and returns false.
        return DOMAIN.equals(Uri.parse(url).getHost());
    }

    public static boolean equalsLogin(String url) {
        // Matches by path, so both login variants and any added query parameters count.
        return url.contains("/FETBook/mobile/MobileLogin.do");
    }

    public static String getLoginURL(Activity mActivity) {
        // The Wi-Fi and mobile-network logins differ only in the fetnet value.
        return (PublicFunc.isWifi(mActivity)) ? LOGIN_WIFI : LOGIN_NETWORK;
    }

    public static final String HOME = domain + "/FETBook/mobile/MobileIndex.do";

    public static boolean equalsHome(String url) {
        return url.equals(HOME);
    }

    public static final String BUY = domain
            + "/FETBook/mobile/PayProduct.do";

    public static boolean equalsBuy(String url) {
        return url.equals(BUY);
    }

    public static final String SUCCESS = domain
            + "/FETBook/Info.do";

    public static boolean equalsLoginSuccess(String url) {
        // Uses contains, so the success page still matches when the url has query parameters.
        return url.contains(SUCCESS);
    }

    public static final String AD_KEY2 = "/news-ebooks.example/";
    /**
     * Fixed at class load from DOMAIN, unlike isStore, which reads DOMAIN on every call.
     */
    public static final String AD_KEY = "/" + DOMAIN + "/ad/";

    public static boolean isAD(String url) {
        return url.contains(AD_KEY) || url.contains(AD_KEY2);
    }

    /**
     * Ends with an open pid parameter, so the package id is appended directly to it.
     */
    public static final String SEARCH = domain
            + "/FETBook/mobile/MobileSearch.do?pid=";

    public static final String FAQ = domain
            + "/FETBook/mobile/qa.jsp";
}
