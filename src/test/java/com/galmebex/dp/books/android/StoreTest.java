/*
 * Drives the store screen under Robolectric against a local back end that each test starts and
 * stops. The set-up launches the app, takes the screen the launcher starts next, and keeps its
 * store WebView with the app's own WebViewClient. The view loads nothing, so tests play its part:
 * they fetch pages with AppHost.fetch and call the client's callbacks themselves. They then check
 * what the app does with the URLs, buttons and page bridge: titles, search URLs, dialogs, started
 * activities, the offline list and toasts.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import backend.BackendServer;

import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.global.WebAppInterface;
import com.galmebex.dp.books.android.login.LoginActivity;
import com.galmebex.dp.books.android.shelf.ShelfActivity;
import com.galmebex.dp.books.fridayreading.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J4–J10 and J16: the store's pages, search, shelf and buy buttons, offline list, page bridge, buy page. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private BackendServer server;
	private Activity main;
	private WebView store;
	private WebViewClient client;

	@Before
	public void start() {
		server = AppHost.server();
		// next idles the UI thread for 2000 ms and starts whatever activity the launcher asked for
		// in that time; if it asked for none, main is null and the lookups below fail.
		main = AppHost.next(AppHost.launch(), 2000);
		AppHost.settle();
		store = (WebView) main.findViewById(R.id.main_wv);
		// The app's own client, so calling its callbacks runs the app's reactions to page events.
		client = shadowOf(store).getWebViewClient();
	}

	@After
	public void stop() {
		// Each test binds port 80 again in start, so the server must be stopped here or the next
		// start cannot bind it.
		server.stop();
	}

	/** Plays the WebView: the page is fetched from the server, then reported finished. */
	private String open(String url) {
		String html = AppHost.fetch(url, null);
		// The fetch comes first so the cookies it stores are in place when the app reacts to the
		// finished URL, as with a real load.
		client.onPageFinished(store, url);
		return html;
	}

	@Test
	public void homeLinksPackagesAndAPackagePageNamesItselfAndSearchesWithinIt() {
		// The app loads the home page by itself on start; the last loaded URL shows it.
		assertEquals(SuperURL.HOME, shadowOf(store).getLastLoadedUrl());
		String home = open(SuperURL.HOME);
		// The closing quote makes the check match pid=2 exactly and not a longer id such as
		// pid=20.
		assertTrue(home.contains("MobilePackage.do?pid=2\""));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_btn_buy).getVisibility());

		open(SuperURL.domain + "/FETBook/mobile/MobilePackage.do?pid=1");
		// The title follows the package of the finished page; it is read from the page's URL,
		// since no HTML reaches the client.
		assertEquals("免費體驗館", ((TextView) main.findViewById(R.id.main_tv_title)).getText().toString());
		main.findViewById(R.id.main_ib_search).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_searchbar).getVisibility());
		((SearchView) main.findViewById(R.id.searchview)).setQuery("海邊", true);
		String url = shadowOf(store).getLastLoadedUrl();
		// The search URL is SEARCH plus the current package id from the page above (1), then the
		// query percent-encoded as UTF-8.
		assertEquals(SuperURL.SEARCH + "1&keyword=%E6%B5%B7%E9%82%8A", url);
		assertTrue(AppHost.fetch(url, null).contains("搜尋結果：2 本"));
		main.findViewById(R.id.main_ib_search).performClick();
		((SearchView) main.findViewById(R.id.searchview)).setQuery("R&D 部", true);
		// An unescaped ampersand would split the keyword parameter; the server echoing the whole
		// keyword, HTML-escaped as &amp;, shows it arrived intact.
		assertTrue(AppHost.fetch(shadowOf(store).getLastLoadedUrl(), null).contains("「R&amp;D 部」的搜尋結果"));
	}

	@Test
	public void storeLinksLoadOnceAndOtherSitesOpenInTheBrowser() {
		String page = SuperURL.domain + "/FETBook/mobile/MobilePackage.do?pid=2";
		// True means the app handled the URL itself; the last loaded URL then shows it called
		// loadUrl once rather than leaving it to the view.
		assertTrue(client.shouldOverrideUrlLoading(store, page)); // the app loads it, the view does not again
		assertEquals(page, shadowOf(store).getLastLoadedUrl());

		String other = "https://elsewhere.example/news";
		assertTrue(client.shouldOverrideUrlLoading(store, other));
		// A foreign link is also consumed but never loaded in the view; it goes out as an
		// ACTION_VIEW intent instead.
		assertEquals(page, shadowOf(store).getLastLoadedUrl());
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(other, browser.getDataString());
	}

	@Test
	public void shelfButtonOpensTheFreeShelfAndOffersSubscribingForAnUnpaidPackage() throws Exception {
		// Logging in first makes the shelf button open the shelf rather than the login page.
		AppHost.login(main, "alice", "alice123");
		open(SuperURL.domain + "/FETBook/mobile/MobilePackage.do?pid=1");
		main.findViewById(R.id.main_btn_shelf).performClick();
		assertEquals(ShelfActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		open(SuperURL.domain + "/FETBook/mobile/MobilePackage.do?pid=2");
		main.findViewById(R.id.main_btn_shelf).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// alice has not paid for package 2, so the button offers a subscription instead of the
		// shelf.
		assertEquals("立即訂閱，即可進入書櫃閱讀", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button is the subscribe choice; settling lets its work run before the
		// started intent is read.
		AppHost.settle();
		assertEquals(BuyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buyPageOffersPackagesButRecordsNoPaymentAndSendsLoginLinksToTheApp() throws Exception {
		AppHost.login(main, "alice", "alice123");
		// The page start alone switches screens: the app starts BuyActivity, which next picks up
		// after 100 ms.
		client.onPageStarted(store, SuperURL.BUY, null);
		Activity buy = AppHost.next(main, 100);
		assertEquals(BuyActivity.class, buy.getClass());
		WebView page = (WebView) buy.findViewById(R.id.buy_wv);
		assertEquals(SuperURL.BUY, shadowOf(page).getLastLoadedUrl());
		assertTrue(AppHost.fetch(SuperURL.BUY, null).contains("PayProduct.do?id=2"));
		// A non-null empty form makes this a POST with an empty body; the reply says not
		// subscribed and the account's order list stays empty.
		assertTrue(AppHost.fetch(SuperURL.BUY + "?id=2", "").contains("尚未訂閱"));
		assertTrue(server.data.accounts.get(0).orders.isEmpty());

		// Store pages open inside the buy page, while the login URL is sent to LoginActivity.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, SuperURL.HOME));
		assertEquals(SuperURL.HOME, shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, SuperURL.getLoginURL(buy));
		assertEquals(LoginActivity.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineTheMemberSeesTheirPackagesWithCovers() throws Exception {
		AppHost.login(main, "alice", "alice123");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app counts as offline; goMainPage then picks the offline
		// list.
		shadowOf(cm).setActiveNetworkInfo(null);
		((com.galmebex.dp.books.android.main.MainActivity) main).goMainPage();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_offlinemain).getVisibility());
		ListView list = (ListView) main.findViewById(R.id.offlinemain_list);
		// Only the free package is listed for alice.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("免費體驗館", ((TextView) row.findViewById(R.id.offlinemain_package_tv_title)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.offlinemain_package_iv)).getDrawable());
		row.findViewById(R.id.offlinemain_package_btn).performClick();
		assertEquals(ShelfActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pageBridgeToastsFromThePagesThread() throws Exception {
		final WebAppInterface bridge = (WebAppInterface) shadowOf(store).getJavascriptInterface("Android");
		// A real WebView calls page interfaces off the UI thread; settle runs the toast the call
		// posts to the main looper.
		Thread page = new Thread(() -> bridge.Preview("http://ebooks.example/preview/1001", "海邊的信"));
		page.start();
		page.join();
		AppHost.settle();
		assertEquals("開啟試閱: 海邊的信", ShadowToast.getTextOfLatestToast());
	}
}
