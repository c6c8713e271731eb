/*
 * Runs the member login screen. A WebView loads the store's login page, and when it reaches the
 * login-success URL the page's HTML is passed back through a script interface. If that HTML
 * contains "success", the user is built from the URL and the server is asked whether this device
 * is registered. Login then either completes, or a device-naming block is shown so the device can
 * be registered. Registering first syncs the user's package list and then adds the device. An
 * already-registered result also completes login, while a full device list offers the device page.
 */
package com.galmebex.dp.books.android.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.ErrorCode;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.global.WebAppInterface;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.android.manager.LoginManager;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.net.model.RequestModel;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.android.variable.RequestDeviceData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class LoginActivity extends BaseActivity {
	private WebView mWebView;
	private HashMap<String, String> headers;
	private ImageButton ib_mainBack, ib_back;
	private EditText et_name;
	private Button btn_check;
	private View createDevice;
	/**
	 * Holds the user being logged in. showHTML replaces it once the page reports success, and it
	 * becomes the global user only in successLogin.
	 */
	private FridayUser newUser = new FridayUser();
	/**
	 * Cleared at every page start and set when the success page finishes loading, so showHTML acts
	 * only on a report from that page.
	 */
	private volatile String loginSuccessUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main);

		initFindViewById();

		mWebView.loadUrl(SuperURL.getLoginURL(mActivity), headers);

	}

	/**
	 * 找到相對應的元件
	 */
	private void initFindViewById() {
		createDevice = findViewById(R.id.login_nameblock);

		ib_back = (ImageButton) findViewById(R.id.device_name_ib_back);
		ib_back.setOnClickListener(onClickListener);
		ib_mainBack = (ImageButton) findViewById(R.id.login_ib_back);
		ib_mainBack.setOnClickListener(onClickListener);
		btn_check = (Button) findViewById(R.id.device_name_btn_save);
		btn_check.setOnClickListener(onClickListener);

		et_name = (EditText) findViewById(R.id.device_name_et);
		mWebView = (WebView) findViewById(R.id.login_wv);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.getSettings().setSupportZoom(false);
		// Two interfaces are exposed to page scripts: "Android" for general calls, and
		// "HtmlViewer", which onPageFinished uses to hand the page HTML back.
		mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

		mWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");

		// load之後執行的
		mWebView.setWebViewClient(new mainWebViewClient());
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.device_name_ib_back:
				// When newUser reports success, the device step is under way. Leaving then asks
				// for confirmation and logs that user out on OK; before a login it simply closes.
				if (newUser.isSuccess()) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
					dialog.setMessage("是否取消註冊裝置？");
					dialog.setCancelable(false);
					dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							global.logout(newUser);
							finish();
						}
					});
					dialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					});
					dialog.show();
				} else {
					finish();
				}
				break;
			case R.id.device_name_btn_save:
				et_name.clearFocus();

				AddDeviceToAPI addDevice = new AddDeviceToAPI();
				addDevice.execute();

				break;

			case R.id.login_ib_back:
				// The header back button reuses the device back button's logic, confirmation
				// included.
				ib_back.performClick();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * An empty name field falls back to deviceID, so the device is then registered under its id.
	 */
	private String getEditText() {
		if (et_name.getText().length() == 0) {
			return deviceID;
		} else {
			return et_name.getText().toString();
		}
	}

	private class AddDeviceToAPI extends AsyncTask<Void, Void, RequestModel> {

		@Override
		protected RequestModel doInBackground(Void... args) {
			showWaitAlertDialog(getString(R.string.getLogin));

			// The package list is synced for the new user before the device is added. Only the add
			// result decides what happens next.
			ApiConnect.getPackageList(global, newUser); // 同步新的使用者的購買項目
			return ApiConnect.getDevicesAdd(newUser, deviceID, getEditText());
		}

		@Override
		protected void onPostExecute(RequestModel res) {
			hideWaitAlertDialog();

			// A device that is already registered counts as success, so saving again still logs
			// in.
			if (res.isSuccess() || ErrorCode.isDeviceRegistered(res)) {
				
				successLogin();

			} else {
				// When the device limit is reached, OK opens the device page for newUser so one
				// can be removed. This screen stays open.
				if (ErrorCode.isDeviceOver(res)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
					dialog.setMessage("載具已滿，請先註銷一台載具，再重新註冊，謝謝！");
					dialog.setCancelable(false);
					dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityManager.openDevicePage(mActivity, newUser);
						}
					});
					dialog.show();
				} else {
					showToast(res.toString());
				}
			}
		}
	}

	private class GetDeviceDataFromAPI extends AsyncTask<FridayUser, Void, RequestDeviceData> {

		@Override
		protected RequestDeviceData doInBackground(FridayUser... user) {
			showWaitAlertDialog(getString(R.string.getLogin));
			// Only the first user passed to execute is used.
			return ApiConnect.getDevicesRegistered(user[0], deviceID);
		}

		@Override
		protected void onPostExecute(RequestDeviceData res) {
			hideWaitAlertDialog();

			// If this device is already in the user's list, login finishes at once. Otherwise the
			// naming block appears, and its save button runs AddDeviceToAPI.
			if (res.hasDevice(deviceID)) {
				successLogin();
			} else {
				createDevice.setVisibility(View.VISIBLE);
			}
		}
	}

	private void successLogin() {
		// The new user is stored globally only here, after the device check or registration has
		// passed.
		global.setUserData(global, newUser);
		showToast("已成功登入會員！");
		finish();
	}

	private void failLogin() {
		// The failed user is logged out before the dialog appears, and OK closes the screen.
		global.logout(newUser);
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setMessage("帳號或密碼錯誤，請重新登入。");
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoginActivity.this.finish();
			}
		});
		dialog.show();
	}

	// Webview切回Activity的按鈕
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is routed through the device back button so that it follows the same confirmation
		// logic. Other keys return true, marking them as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Return键
			ib_back.performClick();
			return false;
		}
		return true;
	};

	/**
	 * Webview 成功後呼叫的方法
	 * 
	 */
	class MyJavaScriptInterface {
		private Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		@JavascriptInterface
		public void showHTML(final String code, final String html) {
			// The page calls this on the WebView's own thread; the work below belongs on the UI thread.
			runOnUiThread(new Runnable() {
			@Override
			public void run() {

			// A report whose url does not match the current success page is ignored, including
			// calls made from any other page.
			if (code == null || !code.equals(loginSuccessUrl)) {
				return;
			}

			// The whole page text is searched for "success". newUser is replaced by the user
			// parsed from the url before the device lookup starts.
			if (html.contains("success")) {
				newUser = LoginManager.getUser(global, code);
				GetDeviceDataFromAPI getDeviceDataFromAPI = new GetDeviceDataFromAPI();
				getDeviceDataFromAPI.execute(newUser);

				GA.setAccount(mActivity, newUser.getAccount());
			} else {
				failLogin();
			}

			}
			});
		}
	}

	/**
	 * 主要的WebView
	 * 
	 */
	private class mainWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Store URLs stay in this WebView by returning false. Returning true stops the WebView
			// from loading any other URL itself.
			if (!SuperURL.isStore(url)) {
				// A page outside the store opens in the browser, away from this view's script interfaces.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			return false;
		}

		// 開始載入頁面時呼叫
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loginSuccessUrl = null;

			super.onPageStarted(view, url, favicon);
		}

		// 網頁完全載入完成後呼叫
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// On the success page, the script passes the url as a single-quoted JavaScript string,
			// together with the html element's inner markup wrapped in html tags, to
			// HtmlViewer.showHTML.
			if (SuperURL.equalsLoginSuccess(url)) {
				loginSuccessUrl = url;
				view.loadUrl("javascript:window.HtmlViewer.showHTML('" + url + "'," + "'<html>'+" + "document.getElementsByTagName('html')[0]"
						+ ".innerHTML+'</html>');");

			}
		}

		/**
		 * Load errors get no handling here, so the login flow simply never reaches showHTML for a
		 * page that failed.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing drops focus from the name field through PublicFunc.
		PublicFunc.removeFocus(mActivity, et_name);
	}
}
