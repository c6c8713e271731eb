package com.galmebex.dp.books.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendServer;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.fridayreading.android.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Plays the Android host's part for the start example and the tests. */
public class AppHost {
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Starts the back-end replacement on 127.0.0.1:80 from its data file. */
	public static BackendServer server() {
		try {
			BackendServer server = new BackendServer("stubs/backend-data.json");
			server.start(80);
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the app's background work: its threads and the UI thread's queue. */
	public static void settle() {
		for (int i = 0, idle = 0; i < 100 && idle < 6; i++) {
			idle = ShadowLooper.shadowMainLooper().isIdle() ? idle + 1 : 0;
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Lets the app work until a condition holds (at most ten seconds). */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		settle();
		return condition.getAsBoolean();
	}

	/** Plays a WebView's request: sends the CookieManager's cookies, stores the ones set, follows no redirect. */
	public static String fetch(String url, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(new java.net.URI(url).toASCIIString()).openConnection();
			c.setInstanceFollowRedirects(false);
			String cookies = CookieManager.getInstance().getCookie(url);
			if (cookies != null) c.setRequestProperty("Cookie", cookies);
			if (form != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(form.getBytes("UTF-8"));
			}
			for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
				if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
				for (String cookie : header.getValue()) CookieManager.getInstance().setCookie(url, cookie);
			}
			InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : null;
			return in == null ? c.getHeaderField("Location") : new String(in.readAllBytes(), "UTF-8");
		} catch (IOException | java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Plays the login page: posts the form, then lets the page report itself as the app asks it to. */
	public static void webLogin(Activity login, String account, String password) throws Exception {
		WebView wv = (WebView) login.findViewById(R.id.login_wv);
		String next = fetch(SuperURL.getLoginURL(login), "account=" + account + "&password=" + password);
		String html = fetch(next, null);
		shadowOf(wv).getWebViewClient().onPageStarted(wv, next, null);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, next);
		final Object viewer = shadowOf(wv).getJavascriptInterface("HtmlViewer");
		final Method showHTML = viewer.getClass().getMethod("showHTML", String.class, String.class);
		showHTML.setAccessible(true);
		Thread bridge = new Thread(() -> { // the WebView calls page interfaces on its own thread
			try {
				showHTML.invoke(viewer, next, "<html>" + html + "</html>");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		bridge.start();
		bridge.join();
		settle();
	}

	/** Logs in from the store home as a user does: the shelf button, the login page, this device's name. */
	public static void login(Activity main, String account, String password) throws Exception {
		main.findViewById(R.id.main_btn_shelf).performClick();
		Activity login = next(main, 100);
		webLogin(login, account, password);
		if (login.findViewById(R.id.login_nameblock).getVisibility() == View.VISIBLE) {
			login.findViewById(R.id.device_name_btn_save).performClick();
			settle();
		}
		resume(main);
		settle();
	}

	/** Opens a package's shelf from its store page, as the shelf button does. */
	public static Activity openShelf(Activity main, String pid) {
		resume(main);
		WebView store = (WebView) main.findViewById(R.id.main_wv);
		shadowOf(store).getWebViewClient().onPageFinished(store, SuperURL.domain + "/FETBook/mobile/MobilePackage.do?pid=" + pid);
		main.findViewById(R.id.main_btn_shelf).performClick();
		Activity shelf = next(main, 100);
		settle();
		return shelf;
	}

	/** The book cells a shelf shows, group by group, as its grid or list binds them. */
	public static List<View> shelfCells(Activity shelf) {
		ExpandableListView list = (ExpandableListView) shelf.findViewById(R.id.shelf_elist);
		List<View> cells = new ArrayList<View>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View child = adapter.getChildView(g, c, false, null, list);
				GridView grid = (GridView) child.findViewById(R.id.shelf_item_gridview);
				if (grid == null) {
					cells.add(child);
				} else {
					for (int i = 0; i < grid.getAdapter().getCount(); i++) cells.add(grid.getAdapter().getView(i, null, grid));
				}
			}
		}
		return cells;
	}

	/** The books of a shelf in grid mode, in the order shown. */
	public static List<BookData> shelfBooks(Activity shelf) {
		ExpandableListView list = (ExpandableListView) shelf.findViewById(R.id.shelf_elist);
		List<BookData> books = new ArrayList<BookData>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			GridView grid = (GridView) adapter.getChildView(g, 0, false, null, list).findViewById(R.id.shelf_item_gridview);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) books.add((BookData) grid.getAdapter().getItem(i));
		}
		return books;
	}

	/** Logs alice in, downloads the first book of the free shelf (PDF or EPUB) and taps it: the reader's intent. */
	public static Intent openFirstBook(Activity main, boolean epub) throws Exception {
		login(main, "alice", "alice123");
		Activity shelf = openShelf(main, "1");
		if (epub) {
			shelf.findViewById(R.id.shelf_btn_epub).performClick();
			settle();
		}
		BookData book = shelfBooks(shelf).get(0);
		GlobalVariable global = (GlobalVariable) main.getApplication();
		shelfCells(shelf).get(0).performClick();
		waitFor(() -> !global.isDownloading(book));
		shelfCells(shelf).get(0).performClick();
		waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
		return shadowOf(shelf).getNextStartedActivity();
	}

	/** Grants what a user grants, then starts the launcher activity of the manifest. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launcher);
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			controllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The system ends an activity that finished: it is paused, stopped and destroyed. */
	public static void end(Activity activity) {
		if (activity.isFinishing()) controllers.get(activity).pause().stop().destroy();
	}

	/** The user comes back to an activity that was left open. */
	public static void resume(Activity activity) {
		controllers.get(activity).pause().resume();
	}

	/** Lets time pass on the UI thread, then starts the next activity that one asked for, or null. */
	public static Activity next(Activity from, long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Whether this process holds a file open, as the system lists it. */
	public static boolean isOpen(String path) throws IOException {
		String wanted = new java.io.File(path).getCanonicalPath();
		try (java.nio.file.DirectoryStream<java.nio.file.Path> fds = java.nio.file.Files.newDirectoryStream(java.nio.file.Paths.get("/proc/self/fd"))) {
			for (java.nio.file.Path fd : fds) {
				try {
					if (java.nio.file.Files.readSymbolicLink(fd).toString().equals(wanted)) return true;
				} catch (IOException e) { // closed meanwhile
				}
			}
		}
		return false;
	}

	/** The texts of the visible TextViews and Buttons of an activity. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
