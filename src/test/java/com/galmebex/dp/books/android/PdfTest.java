/*
 * Exercises the PDF reader on the first book of the main page, opened with the intent that
 * openFirstBook returns. Helpers read the page counter, send a back key release, open one of the
 * catalog's three tabs and read one row's text. The tests cover outline and seek-bar navigation,
 * closing the file when the reader is left, bookmarks, the note lifecycle with its prompts,
 * brightness and reading direction, resuming a remembered page, and a file that is not a PDF. Each
 * test starts its own stub server and stops it afterwards.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import backend.BackendServer;

import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.fridayreading.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J43–J49: the PDF reader on a book downloaded from the server (3 chapters, 6 pages). */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {
	private BackendServer server;
	/**
	 * Kept so that tests can start the reader again with the same intent and find the book's file
	 * from its bookData extra.
	 */
	private Intent book;
	private Activity reader;

	@Before
	public void start() throws Exception {
		server = AppHost.server();
		Activity main = AppHost.next(AppHost.launch(), 2000);
		book = AppHost.openFirstBook(main, false);
		reader = AppHost.start(book);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The counter reads "current/last" with zero-based pages, so a book of 6 pages shows "0/5"
	 * when it opens.
	 */
	private String counter() {
		return ((TextView) reader.findViewById(R.id.pdf_tv_page)).getText().toString();
	}

	/**
	 * Calls onKeyUp directly. The tests use it to close an open panel and, once no panel is open,
	 * to leave the reader.
	 */
	private void back() {
		reader.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Tab 0 is the outline, 1 the bookmarks and 2 the notes. The list button is tapped first so
	 * the catalog is showing, and the same catalog_list view is returned for every tab.
	 */
	private ListView catalogTab(int tab) {
		reader.findViewById(R.id.pdf_ib_list).performClick();
		reader.findViewById(new int[] {R.id.catalog_btn_catelog, R.id.catalog_btn_tag, R.id.catalog_btn_note}[tab]).performClick();
		return (ListView) reader.findViewById(R.id.catalog_list);
	}

	/**
	 * Builds a fresh row view from the adapter, so the text comes from the adapter's data even if
	 * the list has not laid that row out.
	 */
	private static String row(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.catalog_row_tv)).getText().toString();
	}

	@Test
	public void opensWithItsPageCountAndOutlineEntriesGoToTheirPages() throws Exception {
		assertEquals("0/5", counter());
		SeekBar seek = (SeekBar) reader.findViewById(R.id.pdf_seekbar);
		// The seek bar's maximum equals the last page index, so each progress value is one page
		// index.
		assertEquals(5, seek.getMax());
		ListView outline = catalogTab(0);
		assertEquals(3, outline.getAdapter().getCount());
		assertEquals("Letters", row(outline, 1));
		// Entry 2 of the three outline entries goes to page index 4, and the seek bar follows to
		// 4.
		outline.performItemClick(null, 2, 0);
		assertEquals("4/5", counter());
		assertEquals(4, seek.getProgress());

		seek.setProgress(1);
		// The test calls the stop-tracking callback by hand after setProgress, as a finger lifting
		// off would, and only then reads the counter.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals("1/5", counter());

		String file = ((BookData) book.getSerializableExtra("bookData")).getPathOpenFile();
		// The book's file is held open while it is being read and must no longer be open once the
		// reader is backed out of and ended.
		assertTrue(AppHost.isOpen(file));
		back();
		AppHost.end(reader);
		assertFalse(AppHost.isOpen(file)); // leaving the reader closes the book
	}

	@Test
	public void bookmarkTogglesAndIsListed() {
		// The like button marks the current page and shows the page-tag icon; tapping that icon
		// later removes the mark and hides it again.
		reader.findViewById(R.id.pdf_ib_like).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.pdf_iv_pagetag).getVisibility());
		assertEquals(1, catalogTab(1).getAdapter().getCount());
		back();
		reader.findViewById(R.id.pdf_iv_pagetag).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.pdf_iv_pagetag).getVisibility());
	}

	@Test
	public void notesAreAddedEditedMailedAndDeletedWithTheirPrompts() {
		reader.findViewById(R.id.pdf_ib_note).performClick();
		// The note panel names the current page, page 0 here, the same index the counter uses.
		assertEquals("第 0 頁", ((TextView) reader.findViewById(R.id.note_tv_pagenum)).getText().toString());
		EditText text = (EditText) reader.findViewById(R.id.note_et);
		text.setText("港口的描寫");
		// Backing out with unsaved text raises the discard prompt; its negative button keeps the
		// note open, so the following ok saves it.
		back();
		AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否放棄未保存筆記？", ((TextView) discard.findViewById(android.R.id.message)).getText().toString());
		discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		reader.findViewById(R.id.note_ib_ok).performClick();
		AppHost.settle();
		assertEquals("筆記已儲存！", ShadowToast.getTextOfLatestToast());

		ListView notes = catalogTab(2);
		assertEquals(1, notes.getAdapter().getCount());
		reader.findViewById(R.id.catalog_btn_output).performClick();
		// The output button starts a chooser that wraps the compose intent in EXTRA_INTENT; its
		// subject carries the book title and its body the note text.
		Intent mail = shadowOf(reader).getNextStartedActivity();
		Intent compose = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("書名：海邊的信", compose.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(compose.getStringExtra(Intent.EXTRA_TEXT).contains("港口的描寫"));

		// Tapping a note row loads that note back into the same EditText, and saving again makes
		// row 0 show the edited text.
		notes.performItemClick(null, 0, 0);
		assertEquals("港口的描寫", text.getText().toString());
		text.setText("港口與燈塔");
		reader.findViewById(R.id.note_ib_ok).performClick();
		assertTrue(row(catalogTab(2), 0).contains("港口與燈塔"));
		((ListView) reader.findViewById(R.id.catalog_list)).performItemClick(null, 0, 0);
		reader.findViewById(R.id.note_ib_delete).performClick();
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否刪除此筆記？", ((TextView) delete.findViewById(android.R.id.message)).getText().toString());
		// Confirming the delete prompt removes the only note, so the notes tab ends up empty.
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals(0, catalogTab(2).getAdapter().getCount());
	}

	@Test
	public void settingsSetBrightnessAndTurnTheReadingDirection() {
		reader.findViewById(R.id.pdf_ib_text).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.pdf_setting_block).getVisibility());
		((SeekBar) reader.findViewById(R.id.pdf_setting_light_sb)).setProgress(77);
		// The brightness bar writes the system SCREEN_BRIGHTNESS setting, which is read back with
		// -1 as the default so a missing value fails the check.
		assertEquals(77, Settings.System.getInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		Switch direction = (Switch) reader.findViewById(R.id.pdf_setting_sw_readmode);
		SeekBar seek = (SeekBar) reader.findViewById(R.id.pdf_seekbar);
		float before = seek.getRotation();
		direction.setChecked(!direction.isChecked());
		back();
		assertEquals(View.GONE, reader.findViewById(R.id.pdf_setting_block).getVisibility());
		// Turning the direction switch rotates the seek bar by half a turn whichever way it
		// started, hence the absolute difference of 180.
		assertEquals(180f, Math.abs(seek.getRotation() - before), 0f);
	}

	@Test
	public void reopeningAsksToResumeWhenRememberingIsOn() {
		reader.findViewById(R.id.pdf_ib_text).performClick();
		((Switch) reader.findViewById(R.id.pdf_setting_sw_position)).setChecked(true);
		// Back closes the settings panel. Outline entry 1 then moves the reader to page index 2,
		// the page the resume prompt later names.
		back();
		catalogTab(0).performItemClick(null, 1, 0);
		back();
		back();
		// The first back closes the catalog and the second leaves the reader.
		assertTrue(reader.isFinishing());

		// With remembering on, starting the same book again asks to resume; the positive button
		// restores the counter to "2/5".
		reader = AppHost.start(book);
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("上次閱讀到第 2 頁，是否繼續進度？", ((TextView) resume.findViewById(android.R.id.message)).getText().toString());
		resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals("2/5", counter());
	}

	@Test
	public void aFileThatIsNotAPdfClosesTheReader() throws Exception {
		BookData data = (BookData) book.getSerializableExtra("bookData");
		// Overwrites the downloaded file with bytes that are not a PDF before the reader is
		// started again.
		Files.write(new File(data.getPathOpenFile()).toPath(), "not a pdf".getBytes());
		reader = AppHost.start(book);
		assertTrue(reader.isFinishing());
		assertEquals("", counter()); // nothing goes on with the unopened book
	}
}
