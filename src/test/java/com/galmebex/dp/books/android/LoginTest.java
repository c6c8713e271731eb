/*
 * Drives the login screen under Robolectric against a local backend stub. Each test starts the
 * stub, launches the app through to its main activity, and opens login from the shelf button
 * before submitting credentials to the web login page. The right password leads to a device-name
 * step and a device stored on the stub. A wrong password shows an error dialog and leaves the app
 * logged out. An account whose device quota is full is sent on to the device page. The stub
 * started in start is stopped in stop after every test.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import backend.BackendServer;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.login.LoginActivity;
import com.galmebex.dp.books.fridayreading.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J12: login through the web page, then device registration. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Backend stub whose stored data the tests read back to check what the app sent, as with the
	 * saved device name.
	 */
	private BackendServer server;
	private Activity main;

	@Before
	public void start() {
		server = AppHost.server();
		// The 2000 ms wait lets the launch screen hand over to the main activity, which every test
		// then drives.
		main = AppHost.next(AppHost.launch(), 2000);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * While no one is logged in, tapping the shelf button opens the login screen, as the first
	 * test asserts; the 100 ms wait lets that activity start.
	 */
	private Activity openLogin() {
		main.findViewById(R.id.main_btn_shelf).performClick();
		return AppHost.next(main, 100);
	}

	@Test
	public void rightPasswordNamesAndRegistersTheDevice() throws Exception {
		Activity login = openLogin();
		assertEquals(LoginActivity.class, login.getClass());
		// another cookie of the site, whose name holds "token" and whose value is empty
		CookieManager.getInstance().setCookie(SuperURL.domain, "csrftoken=");
		// The login must still reach the device-name block with the extra empty cookie present,
		// which the next assertion checks.
		AppHost.webLogin(login, "alice", "alice123");
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_nameblock).getVisibility());
		((EditText) login.findViewById(R.id.device_name_et)).setText("我的手機");
		login.findViewById(R.id.device_name_btn_save).performClick();
		// Lets the registration request and its toast finish before the results are read.
		AppHost.settle();
		assertEquals("已成功登入會員！", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		GlobalVariable global = (GlobalVariable) login.getApplication();
		assertTrue(global.isLogin());
		assertEquals("alice", global.getUserData().getUID());
		// The device is stored under the stub's first account, the one logged in as alice.
		assertEquals("我的手機", server.data.accounts.get(0).devices.get(0).name);
	}

	@Test
	public void wrongPasswordSaysSo() throws Exception {
		Activity login = openLogin();
		AppHost.webLogin(login, "alice", "nope");
		// The dialog message is matched by its prefix only, so text after the stated reason does
		// not fail the test.
		assertTrue(((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
				.getText().toString().startsWith("帳號或密碼錯誤"));
		assertFalse(((GlobalVariable) login.getApplication()).isLogin());
	}

	@Test
	public void fullDeviceQuotaLeadsToTheDevicePage() throws Exception {
		Activity login = openLogin();
		AppHost.webLogin(login, "bob", "bob123");
		// Saves without typing a name; for this account the reply is a dialog whose positive
		// button leads on.
		login.findViewById(R.id.device_name_btn_save).performClick();
		AppHost.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// The device page is not launched, only recorded as the next activity the login screen
		// started.
		assertEquals(DeviceActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
