/*
 * Covers the launcher flow. The splash hands over to main with a welcome prompt that appears only
 * on the first start, and either of its buttons closes it. The splash goes back to the shelf when
 * the stored last place says so, main shows its offline view without a network, and a first start
 * in landscape records width greater than height. Each test launches the app itself and checks
 * what the splash or main did.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.SearchView;

import com.galmebex.dp.books.android.base.HelpActivity;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.main.MainActivity;
import com.galmebex.dp.books.android.shelf.ShelfActivity;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.fridayreading.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** J1–J3: the launcher's splash, the place it returns to, the offline home and the welcome prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashFadesIntoMainWithItsWelcomePromptOnce() {
		Activity main = AppHost.next(AppHost.launch(), 2000);
		assertEquals(MainActivity.class, main.getClass());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());

		// 使用提示 opens Help.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work posted by the click, so the started activity has been recorded before it
		// is read.
		ShadowLooper.idleMainLooper();
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The prompt is shown on the first start only.
		ShadowAlertDialog.reset();
		// Within one test the application and its stored preferences carry over, so this second
		// launch finds the first start already recorded.
		AppHost.next(AppHost.launch(), 2000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void skippingTheWelcomePromptClosesIt() {
		AppHost.next(AppHost.launch(), 2000);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button skips the prompt and only closes it.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(prompt.isShowing());
	}

	@Test
	public void splashReturnsToTheShelfWhenTheShelfWasTheLastPlace() {
		GlobalVariable global = (GlobalVariable) RuntimeEnvironment.getApplication();
		// Sets the two values the splash reads to choose where to go, the last place and the last
		// package, and supplies a package list that contains package 1.
		global.getSharedPreferences("RSS_USER_PREFERENCE", 0).edit()
				.putString("WhereAmI", "Shelf").putString("LastPackageID", "1").commit();
		ArrayList<PackageData> packages = new ArrayList<PackageData>();
		packages.add(new PackageData("免費書櫃", "1", "", "Y"));
		global.setPackageList(packages);

		Activity splash = AppHost.launch();
		// Advances the looper by two seconds so the splash's timer runs and it starts the next
		// screen.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(ShelfActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// A shelf brought back once its package is gone returns to the main page; the system
		// starts no activity that finished in onCreate.
		global.setPackageList(new ArrayList<PackageData>());
		// The activity is only created; with an empty package list it finishes in onCreate and
		// starts main instead.
		Activity shelf = Robolectric.buildActivity(ShelfActivity.class).create().get();
		assertTrue(shelf.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineMainShowsItsOfflineView() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network is set before launch, so main chooses its offline view from the start.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity main = AppHost.next(AppHost.launch(), 2000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_offline).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_wv).getVisibility());

		main.findViewById(R.id.main_ib_search).performClick();
		((SearchView) main.findViewById(R.id.searchview)).setQuery("海邊", true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_offline).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_wv).getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void aFirstStartInLandscapeKeepsWidthAndHeightTheRightWayRound() {
		Activity main = AppHost.next(AppHost.launch(), 2000);
		GlobalVariable global = (GlobalVariable) main.getApplication();
		// Under the land qualifier the recorded width must exceed the height.
		assertTrue(global.getDeviceWidth() > global.getDeviceHeight());
	}
}
