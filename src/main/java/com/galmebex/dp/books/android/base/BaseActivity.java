/*
 * Shared base for the app's screens. In onCreate and again in onResume it stores itself as the
 * current activity in the application-wide GlobalVariable, and it caches the user data and device
 * ID from there for subclasses. Subclasses set thisPlace so that releasing the back key can return
 * them to the main page. They also call the helpers here for network checks, toasts and the
 * various alerts, plus a progress dialog that is shown on the UI thread and dismissed in
 * onDestroy.
 */
package com.galmebex.dp.books.android.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.fridayreading.android.R;

public class BaseActivity extends Activity {
	protected String				TAG				= BaseActivity.class.getSimpleName();
	// -------------------- 子類別用
	protected Activity				mActivity;
	protected GlobalVariable		global;
	protected FridayUser		fridayUser;
	protected ProgressDialog		loginProgressDialog;
	protected String				deviceID;
	/**
	 * checkPlace compares thisPlace on every back-key release; the initial empty string falls to
	 * the default case, so nothing happens.
	 */
	protected String				thisPlace		= "";
	protected String				lastPlace		= "";

	/**
	 * Created in onCreate for subclasses to configure; mAlertDialog holds whatever dialog they
	 * build, and isShownList reports whether it is showing.
	 */
	public Builder                  clickListBuilder;
	public AlertDialog              mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// requestWindowFeature must run before any content view is set, so subclasses call
			// setContentView only after super.onCreate.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 不顯示標題列
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // 避免萬一是輸入性的頁面
		mActivity = this;
		global = (GlobalVariable) getApplication();
		// Setting this here and again in onResume keeps global.getActivity() pointing at the most
		// recently created or resumed BaseActivity, which SendBroadcast relies on.
		global.setActivity(mActivity);
		fridayUser = global.getUserData();
		deviceID = global.getDeviceID();

		clickListBuilder = new Builder(mActivity);              // 由子层继续控制alertDialog
	}

	@Override
	protected void onStart() {
		 super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mActivity = this;
		global = (GlobalVariable) getApplication();
		global.setActivity(mActivity);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideWaitAlertDialog();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Neither branch calls super.onKeyUp. The back key returns false after checkPlace, and
		// every other key returns true, so it is reported as handled.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:  // 按返回鍵
				// 根據使用者不同處於頁面的位置
				checkPlace();
				return false;
		}
		return true;
	}

	public boolean isShownList() {
		return mAlertDialog!=null&&mAlertDialog.isShowing();
	}

	/**
	 * 用來判斷目前位置應該退回自己的大廳頁面
	 */
	protected void checkPlace() {
		// thisPlace must not be null, because a String switch on null throws. Each of the three
		// listed places leads to the main page; any other value leaves the back key doing nothing
		// here.
		switch (thisPlace) {
			case "BusinessList":
				ActivityManager.goMainPage(global);
				break;
			case "Bookstore":
				ActivityManager.goMainPage(global);
				break;
			case "Login":
				ActivityManager.goMainPage(global);
				break;
			default:
				break;
		}
	}

	public void openWebview(String pURL) {
		Intent getURL = new Intent(Intent.ACTION_VIEW);
		getURL.setData(Uri.parse(pURL));
		startActivity(getURL);
	}

	protected boolean checkFirstIn(String pKey) {
		return global.isFirstTime(pKey);
	}

	protected boolean checkNetworks() {
		return PublicFunc.checkNetwork(mActivity);
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void checkLeaveAPP() {
		Builder dialog = new Builder(mActivity);
		// Only OK finishes this activity. Cancel has no listener and just closes the dialog, and
		// setCancelable(false) stops the back key from dismissing it.
		dialog.setMessage("是否離開" + getString(R.string.app_name) + "？");
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish(); // 直接退出APP
			}
		});
		dialog.setNegativeButton(getString(R.string.CANCEL), null);
		dialog.show();
	}

    protected void showAlertCancel(String pMsg) {
		Builder dialog = new Builder(mActivity);
		dialog.setMessage(pMsg);
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK always navigates to the main page, whichever screen showed this alert.
				ActivityManager.goMainPage(global);
				dialog.dismiss();
			}
		});
		dialog.show();
	}


    protected void showAlert(String title, String pMsg) {
        Builder dialogBuilder = null;

        if (dialogBuilder == null) {
            dialogBuilder = new Builder(this);
        }

        // A null title leaves the dialog without a title.
        if (title != null) {
            dialogBuilder.setTitle(title);
        }

        dialogBuilder.setMessage(pMsg);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

	protected void showAlertNetworkError() {
		Builder dialog = new Builder(mActivity);
		dialog.setMessage("請重新確認網路連線");
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.OK), null);
		dialog.show();
	}

	protected void showHelpAlert() {
		Builder dialog = new Builder(mActivity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // 避免萬一是輸入性的頁面
		dialog.setMessage("歡迎使用 friDay閱讀");
		dialog.setCancelable(false);
		// The skip button only logs a GA event; the tips button logs a different event and opens
		// the help screen through ActivityManager.
		dialog.setPositiveButton("略過》", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GA.setHelp_PASS(mActivity);
			}
		});
		dialog.setNegativeButton("使用提示》", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GA.setHelp(mActivity);
				ActivityManager.openHelpPage(mActivity);
			}
		});
		dialog.show();
	}


	public void showWaitAlertDialog(final String pMessage) {
		try {
			// Posting to the UI thread lets background code call this. loginProgressDialog is
			// assigned only when the runnable runs, so it can still be null right after this
			// method returns.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginProgressDialog = ProgressDialog.show(mActivity, getString(R.string.wait), pMessage);
				}
			});
		} catch (Exception e) {
		}
	}

	public void hideWaitAlertDialog() {
		try {
			// Nulling the field after dismissing turns repeat calls, such as the one in onDestroy,
			// into no-ops.
			if (loginProgressDialog != null) {
				loginProgressDialog.dismiss();
				loginProgressDialog = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
