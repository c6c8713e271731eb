/*
 * Covers a package's shelf: each test starts a stub server, launches to main, logs in as alice and
 * opens package 1. Helpers read the shelf list's group headers, its cells and its books, and
 * titles gives each book's item ID, such as "1001". The tests cover listing and the offline cache,
 * filters, grouping, tags, search and modes, downloads with their licences, epub unpacking, a
 * cut-off download, books that fail to open, a package whose subscription has ended, and the
 * long-press menu. A test that stops the server to go offline starts a new one afterwards and
 * stores it in server.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import backend.BackendServer;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.main.MainActivity;
import com.galmebex.dp.books.android.manager.FileManager;
import com.galmebex.dp.books.android.reader.epub.EpubActivity;
import com.galmebex.dp.books.android.reader.pdf.PDFActivity;
import com.galmebex.dp.books.android.shelf.ShelfListAdapter;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.fridayreading.android.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** J21–J33 and J50: the shelf of a package, downloads with their licences, opening and returning books. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	/**
	 * Replaced by tests that restart the stub, so that stop always has the running instance to
	 * stop.
	 */
	private BackendServer server;
	/**
	 * The application object, used for download state and for building a book's licence, item and
	 * unpack paths.
	 */
	private GlobalVariable global;
	private Activity main;
	private Activity shelf;

	@Before
	public void start() throws Exception {
		server = AppHost.server();
		main = AppHost.next(AppHost.launch(), 2000);
		global = (GlobalVariable) main.getApplication();
		// The shelf is opened only after login, because its books and licences belong to the
		// member.
		AppHost.login(main, "alice", "alice123");
		shelf = openShelf("1");
	}

	@After
	public void stop() {
		server.stop();
	}

	private Activity openShelf(String pid) {
		return AppHost.openShelf(main, pid);
	}

	private ExpandableListView list() {
		return (ExpandableListView) shelf.findViewById(R.id.shelf_elist);
	}

	private List<View> cells() {
		return AppHost.shelfCells(shelf);
	}

	private List<BookData> books() {
		return AppHost.shelfBooks(shelf);
	}

	private List<String> groups() {
		List<String> names = new ArrayList<String>();
		ExpandableListAdapter adapter = list().getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Each group header is built fresh from the adapter and its text read, so the headers
			// are checked without the list laying them out.
			names.add(((TextView) adapter.getGroupView(g, true, null, list())).getText().toString());
		}
		return names;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (BookData book : books()) titles.add(book.getItemId());
		return titles;
	}

	private static void longPress(View cell) {
		assertTrue(cell.performLongClick()); // consumed, so the release is no tap
	}

	/**
	 * Tapping a cell that has not been downloaded starts the download. waitFor then polls until
	 * the application no longer reports the book as downloading, and the assertion fails the test
	 * if that never happens.
	 */
	private void download(View cell, BookData book, String type) {
		cell.performClick();
		assertTrue(AppHost.waitFor(() -> !global.isDownloading(book)));
	}

	@Test
	public void shelfListsThePackagesBooksAndReloadsAndShowsTheCacheOffline() {
		assertEquals("免費體驗館", ((TextView) shelf.findViewById(R.id.shelf_title)).getText().toString());
		// Package 1 shows the PDF books 1001 and 1003 at first, the same two that the pdf filter
		// gives further down.
		assertEquals(List.of("1001", "1003"), titles());
		shelf.findViewById(R.id.shelf_ib_reload).performClick();
		AppHost.settle();
		assertEquals(List.of("1001", "1003"), titles());

		ConnectivityManager cm = (ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and the stub stopped, a newly started shelf can only show what it
		// cached earlier.
		shadowOf(cm).setActiveNetworkInfo(null);
		server.stop();
		shelf = AppHost.start(new Intent(shelf, com.galmebex.dp.books.android.shelf.ShelfActivity.class));
		AppHost.settle();
		assertEquals(List.of("1001", "1003"), titles());
		// A new stub is started so that stop has a running server to stop.
		server = AppHost.server();
	}

	@Test
	public void filtersSortsTagsSearchAndModes() {
		// The shelf_btn_m filter shows only 1004. The epub filter shows 1002 and hides the
		// shelf_btn_m button, and the pdf filter restores 1001 and 1003.
		shelf.findViewById(R.id.shelf_btn_m).performClick();
		AppHost.settle();
		assertEquals(List.of("1004"), titles());
		shelf.findViewById(R.id.shelf_btn_epub).performClick();
		AppHost.settle();
		assertEquals(List.of("1002"), titles());
		assertEquals(View.GONE, shelf.findViewById(R.id.shelf_btn_m).getVisibility());
		shelf.findViewById(R.id.shelf_btn_pdf).performClick();
		AppHost.settle();
		assertEquals(List.of("1001", "1003"), titles());

		shelf.findViewById(R.id.shelf_btn_author).performClick();
		// Grouping by author makes one group per author name; grouping by section gives two groups
		// here.
		assertEquals(List.of("林小雨", "王大明"), groups());
		shelf.findViewById(R.id.shelf_btn_section).performClick();
		assertEquals(2, groups().size());

		shelf.findViewById(R.id.shelf_ib_tag).performClick();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.shelf_tag_block).getVisibility());
		ListView tags = (ListView) shelf.findViewById(R.id.shelf_tag_list);
		assertEquals("全部", ((TextView) tags.getAdapter().getView(0, null, tags).findViewById(R.id.tag_item_title)).getText().toString());
		// The tag is found by its label rather than a fixed position, since only the "all" entry
		// is checked to come first.
		int commerce = -1;
		for (int i = 0; i < tags.getAdapter().getCount(); i++) {
			if (((TextView) tags.getAdapter().getView(i, null, tags).findViewById(R.id.tag_item_title)).getText().toString().equals("商業")) commerce = i;
		}
		// Picking a tag closes the tag panel and keeps only the books with that tag, here 1003.
		tags.performItemClick(null, commerce, 0);
		assertEquals(View.GONE, shelf.findViewById(R.id.shelf_tag_block).getVisibility());
		assertEquals(List.of("1003"), titles());

		shelf.findViewById(R.id.shelf_ib_search).performClick();
		((SearchView) shelf.findViewById(R.id.searchview)).setQuery("林小雨", true);
		// A search gathers its matches under one result group, and an author's name matches that
		// author's books.
		assertEquals(List.of("搜尋結果"), groups());
		assertEquals(List.of("1001"), titles());

		shelf.findViewById(R.id.shelf_ib_mode).performClick();
		// The mode button switches the list to ShelfListAdapter, where a book that is not yet on
		// the device shows its not-downloaded label.
		assertTrue(list().getExpandableListAdapter() instanceof ShelfListAdapter);
		assertEquals("尚未下載", ((TextView) cells().get(0).findViewById(R.id.shelf_item_tv_download)).getText().toString());
	}

	@Test
	public void downloadSavesTheLicenceThenTheFileAndOpensTheBook() throws Exception {
		BookData book = books().get(0);
		View cell = cells().get(0);
		download(cell, book, "udf");
		// The licence file is saved and the book file is complete, so the cover is hidden and the
		// ready icon shown.
		assertTrue(new File(book.getPathLicense(global)).exists());
		assertTrue(book.isDownloaded(global, "udf"));
		assertTrue(cell.findViewById(R.id.shelf_item_cover).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.shelf_item_iv_ready).getVisibility());
		// The download also sends a broadcast whose bookID extra names the finished book.
		Intent done = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("1001", done.getStringExtra("bookID"));

		// Tapping a downloaded PDF book opens the PDF reader on a file that PDFBox loads as 6
		// pages.
		cells().get(0).performClick();
		AppHost.settle();
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), reader.getComponent().getClassName());
		BookData opened = (BookData) reader.getSerializableExtra("bookData");
		PDDocument pdf = PDDocument.load(new File(opened.getPathOpenFile()));
		assertEquals(6, pdf.getNumberOfPages());
		pdf.close();
	}

	@Test
	public void epubUnpacksAndOpensWithItsKey() {
		// The epub filter picks 1002. Its reader gets a 32-character key, and the unpacked book
		// holds OEBPS/toc.ncx.
		shelf.findViewById(R.id.shelf_btn_epub).performClick();
		AppHost.settle();
		BookData book = books().get(0);
		download(cells().get(0), book, "epub");
		cells().get(0).performClick();
		AppHost.settle();
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(EpubActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(32, ((BookData) reader.getSerializableExtra("bookData")).getKey().length());
		assertTrue(new File(book.getPathUnpack(global) + "/OEBPS/toc.ncx").exists());
	}

	@Test
	public void aDownloadCutShortLeavesNoBook() throws Exception {
		BookData book = books().get(0);
		download(cells().get(0), book, "udf");
		// Gives 600 bytes and then fails as if the connection dropped, so the save breaks partway
		// through.
		InputStream cut = new InputStream() {
			private int sent;

			@Override
			public int read() throws IOException {
				if (sent++ < 600) return 'x';
				throw new IOException("connection reset");
			}
		};
		// The save uses a 4096-byte buffer and must pass the IOException on. The book then no
		// longer counts as downloaded, even though it had been fully downloaded just before.
		assertThrows(IOException.class, () -> FileManager.saveBookFile(null, global, book, cut, 4096, "udf"));
		assertFalse(book.isDownloaded(global, "udf"));
	}

	@Test
	public void aBookWithoutItsLicenceKeyOrWithADamagedFileDoesNotOpen() throws Exception {
		BookData book = books().get(0);
		download(cells().get(0), book, "udf");
		java.nio.file.Path item = new File(book.getPathItems(global, "udf")).toPath();
		byte[] file = java.nio.file.Files.readAllBytes(item);
		// A damaged item file makes the tap show the cannot-open toast and start no reader.
		java.nio.file.Files.write(item, "damaged".getBytes());
		cells().get(0).performClick();
		AppHost.settle();
		assertEquals("無法開啟該書本", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(shelf).getNextStartedActivity());
		// The original bytes are put back so that only the broken licence is at fault in the
		// second half.
		java.nio.file.Files.write(item, file);
		java.nio.file.Files.write(new File(book.getPathLicense(global)).toPath(), "broken".getBytes());
		server.stop(); // offline licence only
		cells().get(0).performClick();
		AppHost.settle();
		server = AppHost.server();
		assertEquals("無法開啟該書本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidPackageBooksAreRefused() throws Exception {
		// Adds a package 2 order to the stub's first account, valid from 2000 to 2999.
		BackendServer.Order order = new BackendServer.Order();
		order.pag_id = "2";
		order.start_date = "2000-01-01";
		order.end_date = "2999-01-01";
		server.data.accounts.get(0).orders.add(order);
		// The drawer fetches the member's packages again; package 2 is now among them.
		AppHost.resume(main);
		main.findViewById(R.id.main_ib_drawer).performClick();
		AppHost.settle();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.drawer_list);
		// Child 1 of group 1 in the drawer is the package-2 row, which opens that package's shelf
		// with book 2001.
		drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		shelf = AppHost.next(main, 100);
		AppHost.settle();
		assertEquals(List.of("2001"), titles());
		// The order ends after the shelf is listed, so the download is refused: no licence or book
		// file is saved and the cover is hidden.
		order.end_date = "2001-01-01"; // the subscription has ended
		BookData book = books().get(0);
		View cell = cells().get(0);
		download(cell, book, "udf");
		assertFalse(book.isDownloaded(global, "udf"));
		assertFalse(new File(book.getPathLicense(global)).exists());
		assertEquals(View.GONE, cell.findViewById(R.id.shelf_item_cover).getVisibility());
	}

	@Test
	public void longClickReturnsABookOrOpensItsIntroduction() {
		BookData book = books().get(0);
		download(cells().get(0), book, "udf");
		longPress(cells().get(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The long-press menu has two items: 0 returns the book and 1 opens its introduction.
		assertEquals(2, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		View intro = shelf.findViewById(R.id.shelf_introduce);
		assertEquals(View.VISIBLE, intro.getVisibility());
		assertEquals("海邊的信", ((TextView) intro.findViewById(R.id.introduce_tv_name)).getText().toString());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.introduce_btn_read).getVisibility());
		// Back closes the introduction panel without leaving the shelf.
		shelf.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, intro.getVisibility());

		server.stop(); // no answer: the book stays
		longPress(cells().get(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.settle();
		server = AppHost.server();
		// With no answer to the return, a network toast is shown and the book stays downloaded.
		assertEquals("請重新確認網路連線", ShadowToast.getTextOfLatestToast());
		assertTrue(book.isDownloaded(global, "udf"));

		longPress(cells().get(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.settle();
		// A return that succeeds drops 1001 from the shelf, deletes its file and is recorded on
		// the stub account.
		assertEquals(List.of("1003"), titles());
		assertFalse(new File(book.getPathItems(global, "udf")).exists());
		assertTrue(server.data.accounts.get(0).returned.contains("1001"));

		shelf.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Backing out of the shelf starts the main activity.
		assertEquals(MainActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
	}
}
