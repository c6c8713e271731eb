/*
 * Reads single named values from the WebView CookieManager for a URL, clears all cookies, and
 * decodes an account ID from an encoded cookie value through MemberCrypt.
 */
package com.galmebex.dp.books.android.manager;

import android.webkit.CookieManager;

import com.galmebex.member.MemberCrypt;

/**
 * 負責 Cookie 相關處理
 * 
 */
public class CookiesManager {
	/**
	 * 需要有"token","printID","fetum2"
	 * */
	public static String getMail(String url) {
		return getCookie(url, "printID");
	}

	/**
	 * 需要有"token","printID","fetum2"
	 * */
	public static String getFetum2(String url) {
		return getCookie(url, "fetum2");
	}

	/**
	 * 需要有"token","printID","fetum2"
	 * */
	public static String getToken(String url) {
		return getCookie(url, "token");
	}

	public static void clear() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

	}

	/**
	 * 解碼取得帳號
	 * 
	 * @param fetum2frid
	 * @return
	 * @throws Exception
	 */
	public static String getAccount(String fetum2frid) throws Exception {
		String account = "";

		// Null input returns the empty string. Otherwise the decoded text is cut at its first
		// hyphen, e.g. "abc-7" gives "abc". A hyphen at index 0 is not cut, since the test is > 0.
		if (fetum2frid != null) {
			account = new String(MemberCrypt.decode(fetum2frid));
			if (account.indexOf("-") > 0) {
				account = account.substring(0, account.indexOf("-"));
			}
		}
		return account;
	}

	/**
	 * 利用CookieManager，讀出CookieName傳入的中完整內容。 其中，會先以";"去拆分url內容，再以"="拆成兩半取用。
	 * 
	 * @param url
	 * @param CookieName
	 * @return
	 */
	private static String getCookie(String url, String CookieName) {
		String CookieValue = null;
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(url);
		if (cookies == null) {
			return null;
		}
		String[] temp = cookies.split(";");
		for (String cookie : temp) {
			// Limit 2 keeps any further "=" inside the value, e.g. "token=a=b" gives "a=b". A
			// repeated name resolves to its last value, and an absent name returns null.
			String[] pair = cookie.trim().split("=", 2);
			if (pair[0].equals(CookieName)) {
				CookieValue = pair[1];
			}
		}
		return CookieValue;
	}
}
