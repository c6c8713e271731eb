/*
 * Tests the EPUB reader under Robolectric on a three-chapter book from the stub back end. Each
 * test starts the server, launches the app and logs in through AppHost. It then downloads the
 * first book of the free shelf in EPUB mode and opens the reader from the intent that tap
 * produces. Robolectric's WebViews run no script, so playPages, select and tap act as the page:
 * they report loads as finished and call JsBridge methods as the page's JavaScript would.
 * Assertions read reader state from the views and from ReaderManager.getInstance(). The last test
 * instead runs the HTML the app assembled in headless Chromium, to check the page script itself.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.BackendServer;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.reader.epub.ReaderManager;
import com.galmebex.dp.books.android.reader.epub.manager.JsBridge;
import com.galmebex.dp.books.android.shelf.ContentParser;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.view.UdnWebView;
import com.galmebex.dp.books.fridayreading.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * J34–J40: the EPUB reader on a book from the server (3 chapters). Robolectric's WebView runs no
 * script, so the test plays the page: it reports each loaded page finished and answers the app's
 * calls as the page's JavaScript does.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubTest {
	/**
	 * playPages visits these views in this order; epub_backweb1 is the one treated as the counting
	 * page, and the other three are the reading views.
	 */
	private static final int[] VIEWS = {R.id.epub_backweb1, R.id.epub_wv1, R.id.epub_wv2, R.id.epub_wv3};
	private BackendServer server;
	private Intent book;
	private Activity reader;
	/**
	 * Keyed by view id, this holds the load record each view last reported. Records are compared
	 * by identity, so a view is reported again only after it gets a new loadDataWithBaseURL.
	 */
	private final Map<Integer, Object> played = new HashMap<Integer, Object>();
	/**
	 * Tests call this bridge's methods directly to give the answers the page's script would give.
	 */
	private final JsBridge page = JsBridge.getInstance();

	@Before
	public void start() throws Exception {
		// The stub back end must be listening before launch, because login and the book download
		// both go through it.
		server = AppHost.server();
		// Lets two seconds of UI time pass, then starts the activity the launcher activity asked
		// for.
		Activity main = AppHost.next(AppHost.launch(), 2000);
		// The reader intent is kept so that open() can start a fresh reader on the same downloaded
		// book, for example after back() in the resume and settings tests.
		book = AppHost.openFirstBook(main, true);
		open();
	}

	@After
	public void stop() {
		server.stop();
	}

	private void open() {
		// AppHost.end only pauses, stops and destroys an activity that is finishing, so a reader
		// left open is not torn down here.
		if (reader != null) AppHost.end(reader);
		// The new reader has new views, so records from the old ones no longer apply.
		played.clear();
		reader = AppHost.start(book);
		playPages();
	}

	/** Chapter i of the sample book has 6(i+1) paragraphs; its page counts 2(i+1) pages. */
	private static int pagesOf(String html) {
		// Splitting on the paragraph tag gives one more piece than there are paragraphs. For
		// chapter 0, 6 paragraphs give 7 pieces and 7 / 3 = 2 pages; for chapter 2, 18 give 19 and
		// 19 / 3 = 6.
		return html.split("<p id=").length / 3;
	}

	/** Each view given new HTML reports it loaded; the counting page answers countNumPage. */
	private void playPages() {
		// Each round reports every newly loaded view, then lets 1.1 s of UI time pass and settles,
		// so delayed reader work can load further pages. The loop stops after a round with nothing
		// new, but never before round 3, and in any case after 30 rounds.
		for (int round = 0; round < 30; round++) {
			boolean loaded = false;
			for (int id : VIEWS) {
				WebView view = (WebView) reader.findViewById(id);
				// A view id missing from the layout gives null and is skipped like a view with
				// nothing loaded.
				ShadowWebView.LoadDataWithBaseURL data = view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL();
				// Identity comparison: the same record seen again means this view has nothing new
				// to report.
				if (data == null || data == played.get(id)) continue;
				played.put(id, data);
				loaded = true;
				shadowOf(view).getWebViewClient().onPageFinished(view, data.baseUrl);
				// Only the back view answers the page count. It passes the view's tag as an
				// Integer and the page count derived from the HTML it received.
				if (id == R.id.epub_backweb1) page.collectNumPage((Integer) view.getTag(), pagesOf(data.data));
			}
			// A plain settle would not run messages posted with a delay; this advances the clock
			// past them.
			ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
			AppHost.settle();
			// A round that found nothing new ends the loop, but only once rounds 0 to 2 are done.
			if (!loaded && round > 2) break;
		}
	}

	private String text(int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	@Test
	public void opensDecryptsAndCountsItsChaptersWithTheirTitles() throws Exception {
		WebView first = (WebView) reader.findViewById(R.id.epub_wv1);
		String html = shadowOf(first).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("港口，第 1 段"));
		assertTrue(html.contains("<html id='udn_document'") && html.contains("android.selection"));
		assertFalse(first.getSettings().getAllowUniversalAccessFromFileURLs()); // the book's script stays in its files
		// The three chapters have 2 + 4 + 6 = 12 pages, so the seek bar runs over positions 0 to
		// 11.
		assertEquals(2 + 4 + 6 - 1, ((SeekBar) reader.findViewById(R.id.epub_seekbar)).getMax());
		reader.findViewById(R.id.epub_ib_list).performClick();
		ListView catalog = (ListView) reader.findViewById(R.id.catalog_list);
		assertEquals(3, catalog.getAdapter().getCount());
		assertEquals("信件", ((TextView) catalog.getAdapter().getView(1, null, catalog).findViewById(R.id.catalog_row_tv)).getText().toString());
		// isOpen lists /proc/self/fd, so each chapter file the parser read must no longer be held
		// by the process.
		for (String chapter : ContentParser.html_file_name) assertFalse(chapter, AppHost.isOpen(chapter)); // read and closed
	}

	@Test
	public void aChapterThatCannotBeReadGivesNoChapter() throws Exception {
		BookData data = (BookData) book.getSerializableExtra("bookData");
		String ncx = data.getPathUnpack((GlobalVariable) reader.getApplication()) + "/OEBPS/toc.ncx";
		ContentParser parser = new ContentParser(ncx, data.getKey());
		assertTrue(parser.getHtmlByChapter(0).contains("港口，第 1 段"));
		// Chapter 1's file now holds bytes that are not the chapter, and the parser must answer
		// null rather than throw.
		Files.write(new File(ContentParser.html_file_name[1]).toPath(), "damaged".getBytes());
		assertNull(parser.getHtmlByChapter(1));
		new File(ContentParser.html_file_name[2]).delete();
		assertNull(parser.getHtmlByChapter(2));
		// html_file_name is static on ContentParser, so building a parser on a missing toc also
		// changes what the earlier parser reads.
		new ContentParser(ncx + ".missing", data.getKey());
		assertNull(parser.getHtmlByChapter(0)); // not the chapter of the book read before
	}

	/**
	 * Returns the first visible reading view, or epub_wv1 when none of the three is visible.
	 */
	private UdnWebView focused() {
		for (int id : new int[] {R.id.epub_wv1, R.id.epub_wv2, R.id.epub_wv3}) {
			UdnWebView view = (UdnWebView) reader.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) return view;
		}
		return (UdnWebView) reader.findViewById(R.id.epub_wv1);
	}

	/** The page reports a selection; the user taps an item of the menu it shows. */
	private void select(String item) {
		// Plays the page's selection report: a range string, the selected text and two rectangle
		// JSON objects. The app answers with a popup menu, which is then read as the latest popup
		// window.
		focused().tsjiSelectionChanged("0/5:2,0/5:8", "海風吹過港口",
				"{\"left\":20,\"top\":40,\"right\":120,\"bottom\":60}", "{\"left\":20,\"top\":40,\"right\":120,\"bottom\":60}");
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Every child of the menu is assumed to be a TextView; the one whose label matches the
		// item is clicked.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (((TextView) menu.getChildAt(i)).getText().toString().equals(item)) menu.getChildAt(i).performClick();
		}
		AppHost.settle();
	}

	/** A tap on the page; the page's thread says what lies under it. */
	private void tap(final String underTouch) throws Exception {
		// This thread stands in for the page's script thread. It starts before the touch, waits
		// 100 ms, then confirms what lies under the finger.
		Thread js = new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			// With no answer, the tap runs the app's path for a page that stays silent.
			if (underTouch != null) page.confirmTouchSynchronizedly(underTouch); // null: the page does not answer
		});
		js.start();
		// Down at time 0 and up at time 50 ms are at the same point (200, 300), so the pair reads
		// as a single tap.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0);
		((View.OnTouchListener) reader).onTouch(focused(), down);
		// The join makes sure the page's answer, if any, is in before the tap-up reaches the
		// gesture listener.
		js.join();
		((GestureDetector.OnGestureListener) reader).onSingleTapUp(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200, 300, 0));
	}

	private void back() {
		// The back key is delivered straight to onKeyUp; the tests then check whether the reader
		// is finishing.
		reader.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private ListView catalogTab(int tab) {
		reader.findViewById(R.id.epub_ib_list).performClick();
		// Tab 0 is the chapter catalog, 1 the bookmarks and 2 the notes; an index outside 0 to 2
		// throws.
		reader.findViewById(new int[] {R.id.catalog_btn_catelog, R.id.catalog_btn_tag, R.id.catalog_btn_note}[tab]).performClick();
		return (ListView) reader.findViewById(R.id.catalog_list);
	}

	@Test
	public void seekBarAndCatalogMoveThroughPagesAndChaptersAndTheReaderResumes() {
		SeekBar seek = (SeekBar) reader.findViewById(R.id.epub_seekbar);
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		// With chapters of 2, 4 and 6 pages, positions 0–1 are chapter 0, 2–5 chapter 1 and 6–11
		// chapter 2. Position 7 therefore lands in chapter index 2.
		seek.setProgress(7);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		playPages();
		assertEquals(2, ReaderManager.getInstance().getCurrChapterIndex());
		assertEquals("退潮", text(R.id.epub_tv_chapter));

		// Row 1 of the catalog is chapter index 1, the one titled 信件.
		catalogTab(0).performItemClick(null, 1, 0);
		playPages();
		assertEquals(1, ReaderManager.getInstance().getCurrChapterIndex());
		assertEquals("信件", text(R.id.epub_tv_chapter));

		// Position 6 is the first page of chapter 2, which the resume prompt later restores.
		seek.setProgress(6);
		back();
		assertTrue(reader.isFinishing());
		open();
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("上次閱讀到 55 %，是否繼續進度？", ((TextView) resume.findViewById(android.R.id.message)).getText().toString());
		// Accepting the prompt must bring back both the seek position and the chapter.
		resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		playPages();
		assertEquals(6, seek.getProgress());
		assertEquals(2, ReaderManager.getInstance().getCurrChapterIndex());
	}

	@Test
	public void bookmarkIsAddedListedAndRemoved() {
		reader.findViewById(R.id.epub_ib_like).performClick();
		// The bookmark button asks the page for its anchor through a loaded script URL.
		// receiveBookmark then plays the page's reply.
		assertTrue(shadowOf(focused()).getLastLoadedUrl().contains("transitPageAnchor()"));
		page.receiveBookmark(0, "udn1", 0, 30, 12);
		AppHost.settle();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.epub_iv_pagetag).getVisibility());
		assertEquals(1, catalogTab(1).getAdapter().getCount());
		back();
		// After back() has closed the catalog, tapping the page-tag icon removes the bookmark.
		// Both the icon and the bookmark list must then go.
		reader.findViewById(R.id.epub_iv_pagetag).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.epub_iv_pagetag).getVisibility());
		assertEquals(0, catalogTab(1).getAdapter().getCount());
	}

	@Test
	public void marksAreDrawnRemovedAndKeptAcrossAPause() throws Exception {
		// Each menu choice is followed by the page's reply carrying the anchor id, the character
		// range and the text of the mark.
		select("劃線");
		page.receiveSelectionAsUnderlined("udn3", 2, 8, "海風吹過港口");
		select("螢光筆");
		page.receiveSelectionAsHighlighted("udn5", 0, 4, "第 2 段");
		AppHost.settle();

		back();
		open(); // the marks were saved on pause and are drawn again when the chapter loads
		assertEquals(1, ReaderManager.getInstance().getUnderlinesByChapterIndex(0).size());
		assertEquals(1, ReaderManager.getInstance().getHighlightsByChapterIndex(0).size());

		// The id names the underline added above, anchor udn3 from 2 to 8, so the app offers to
		// delete that mark.
		tap("span_SEP_udn3:2:8");
		AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("刪除劃記？", ((TextView) remove.findViewById(android.R.id.message)).getText().toString());
		remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// The app asks the page to clear the mark; receiveSelectionAsNone plays the page
		// confirming it, and only then is the underline gone.
		assertTrue(shadowOf(focused()).getLastLoadedUrl().contains("transitSelectionAsNone("));
		page.receiveSelectionAsNone("udn3", 2, 8);
		AppHost.settle();
		assertEquals(0, ReaderManager.getInstance().getUnderlinesByChapterIndex(0).size());

		// Clears earlier dialogs, so that any dialog seen afterwards can only come from the next
		// tap.
		ShadowAlertDialog.reset();
		tap(null); // no answer within the second: the mark tapped before is not taken again
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void notesAreWrittenEditedMailedAndDeleted() throws Exception {
		select("筆記");
		assertEquals(View.VISIBLE, reader.findViewById(R.id.epub_note_block).getVisibility());
		assertEquals("海風吹過港口", text(R.id.note_tv_string));
		// Plays the page's reply to the note choice, giving the anchor, range, selected text and
		// position of the note.
		page.receiveSelectionAsNote(0, "udn3", 2, 8, "海風吹過港口", "", 20, 40);
		((EditText) reader.findViewById(R.id.note_et)).setText("港口的風");
		reader.findViewById(R.id.note_ib_ok).performClick();
		AppHost.settle();
		assertEquals("筆記已儲存！", ShadowToast.getTextOfLatestToast());
		// Saving asks the page to group the note; reportNoteGroup answers with the group id "1234"
		// that the note marker below refers to.
		assertTrue(shadowOf(focused()).getLastLoadedUrl().contains("setupNoteGroup(0, 'udn3', 2, 8)"));
		page.reportNoteGroup("1234", 0, "udn3", 2, 8);

		ListView notes = catalogTab(2);
		assertEquals(1, notes.getAdapter().getCount());
		reader.findViewById(R.id.catalog_btn_output).performClick();
		// The output button starts a chooser, and the mail intent itself is carried in its
		// EXTRA_INTENT.
		Intent compose = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("書名：海邊的信", compose.getStringExtra(Intent.EXTRA_SUBJECT));
		back();

		tap("note_SEP_0-1234"); // the note's marker lists the notes of its line
		// The first item of the marker's list opens that note in the editor with its saved text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		EditText edit = (EditText) reader.findViewById(R.id.note_et);
		assertEquals("港口的風", edit.getText().toString());
		edit.setText("港口的晚風");
		reader.findViewById(R.id.note_ib_ok).performClick();
		AppHost.settle();
		assertEquals("港口的晚風", ReaderManager.getInstance().getNotes().get(0).getContent());
		page.reportNoteGroup("1234", 0, "udn3", 2, 8); // the page answers setupNoteGroup again

		// Reopens note 0 from the notes tab so it can be deleted there.
		catalogTab(2).performItemClick(null, 0, 0);
		reader.findViewById(R.id.note_ib_delete).performClick();
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否刪除此筆記？", ((TextView) delete.findViewById(android.R.id.message)).getText().toString());
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertTrue(shadowOf(focused()).getLastLoadedUrl().contains("removeNoteGroup("));
		assertEquals(0, catalogTab(2).getAdapter().getCount());
	}

	@Test
	public void settingsReloadTheChapterAndAreKept() {
		reader.findViewById(R.id.epub_ib_text).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.epub_setting_block).getVisibility());
		WebView first = (WebView) reader.findViewById(R.id.epub_wv1);
		reader.findViewById(R.id.epub_setting_ib_font4).performClick();
		AppHost.settle();
		// Font button 4 reloads the chapter with a 20px font size; night mode reloads it with a
		// black background.
		assertTrue(shadowOf(first).getLastLoadDataWithBaseURL().data.contains("font-size: 20px"));
		reader.findViewById(R.id.epub_setting_btn_modenight).performClick();
		AppHost.settle();
		assertTrue(shadowOf(first).getLastLoadDataWithBaseURL().data.contains("background-color: black"));
		((SeekBar) reader.findViewById(R.id.epub_setting_light_sb)).setProgress(90);
		// The brightness bar writes the system SCREEN_BRIGHTNESS setting directly.
		assertEquals(90, Settings.System.getInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

		back();
		back();
		open();
		// After reopening, the font size chosen before is still applied to the first chapter view.
		assertTrue(shadowOf((WebView) reader.findViewById(R.id.epub_wv1)).getLastLoadDataWithBaseURL().data.contains("font-size: 20px"));
	}

	/** Stand-ins for the page's two interfaces: each call is recorded, then a script drives the page. */
	private static final String STAND_IN = "<script>var calls = [];"
			+ "function rec(name) { return function () { calls.push([name].concat(Array.prototype.slice.call(arguments))); }; }"
			+ "var Android = {}, TextSelection = {};"
			+ "['collectNumPage','receiveBookmark','receiveAnchorPosition','receiveSelectionAsUnderlined'].forEach(function (n) { Android[n] = rec(n); });"
			+ "['startSelectionMode','selectionChanged','jsError'].forEach(function (n) { TextSelection[n] = rec(n); });"
			+ "function last(name) { for (var i = calls.length - 1; i >= 0; i--) if (calls[i][0] == name) return calls[i]; }</script>";

	/**
	 * The driver runs after the body is parsed, using the page's own WIDTH_VIEWPORT and
	 * TARGET_CHAPTER. It counts pages, resolves a bookmark's anchor back to a position, and
	 * long-touches inside the third paragraph. It then underlines that selection and resolves its
	 * anchor, and measures an added image. Finally it stores every recorded call as JSON in body's
	 * data-calls attribute, which --dump-dom then prints.
	 */
	private static final String DRIVER = "<script>document.documentElement.style.width = WIDTH_VIEWPORT + 'px'; countNumPage(TARGET_CHAPTER, 'vertical');"
			+ "transitBookmark(TARGET_CHAPTER); var b = last('receiveBookmark'); transitAnchorPosition(b[2], -1, b[3], b[3]);"
			+ "var p = document.getElementsByTagName('p')[2].getBoundingClientRect(); android.selection.longTouch(p.left + 30, p.top + 5);"
			+ "transitSelectionAsUnderlined(); var u = last('receiveSelectionAsUnderlined'); transitAnchorPosition(u[1], -1, u[2], u[3]);"
			+ "var img = document.body.appendChild(document.createElement('img')); calls.push(['img', getComputedStyle(img).maxWidth, getComputedStyle(img).maxHeight]);"
			+ "document.body.setAttribute('data-calls', JSON.stringify(calls));</script>";

	/** Runs a page the app assembled in headless Chromium; the calls its script made. */
	private static JSONArray runInBrowser(String html, File folder) throws Exception {
		// The folder passed in by the test is the book's Images folder, so the page file is
		// written beside the book's pictures.
		File file = new File(folder, "page-" + System.nanoTime() + ".html");
		// STAND_IN opens the head so both interfaces exist before any page script runs; DRIVER
		// goes just before the body ends.
		Files.write(file.toPath(), html.replace("<head>", "<head>" + STAND_IN).replace("</body>", DRIVER + "</body>").getBytes(StandardCharsets.UTF_8));
		// The browser window gets the page's own viewport size, rounded to whole pixels, so page
		// counts match the app's layout.
		Matcher size = Pattern.compile("WIDTH_VIEWPORT = ([0-9.]+);var HEIGHT_VIEWPORT = ([0-9.]+);").matcher(html);
		assertTrue(size.find());
		// A separate profile under the folder keeps each run apart; the browser's error output is
		// dropped.
		Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--no-first-run", "--user-data-dir=" + new File(folder, "profile"),
				"--window-size=" + Math.round(Float.parseFloat(size.group(1))) + "," + Math.round(Float.parseFloat(size.group(2))),
				"--dump-dom", file.toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// All output is read before waiting, so the browser cannot block on a full pipe.
		String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
		Matcher calls = Pattern.compile("data-calls=\"([^\"]*)\"").matcher(dom);
		assertTrue(dom, calls.find());
		// The dumped DOM escapes the attribute, so &quot; and &amp; are turned back before
		// parsing.
		return new JSONArray(calls.group(1).replace("&quot;", "\"").replace("&amp;", "&"));
	}

	/**
	 * Returns the most recent call with that name; when there is none, the error lists every
	 * recorded call.
	 */
	private static JSONArray call(JSONArray calls, String name) throws Exception {
		for (int i = calls.length() - 1; i >= 0; i--) if (calls.getJSONArray(i).getString(0).equals(name)) return calls.getJSONArray(i);
		throw new AssertionError(name + " not called: " + calls);
	}

	@Test
	public void pageScriptCountsPagesAndFindsItsAnchorsAgainInChromium() throws Exception {
		String first = shadowOf((WebView) reader.findViewById(R.id.epub_wv1)).getLastLoadDataWithBaseURL().data;
		String last = shadowOf((WebView) reader.findViewById(R.id.epub_backweb1)).getLastLoadDataWithBaseURL().data;
		File images = new File(((com.galmebex.dp.books.android.variable.BookData) book.getSerializableExtra("bookData"))
				.getPathUnpack((com.galmebex.dp.books.android.global.GlobalVariable) reader.getApplication()) + "/OEBPS/Images");
		JSONArray short_ = runInBrowser(first, images), long_ = runInBrowser(last, images);
		// Index 0 of a recorded call is its name, so index 2 is collectNumPage's second argument.
		// The back view's chapter must give more pages than the first view's chapter.
		assertTrue(call(long_, "collectNumPage").getInt(2) > call(short_, "collectNumPage").getInt(2));
		assertEquals("100%", call(short_, "img").getString(1)); // pictures fit the page
		assertEquals("100%", call(short_, "img").getString(2));

		// The driver's first three calls are expected to be the page count, the bookmark, and then
		// the anchor lookup made from that bookmark.
		JSONArray bookmark = call(short_, "receiveBookmark"), found = short_.getJSONArray(2);
		assertEquals("receiveAnchorPosition", found.getString(0));
		assertEquals(bookmark.getInt(4), found.getInt(1));
		assertEquals(bookmark.getInt(5), found.getInt(2));

		JSONArray underline = call(short_, "receiveSelectionAsUnderlined");
		JSONObject selected = new JSONObject(call(short_, "selectionChanged").getString(3));
		assertTrue(underline.getString(1).length() > 0 && underline.getInt(3) > underline.getInt(2));
		JSONArray position = call(short_, "receiveAnchorPosition");
		assertEquals(selected.getInt("left"), position.getInt(1));
		// The underline's anchor must resolve to where the selection was drawn: the same left
		// edge, and a top within 2 px.
		assertEquals(selected.getInt("top"), position.getInt(2), 2);
	}
}
