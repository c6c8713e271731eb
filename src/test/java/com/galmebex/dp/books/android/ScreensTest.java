/*
 * Checks the main activity's drawer, the screens its rows open, the store web view, and the
 * analytics hits. Before each test the app is launched through to main. drawerRow opens the drawer
 * and taps one group row, returning whatever activity that starts. hits collects the screen paths
 * from log lines under the tag "GAv3" that contain " appview ", so that tests can check which
 * screens were reported.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmebex.dp.books.android.base.HelpActivity;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.login.LoginActivity;
import com.galmebex.dp.books.fridayreading.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** J11 (rows without login), J17–J20 and J51: the drawer and the screens it opens, and analytics. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Activity main;

	@Before
	public void startMain() {
		main = AppHost.next(AppHost.launch(), 2000);
	}

	/**
	 * Main is resumed first so that the drawer can be used again after an earlier row left it for
	 * another screen. The group index is turned into a flat list position because expanded groups
	 * shift the flat positions. Returns null when the row starts no activity.
	 */
	private Activity drawerRow(int row) {
		AppHost.resume(main);
		main.findViewById(R.id.main_ib_drawer).performClick();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.drawer_list);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(row)), 0);
		return AppHost.next(main, 100);
	}

	private static List<String> hits() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv3")) {
			// The offset 9 is the length of " appview ", so a message ending in " appview /首頁"
			// yields "/首頁".
			if (item.msg.contains(" appview ")) out.add(item.msg.substring(item.msg.indexOf(" appview ") + 9));
		}
		return out;
	}

	@Test
	public void drawerOpensAndItsRowsOpenTheirScreens() {
		main.findViewById(R.id.main_ib_drawer).performClick();
		// The drawer only counts as open once its slide has run, so 20 rounds of 50 ms of looper
		// time, each followed by a draw, carry it through.
		for (int i = 0; i < 20; i++) { // the drawer slides in as frames are drawn
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		}
		assertTrue(((DrawerLayout) main.findViewById(R.id.FridayMainDrawer)).isDrawerOpen(Gravity.START));

		// Group rows 4, 5 and 7 open the buy, help and about screens; row 6 opens the FAQ, checked
		// below.
		assertEquals(BuyActivity.class, drawerRow(4).getClass());
		assertEquals(HelpActivity.class, drawerRow(5).getClass());
		assertEquals(AboutActivity.class, drawerRow(7).getClass());

		WebView store = (WebView) main.findViewById(R.id.main_wv);
		// After the store reports a finished page with a query, row 0 starts no activity and loads
		// HOME again in the same web view.
		shadowOf(store).getWebViewClient().onPageFinished(store, SuperURL.HOME + "?pid=1");
		assertEquals(null, drawerRow(0));
		assertEquals(SuperURL.HOME, shadowOf(store).getLastLoadedUrl());

		main.findViewById(R.id.drawer_btn_login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpPagerHasAPageAndDotPerImageAndClosesFromFirstOrLast() {
		Activity help = drawerRow(5);
		// The number of help pages comes from the resource array, so the pager and the dot row are
		// checked against it rather than against a fixed number.
		int images = help.getResources().getStringArray(R.array.help_main_images).length;
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_viewPager);
		TextView pass = (TextView) help.findViewById(R.id.help_tv_pass);
		assertEquals(images, pager.getAdapter().getCount());
		assertEquals(images, ((LinearLayout) help.findViewById(R.id.help_dot_block)).getChildCount());
		assertEquals("略過 》", pass.getText().toString());
		// Moving to the last page changes the skip label to the finish label; tapping it then
		// finishes the help screen.
		pager.setCurrentItem(images - 1);
		assertEquals("完成 》", pass.getText().toString());
		pass.performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndSendsFeedbackAndMoreApps() {
		Activity about = drawerRow(7);
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_tv_version)).getText().toString());
		about.findViewById(R.id.about_feedback).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		// Feedback goes through a chooser whose wrapped intent carries a bare mailto: address, and
		// more apps opens a market: link.
		assertEquals("mailto:", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		about.findViewById(R.id.about_moreapp).performClick();
		assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("market://"));
	}

	@Test
	public void faqLoadsItsPageAndBackCloses() {
		Activity faq = drawerRow(6);
		assertEquals(FaqActivity.class, faq.getClass());
		assertEquals(SuperURL.FAQ, shadowOf((WebView) faq.findViewById(R.id.buy_wv)).getLastLoadedUrl());
		// Opening the FAQ reports its own screen path to the tracker.
		assertTrue(hits().contains("/常見問題"));
		faq.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(faq.isFinishing());
	}

	@Test
	public void adLinkInTheStoreOpensTheAdPage() {
		String ad = SuperURL.domain + "/ad/spring.html";
		WebView store = (WebView) main.findViewById(R.id.main_wv);
		// A store link under the site's ad path is not loaded in place but opens the ad screen,
		// which loads that same URL.
		shadowOf(store).getWebViewClient().shouldOverrideUrlLoading(store, ad);
		Activity page = AppHost.next(main, 100);
		assertEquals(AdActivity.class, page.getClass());
		assertEquals(ad, shadowOf((WebView) page.findViewById(R.id.buy_wv)).getLastLoadedUrl());
		page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void screenHitsReachTheTrackerAndARepeatedPathIsSentOnce() {
		// The app-open hit is the first one reported, before the home page hit.
		assertEquals("/開啟次數", hits().get(0));
		assertTrue(hits().contains("/首頁"));
		WebView store = (WebView) main.findViewById(R.id.main_wv);
		int before = hits().size();
		// Finishing the same URL twice in a row adds a single hit, since a repeated path is sent
		// once.
		shadowOf(store).getWebViewClient().onPageFinished(store, SuperURL.HOME + "?pid=7");
		shadowOf(store).getWebViewClient().onPageFinished(store, SuperURL.HOME + "?pid=7");
		assertEquals(before + 1, hits().size());
	}
}
