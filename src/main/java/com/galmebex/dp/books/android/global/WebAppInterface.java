package com.galmebex.dp.books.android.global;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
	private String TAG = "WebAppInterfaceLog";

	private Activity mActivity;

	/**
	 * Instantiate the interface and set the context
	 */
	public WebAppInterface(Activity act) {
		mActivity = act;
	}

	/**
	 * 登入2C
	 * @param url
	 */
	@JavascriptInterface
	public void NativeLogin2C(String url) {}

	/**
	 * 登入2B
	 * @param url
	 */
	@JavascriptInterface
	public void NativeLogin2B(String url) {}
	
	/**
	 * 試讀
	 * @param url
	 * @param title
	 */
	@JavascriptInterface
	public void Preview(String url, String title) {
		Log.i(TAG, "Preview");
		((GlobalVariable) mActivity.getApplication()).showToast("開啟試閱: " + title); // on the UI thread
	}

	/**
	 * 外部閱讀
	 */
	@JavascriptInterface
	public void OutsideReading() {
		Log.i(TAG, "OutsideReading");
	}

	/**
	 * 秀Toast出來
	 * @param str
	 */
	@JavascriptInterface
	public void ShowToast(String str) {
		Log.i(TAG, "ShowToast: " + str);
		((GlobalVariable) mActivity.getApplication()).showToast(str); // on the UI thread
	}

	/**
	 * 秀alert出來
	 * @param str
	 */
	@JavascriptInterface
	public void ShowAlert(String str) {
		Log.i(TAG, "ShowAlert: " + str);
		((GlobalVariable) mActivity.getApplication()).showToast("ShowAlert" + str); // on the UI thread
	}

	/**
	 * 秀alert出來
	 * @param str
	 */
	@JavascriptInterface
	public void alert(String str) {
		Log.i(TAG, "ShowAlert: " + str);
		((GlobalVariable) mActivity.getApplication()).showToast("ShowAlert" + str); // on the UI thread
	}

	/**
	 * GetHtmlCode
	 * @param str
	 */
	@JavascriptInterface
	public void GetHtmlCode(String str) {
		Log.i(TAG, "GetHtmlCode");
	}
}
