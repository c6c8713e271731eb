package com.galmebex.dp.books.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import backend.BackendServer;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.variable.PackageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches the app from its launcher activity under Robolectric, lets the splash fade
 * end, and prints each screen reached with the texts it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private Activity last;

	@Test
	public void start() {
		BackendServer server = AppHost.server();
		Activity activity = AppHost.launch();
		while (activity != null) {
			AppHost.settle();
			System.out.println("== " + activity.getClass().getSimpleName() + ": " + AppHost.texts(activity));
			last = activity;
			activity = AppHost.next(activity, 3000);
		}
		for (PackageData pkg : ((GlobalVariable) last.getApplication()).getNoLoginPackageList()) {
			System.out.println("== package from the store: " + pkg.getID() + " " + pkg.getName());
		}
		server.stop();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
	}
}
