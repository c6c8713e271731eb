/*
 * Runs the EPUB reading screen. It rotates three web views by chapter index modulo 3 and keeps
 * only the focused view, the one tagged with the current chapter, visible. Chapter HTML is built
 * off the UI thread by RequestPreloadTask instances queued on AsyncTask.SERIAL_EXECUTOR, which
 * load the current chapter and then its neighbours. Callbacks from ReaderManager drive the page
 * count, the seekbar, the labels, the catalog and the notes. Touches are resolved through the JS
 * bridge into deleting a mark, listing notes, flipping a chapter or showing the toolbar.
 * Underlines, highlights, notes, bookmarks and the last page are read from SyncManager at startup
 * and written back in onPause.
 */
package com.galmebex.dp.books.android.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.reader.CatalogParser;
import com.galmebex.dp.books.android.reader.EpubCatalogManager;
import com.galmebex.dp.books.android.reader.EpubNoteManager;
import com.galmebex.dp.books.android.reader.SyncManager;
import com.galmebex.dp.books.android.reader.epub.manager.JsBridge;
import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;
import com.galmebex.dp.books.android.shelf.ContentParser;
import com.galmebex.dp.books.android.util.UtilDate;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.sync.PositionModel;
import com.galmebex.dp.books.android.view.UdnWebView;
import com.galmebex.dp.books.fridayreading.android.R;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class EpubActivity extends BaseActivity implements
		UdnWebView.UdnWebViewListener, ReaderManager.ReaderManagerListener,
		GestureDetector.OnGestureListener, View.OnTouchListener,
		UdnWebView.OnScrollChangedCallback {
	/**
	 * Static and shared by any reader of EpubActivity.density; it stays 0 until an onCreate has
	 * run.
	 */
	public static float density = 0;

	// view
	private RelativeLayout actionbar, seekbar, layoutMain;
	/**
	 * Each chapter maps to one of these views through getReaderViewByChapter (index % 3), so any
	 * three consecutive chapters, such as the previous, current and next, always sit in different
	 * views.
	 */
	private UdnWebView mWebView1, mWebView2, mWebView3;

	/**
	 * backWebView is handed to the manager as the page-counting view in didReadyCounting.
	 */
	private WebView backWebView, backWebView2;
	private ImageButton ib_back, ib_catalog, ib_video, ib_text, ib_like;
	private TextView tv_catalog, tv_page, tv_percent;

	private ImageView iv_pageTag;
	private Animation fadeIn;
	private SeekBar mSeekbar;
	private BookData bookData;
	private ReaderSeekHelper seekHelper;
	private SyncManager syncManager;

	/**
	 * Built in prepareReader as "EPUB_" + user UID + "_" + item id and passed to SyncManager. For
	 * example, UID 42 and item A1 give "EPUB_42_A1".
	 */
	private String key = "";

	private View settingBlock, catalogBlock, noteBlock;
	private EPUBSettingManager settingManager;
	private EpubCatalogManager catalogManager;
	private EpubNoteManager noteManager;

	/**
	 * Starts as mWebView1 and is replaced in bringToStage. Bookmark, underline, highlight and note
	 * requests, along with JS hit tests, all target this view.
	 */
	private UdnWebView readerViewFocused = null;

	/**
	 * Keyed by item id and read by evaluateReadingProgressMeta. Without an entry the reader starts
	 * at chapter 0, page 0.
	 */
	private HashMap<String, PositionAnchorModel> progressMap = new HashMap<String, PositionAnchorModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.epub_main);
		// 初始化
		initFindViewById();
		density = global.getDeviceDensity();

		// After a recreation the saved bundle wins; on a fresh start the book comes from the
		// launching intent's "bookData" extra.
		if (savedInstanceState == null)
			this.bookData = (BookData) getIntent().getExtras().getSerializable(
					"bookData");
		else
			this.bookData = (BookData) savedInstanceState
					.getSerializable("bookData");

		// With no book the activity finishes, and none of the managers below are created.
		if (this.bookData == null)
			finish();
		else {
			// initManager must run before checkLoadItem and prepareReader, because both call
			// this.manager, which it creates. Its setModeColor also needs the views bound just
			// above.
			initManager();
			// 上方「影音」連結暫不使用
			this.ib_video.setVisibility(View.GONE);

			// checkLoadItem fails on an empty license key or on any exception while building the
			// parsers. The toast then changes with network state.
			if (checkLoadItem()) {
				// The wait dialog stays up until didPageCalculated hides it.
				showWaitAlertDialog(getString(R.string.getData));
				// 準備閱讀器
				this.prepareReader();
				// initSyncData has to follow prepareReader, which is where syncManager is created.
				this.defineViewportSize();
				// 取得紀錄 & 更新至畫面
				this.initSyncData();
			} else {
				String msg = checkNetworks() ? "請重新下載"
						: "請於網路連線時，重新下載";
				showToast("文檔有誤。" + msg);
				finish();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the book under the same key onCreate reads on recreation.
		outState.putSerializable("bookData", this.bookData);
	}

	/**
	 * Reads four lists from SyncManager under keys "l" (underlines), "p" (highlights), "n" (notes)
	 * and "b" (bookmarks), the same keys onPause writes. Each list becomes a map keyed by meta
	 * hash, so anchors with a duplicate hash keep only the last one. A null list skips its setter
	 * and leaves the manager's own state in place.
	 */
	@SuppressWarnings("unchecked")
	private void initSyncData() {

		Type type = null;
		ArrayList<PositionAnchorModel> anchors = null;
		HashMap<String, PositionAnchorModel> models = null;

		// 底線
		type = new TypeToken<ArrayList<PositionAnchorModel>>() {
		}.getType();
		// A Gson TypeToken carries the generic ArrayList<PositionAnchorModel> type, which a plain
		// Class cannot express.
		anchors = (ArrayList<PositionAnchorModel>) this.syncManager.getEpubSyncData("l", type);
		if (anchors != null) {
			models = new HashMap<String, PositionAnchorModel>();
			for (PositionAnchorModel anchor : anchors)
				models.put(anchor.getMetaHash(), anchor);
			this.manager.setUnderlines(models);
		}
		// 螢光筆
		type = new TypeToken<ArrayList<PositionAnchorModel>>() {
		}.getType();
		anchors = (ArrayList<PositionAnchorModel>) this.syncManager
				.getEpubSyncData("p", type);
		if (anchors != null) {
			models = new HashMap<String, PositionAnchorModel>();
			for (PositionAnchorModel anchor : anchors)
				models.put(anchor.getMetaHash(), anchor);
			this.manager.setHighlights(models);
		}

		// 註記
		type = new TypeToken<ArrayList<PositionAnchorModel>>() {
		}.getType();
		anchors = (ArrayList<PositionAnchorModel>) this.syncManager
				.getEpubSyncData("n", type);
		if (anchors != null) {
			models = new HashMap<String, PositionAnchorModel>();
			for (PositionAnchorModel anchor : anchors)
				models.put(anchor.getMetaHash(), anchor);
			this.manager.setNotes(models);
		}

		// 書籤
		type = new TypeToken<ArrayList<PositionAnchorModel>>() {
		}.getType();
		anchors = (ArrayList<PositionAnchorModel>) this.syncManager
				.getEpubSyncData("b", type);
		if (anchors != null) {
			models = new HashMap<String, PositionAnchorModel>();
			for (PositionAnchorModel anchor : anchors)
				models.put(anchor.getMetaHash(), anchor);
			this.manager.setBookmarkMap(models);
		}
	}

	private void initManager() {
		setModeColor();
		int w = global.getDeviceWidth();
		// Viewport height is the screen height minus 110 dp in pixels. For example, 1920 px at
		// density 2.0 gives 1920 - 220 = 1700.
		int h = (int) (global.getDeviceHeight() - 110 * global
				.getDeviceDensity());
		// resetInstance gives each activity creation a fresh manager rather than state left from
		// an earlier book.
		this.manager = ReaderManager.resetInstance();
		this.manager.setReaderListener(this);
		this.manager.setContext(this.global, this);
		this.manager.setupAssetManager();

		// API levels below 19 get reader_18.css; 19 and above get reader.css.
		if (Build.VERSION.SDK_INT < 19)
			this.manager.setPredefinedStyle("reader_18.css");
		else
			this.manager.setPredefinedStyle("reader.css");

		this.manager.setPredefinedScript("reader.js");
		this.manager.resetDocumentStates();
		this.manager.setViewPortSize(w, h);
	}

	private PositionAnchorModel evaluateReadingProgressMeta() {
		String itemId = this.bookData.getItemId();
		PositionAnchorModel progress = null;

		// A stored progress entry wins. Otherwise a blank anchor at chapter 0, relative page 0 and
		// ratio 0, with timestamp UtilDate.getDate(0), is used.
		if (this.progressMap.containsKey(itemId))
			progress = this.progressMap.get(itemId);
		else {
			progress = new PositionAnchorModel("", 0);
			progress.setChapterIndex(0);
			progress.setRelativePageIndex(0);
			progress.setLocationRatio(0);
			progress.setTimestamp(UtilDate.getDate(0));
		}

		return progress;
	}

	private ReaderManager manager = null;
	private void loadDataFromStorage() {

		int lastPage = syncManager.getLastPage();
		// Percent of the seekbar range, shown with no decimals. For example, lastPage 45 with max
		// 299 gives 15.05, which prints as "15".
		float percent = lastPage / (float) mSeekbar.getMax() * 100;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);

		// The resume prompt only appears for a stored page above 0. Cancel keeps the current
		// position, and setPageMark runs either way.
		if (lastPage > 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
			dialog.setMessage("上次閱讀到 " + nf.format(percent) + " %，是否繼續進度？");
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Confirming moves to the stored absolute page through the seek
							// helper.
							seekHelper.smoothTo(lastPage);
						}
					});
			dialog.setNegativeButton(getString(R.string.CANCEL), null);
			dialog.show();
		}
		setPageMark();
	}

	private void defineViewportSize() {
	}

	private void prepareReader() {

		key = "EPUB_" + this.fridayUser.getUID() + "_" + bookData.getItemId();

		// 手勢辨別
		this.gestureDetector = new GestureDetector(this, this);

		// 設定：黑暗、字體切換
		this.settingManager = new EPUBSettingManager(global, this.settingBlock);

		// JsBridge
		this.jsBridge = JsBridge.getInstance();
		// JsBridge is a shared instance, so it is rebound to this activity on every prepareReader.
		this.jsBridge.setContext(this);

		// init ReaderViewFactory
		this.readerViewFactory = ReaderViewFactory.getInstance();
		// Every reader view set up by the factory reports touches, page callbacks and scroll
		// changes back to this activity.
		this.readerViewFactory.setContext(this.global, this);
		this.readerViewFactory.setTouchListener(this);
		this.readerViewFactory.setUdnWebViewListener(this);
		this.readerViewFactory.setScrollChangedCallback(this);

		// setup assets in views
		this.readerViewFactory.setupReaderView(this.mWebView1);
		this.readerViewFactory.setupReaderView(this.mWebView2);
		this.readerViewFactory.setupReaderView(this.mWebView3);

		// init seekHelper
		this.seekHelper = new ReaderSeekHelper(global, bookData, mSeekbar,
				this.manager, tv_catalog, tv_page, tv_percent);

		// init Notes Manager
		this.noteManager = new EpubNoteManager(this.global, this.noteBlock,
				this.manager);

		// Sync
		this.syncManager = new SyncManager(this.global, this.bookData, "epub",
				this.key);

		// preload landing chapter
		PositionAnchorModel progress = this.evaluateReadingProgressMeta();
		// The manager gets the landing progress before the first chapter load, which starts at its
		// chapter and relative page.
		this.manager.setProgress(progress);

		int landingChapterIndex = progress.getChapterIndex();
		int landingRelativePage = progress.getRelativePageIndex();
		this.manager.setCurrChapterIdx(landingChapterIndex);
		// Page counting is requested only when the manager has not counted yet.
		this.loadAdhocChapterAtPageWithPageCounting(landingChapterIndex,
				landingRelativePage, !this.manager.isCountingReady());

		// if already finished counting
		if (this.manager.isCountingReady()) {
			this.didPageCalculated(manager.calculateNumPage());
		}
	}

	private String imagePath = "";

	private boolean checkLoadItem() {
		boolean canLoad = false;
		String pathToc = this.bookData.getPathUnpack(this.global)
				+ "/OEBPS/toc.ncx";
		String keyLicense = this.bookData.getKey();
		// Used as the base URL for every chapter load in onPostExecute, so relative image
		// references resolve under OEBPS/Images.
		this.imagePath = "file://" + this.bookData.getPathUnpack(this.global)
				+ "/OEBPS/Images/";
		// A null or empty license key returns false without configuring the manager.
		if (keyLicense == null || keyLicense.equals("")) {
			Log.d("Reader_loadItemMeta", "remove");
		} else
			try {
				this.manager.setItemId(this.bookData.getItemId());
				this.manager.setRootEpubImage(this.imagePath);
				this.manager.setHtmlParser(new ContentParser(pathToc, keyLicense));
				this.manager.setTocParser(new CatalogParser(pathToc));
				// true only when both parsers were built and every manager setter finished without
				// an exception.
				canLoad = true;
			} catch (Exception e) {
			}
		return canLoad;
	}

	@SuppressWarnings("deprecation")
	private void initFindViewById() {

		thisPlace = "ReadingEPUB";
		// Records this screen as the current place and keeps the previous one in lastPlace.
		lastPlace = global.saveNowPlace(thisPlace);

		actionbar = (RelativeLayout) findViewById(R.id.epub_actionbar);
		seekbar = (RelativeLayout) findViewById(R.id.epub_seek);
		tv_catalog = (TextView) findViewById(R.id.epub_tv_chapter);
		tv_page = (TextView) findViewById(R.id.epub_tv_page);
		tv_page.setText("0 %");
		tv_percent = (TextView) findViewById(R.id.epub_tv_percent);
		tv_percent.setText("0 %");
		layoutMain = (RelativeLayout) findViewById(R.id.epub_wvmain);

		// UdnWebView
		mWebView1 = (UdnWebView) findViewById(R.id.epub_wv1);
		mWebView2 = (UdnWebView) findViewById(R.id.epub_wv2);
		mWebView3 = (UdnWebView) findViewById(R.id.epub_wv3);

		mWebView1.setDensity(global.getDeviceDensity());
		mWebView2.setDensity(global.getDeviceDensity());
		mWebView3.setDensity(global.getDeviceDensity());

		// fake webview for page counting
		backWebView = (WebView) findViewById(R.id.epub_backweb1);
		backWebView2 = (WebView) findViewById(R.id.epub_backweb2);

		// present webview for reading
		this.readerViewFocused = mWebView1;

		ib_back = (ImageButton) findViewById(R.id.epub_ib_back);
		ib_back.setOnClickListener(onClickListener);
		ib_catalog = (ImageButton) findViewById(R.id.epub_ib_list);
		ib_catalog.setOnClickListener(onClickListener);
		ib_video = (ImageButton) findViewById(R.id.epub_ib_video);
		ib_video.setOnClickListener(onClickListener);
		ib_text = (ImageButton) findViewById(R.id.epub_ib_text);
		ib_text.setOnClickListener(onClickListener);
		ib_like = (ImageButton) findViewById(R.id.epub_ib_like);
		ib_like.setOnClickListener(onClickListener);
		iv_pageTag = (ImageView) findViewById(R.id.epub_iv_pagetag);
		iv_pageTag.setOnClickListener(onClickListener);

		mSeekbar = (SeekBar) findViewById(R.id.epub_seekbar);

		// 設定：黑暗、字體切換
		settingBlock = this.findViewById(R.id.epub_setting_block);

		// 目錄
		catalogBlock = this.findViewById(R.id.epub_catalog_block);

		// 註記
		noteBlock = this.findViewById(R.id.epub_note_block);

		// 補間動畫
		fadeIn = new AlphaAnimation(0, 1);
		// The 100 ms fade from transparent to opaque is replayed on the landing view at each
		// chapter flip.
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(100);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			switch (id) {

			case R.id.epub_ib_back:
				goBack();
				break;
			case R.id.epub_ib_list:
				catalogManager.open();
				break;
			case R.id.epub_ib_text:
				settingManager.open();
				break;
			// Saves a bookmark for the focused view, asks the JS side to transit the page anchor,
			// and shows the page tag straight away.
			case R.id.epub_ib_like:
				manager.saveBookmarkWithAnchorRequest(readerViewFocused);
				jsBridge.transitPageAnchor(readerViewFocused);
				iv_pageTag.setVisibility(View.VISIBLE);
				break;
			// Tapping the page tag removes the bookmark and hides the tag.
			case R.id.epub_iv_pagetag:
				manager.removeBookmark();
				iv_pageTag.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	private void goBack() {
		// 儲存閱讀進度
		syncManager.setLastPage(seekHelper.getProgress());
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reader's brightness setting is applied on resume, and onPause restores the system
		// brightness.
		global.setSystemLight();
		this.settingManager.setLight(global.getSettingLight());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();

		this.settingManager.setLight(global.getSystemLight());

		// Persists the last page and all four mark collections, under the same keys initSyncData
		// reads.
		syncManager.setLastPage(this.seekHelper.getProgress());
		syncManager.saveEpubSyncData("l", this.manager.getUnderlines());
		syncManager.saveEpubSyncData("p", this.manager.getHighlights());
		syncManager.saveEpubSyncData("n", this.manager.getNotes());
		syncManager.saveEpubSyncData("b", this.manager.getMarks());
	}

	private void setPageMark() {

		// The tag's visibility follows whether the manager reports the current page as bookmarked.
		if (manager.isBookmarkedPage()) {
			iv_pageTag.setVisibility(View.VISIBLE);
		} else
			iv_pageTag.setVisibility(View.GONE);
	}

	public WebView getReaderViewByChapter(int idxChapter) {

		WebView target;
		// Chapter 7 gives 7 % 3 = 1, so mWebView2. A negative index such as -1 gives -1 in Java
		// and falls to the default, mWebView1.
		switch (idxChapter % 3) {
		case 0:
			target = mWebView1;
			break;
		case 1:
			target = mWebView2;
			break;
		case 2:
			target = mWebView3;
			break;
		default:
			target = mWebView1;
			break;
		}

		return target;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// ---------------------------------------
	@Override
	public void didPageLoad(WebView v) {

		// bring WebView to front
		bringToStage(v);
		// Once a chapter view reports it has loaded, it is staged and the bookmark tag is
		// rechecked.
		setPageMark();
	}

	// ---------------------------------------
	private void bringToStage(WebView v) {

		// All three views are hidden first, so the previously shown chapter disappears even when
		// the new view stays hidden.
		this.mWebView1.setVisibility(View.INVISIBLE);
		this.mWebView2.setVisibility(View.INVISIBLE);
		this.mWebView3.setVisibility(View.INVISIBLE);

		// Focus always moves to v, but v is shown only if its tag, the chapter index set in
		// onPostExecute, equals the manager's current chapter. A neighbour chapter that finishes
		// loading later therefore stays hidden.
		this.readerViewFocused = (UdnWebView) v;
		this.readerViewFocused.bringToFront();

		// 只顯示屬於目前章節的 WebView
		if ((Integer) this.readerViewFocused.getTag() == this.manager
				.getCurrChapterIndex()) {
			this.readerViewFocused.setVisibility(View.VISIBLE);
		}
	}

	// ---------------------------------------
	@Override
	public void didReadyCounting() {

		// Clears the loading flag, then gives the manager backWebView as the reusable view for
		// counting chapter pages.
		this.onPageStopLoading();

		ReaderViewFactory.getInstance().setupPageCountView(this.backWebView);
		this.manager.setReusedWebview(this.backWebView);
		this.manager.calculateChapterPages();
	}

	// ---------------------------------------
	@Override
	public void didPageFlip(final int idxPage, final int idxChapter) {

		// runOnUiThread runs the body at once on the UI thread and posts it otherwise, so this is
		// callable from either.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				EpubActivity.this.readerViewFocused.invalidate();
				EpubActivity.this.setTextView(idxChapter, idxPage);
			}
		});
	}

	public CharSequence getLabelOfPercentage(int percentage) {
		// For example, 37 formats as "37 %".
		return String.format("%d %%", percentage);
	}

	public CharSequence getLabelOfPosition(String title, int idxPage,
			int idxAbsPage, int idxChapter, String viewIdentification) {
		// Only the title appears in the label; the page, chapter and view arguments are not used.
		return String.format("%s", title);
	}

	// ---------------------------------------
	private boolean isPageCalculating = false;

	@Override
	public void onPageStartCalculating() {
		// While this flag is set, onLongPress does not start a text selection.
		isPageCalculating = true;
	}

	public void onPageStopCalculating() {
		isPageCalculating = false;
	}

	public boolean isPageCalculating() {
		return isPageCalculating;
	}

	// ---------------------------------------
	@Override
	public void didPageCalculated(final int totalPage) {

		// 設定捲軸最大值
		mSeekbar.setMax(totalPage - 1);

		// setMax just above makes seekbar values 0-based absolute page indices. For example, 300
		// pages give a range of 0..299.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				EpubActivity.this.onPageStopCalculating();

				// 目錄
				EpubActivity.this.catalogManager = new EpubCatalogManager(
						global, catalogBlock, bookData);

				// The catalog manager is created only here, so it first exists after the first
				// page count. The catalog button, the back key and the bookmark and note callbacks
				// all use it.
				EpubActivity.this.manager.wipeBackgroundViews(layoutMain);
				didPageFlip(EpubActivity.this.manager.getCurrPageIdx(),
						EpubActivity.this.manager.getCurrChapterIndex());

				// Cached note and bookmark anchors are applied only now that the page count is
				// known.
				EpubActivity.this.manager.updateNotesByCachedAnchors();
				EpubActivity.this.manager.updateBookmarksByCachedAnchors();
				EpubActivity.this.catalogManager
						.setBookMenu(EpubActivity.this.manager);

				EpubActivity.this.hideWaitAlertDialog();
				// The resume prompt follows setMax, so its percentage uses the counted range.
				loadDataFromStorage();
			}
		});
	}

	// ---------------------------------------
	@Override
	public void didPageSearched(ArrayList<PositionModel> models) {
	}

	@Override
	public void didPageBookmarkChanged() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Refreshes the catalog's bookmark list on the UI thread after the manager reports
				// a change.
				EpubActivity.this.catalogManager.updateBookMark();
			}
		});
	}

	@Override
	public void didPageNoteChanged(PositionAnchorModel model) {

		// The JS side groups the note's character range in the focused view, then the catalog's
		// note list is refreshed.
		this.jsBridge.setupNoteGroup(this.readerViewFocused,
				model.getChapterIndex(), model.getId(),
				model.getStartCharOffset(), model.getEndCharOffset());

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				EpubActivity.this.catalogManager.updateNotes();
			}
		});
	}

	@Override
	public WebView askReaderViewByChapter(int index) {
		// Lets the manager use the same mod-3 mapping from chapter to view as this activity.
		return this.getReaderViewByChapter(index);
	}

	@Override
	public void onMarkSelectionAsUnderlined() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The manager saves the current selection of the focused view as an underline.
				EpubActivity.this.manager
						.saveUnderlinedMarkWithAnchorRequest(EpubActivity.this.readerViewFocused);
			}
		});
	}

	@Override
	public void onMarkSelectionAsHighlighted() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Same as the underline path, but saved as a highlight.
				EpubActivity.this.manager
						.saveHighlightedMarkWithAnchorRequest(EpubActivity.this.readerViewFocused);
			}
		});

	}

	@Override
	public void onMarkSelectionWithNote(final String snippet) {

		// The JS side first builds the note's anchor data for the current chapter, then the note
		// editor opens with the selected snippet.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// 生成註記的錨點資料
				EpubActivity.this.jsBridge.transitSelectionAsNote(
						EpubActivity.this.readerViewFocused,
						EpubActivity.this.manager.getCurrChapterIndex());
				// 開啟「註記」視窗
				EpubActivity.this.noteManager.open(snippet);
			}
		});
	}

	@Override
	public void onMarkSelectionAsNone() {
	}

	@Override
	public void onMarkSelectionAsTTS() {
	}

	@Override
	public void onMarkSelectionAsWiki() {
	}

	String touchElement = null;
	String touchMeta = null;

	/**
	 * Returns the part before "_SEP_", so "span_SEP_x" gives "span". Null input gives null.
	 */
	private String parseTouchElement(String tagged) {

		String out = null;
		if (tagged != null) {
			String[] strs = tagged.split("_SEP_");
			out = strs[0];
		}
		return out;
	}

	private String parseTouchMeta(String tagged) {

		// Returns the part after the first "_SEP_", so "note_SEP_g12" gives "g12". The input must
		// contain the separator.
		String[] strs = tagged.split("_SEP_");
		return strs[1];
	}

	/**
	 * Clearing both lets the next onTouch run a fresh JS hit test.
	 */
	private void resetTouchResult() {		
		this.touchElement = null;
		this.touchMeta = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		((UdnWebView) v).onTouch(v, event);
		// The synchronous JS hit test runs only while nothing is cached, so one gesture queries
		// once until a tap or long press resets it.
		if (this.touchElement == null) {
			// 取得觸控點身分
			String touchResult = this.jsBridge.testTouchSynchronizedly(
					this.readerViewFocused,
					this.manager.getCurrChapterIndex(),
					this.readerViewFocused.mLastTouchX,
					this.readerViewFocused.mLastTouchY);
			if (touchResult != null) {
				this.touchMeta = parseTouchMeta(touchResult);
				this.touchElement = parseTouchElement(touchResult);
			}
		}
		// The detector runs after the cache is filled, so onSingleTapUp can read touchElement.
		gestureDetector.onTouchEvent(event);

		// 橫向翻頁模式時攔截觸控事件，否則追蹤捲動
		boolean hide = Css.isHorizon(global);
		// In vertical mode a chain of scroll checks starts, guarded so that only one chain runs at
		// a time.
		if (!hide) {
			if (!this.isTrackingScrolling) {
				this.isTrackingScrolling = true;
				new Handler().postDelayed(mScrollChecker, 400);
			}
		}

		// Returning true in horizontal mode consumes the touch; otherwise the web view keeps
		// handling it.
		return hide;
	}

	// 監聽行為：去拿Y、停止偵測
	private int mPreviousPosition;

	/**
	 * Polls scrollY every 400 ms until two reads match. For example, from -1 a read of 800 stores
	 * 800 and re-posts, and a second read of 800 records the offset and stops tracking.
	 */
	private Runnable mScrollChecker = new Runnable() {

		@Override
		public void run() {

			int position = EpubActivity.this.readerViewFocused.getScrollY();
			if (EpubActivity.this.mPreviousPosition - position == 0) {
				// The -1 makes the first check of the next chain differ from any real scroll
				// position.
				EpubActivity.this.mPreviousPosition = -1;
				onFlingStop();
				EpubActivity.this.isTrackingScrolling = false;
			} else {
				mPreviousPosition = position;
				new Handler().postDelayed(mScrollChecker, 400);
			}
		}
	};

	private boolean isTrackingScrolling = false;

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		// A "span" hit means a highlight or underline mark, and a "note" hit supplies its group id
		// as the meta part. Both are copied before the reset below clears the fields.
		boolean isMark = "span".equals(this.touchElement);
		final String groupId = "note".equals(this.touchElement) ? this.touchMeta : "";

		resetTouchResult();

		// 點選螢光筆|底線標記 --> 彈跳警示窗
		if (isMark) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("刪除劃記？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								// The JS side removes the mark found at the last touch
								// coordinates.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 將選單標記移除
									EpubActivity.this.jsBridge
											.transitSelectionAsNone(
													EpubActivity.this.readerViewFocused,
													EpubActivity.this.readerViewFocused.mLastTouchX,
													EpubActivity.this.readerViewFocused.mLastTouchY);
								}
							}).setNegativeButton("否", null).show();
		}
		// 點選註記 --> 彈跳警示窗
		else if (groupId != null && !groupId.equals("")) {

			// The tapped list index is applied to getNotesByGroupId's list, so both lists must
			// share one order for the same group.
			final ArrayList<String> snippets = this.manager.getNoteSnippetsByGroupId(groupId);
			CharSequence[] items = snippets.toArray(new CharSequence[snippets.size()]);
			
			new AlertDialog.Builder(this)
					.setTitle("此位置包含下列筆記")
					.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {

									ArrayList<PositionAnchorModel> notes = EpubActivity.this.manager.getNotesByGroupId(groupId);
									PositionAnchorModel itemSelected = notes.get(item);
									EpubActivity.this.noteManager.open(itemSelected);
								}
							}).show();
		} else if (!EpubActivity.this.readerViewFocused.isInSelectionMode()) {
			// 無作用：點最左邊上一頁、點最右邊下一頁
			int w = global.getDeviceWidth();
			if (e.getX() <= w * 1.0 / 4.0) { // 當點選螢幕左1/4區域時，上一頁
				flipBackward();
			} else if (e.getX() >= w * 1.0 / 4.0 && e.getX() <= w * 3.0 / 4.0) { // 當點選螢幕中間1/2區域時，上下選單
				showToolbar();
				// Showing the toolbar returns before the label update, since the position did not
				// change.
				return true;
			} else { // 當點選螢幕右1/4區域時，下一頁
				flipForward();
			}

			// Labels and the seekbar are refreshed after a flip.
			this.setTextView(manager.getCurrChapterIndex(),
					manager.getCurrPageIdx());
		}

		return true;
	}

	// --------------------------------
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	// --------------------------------
	@Override
	public void onShowPress(MotionEvent e) {
	}

	// --------------------------------
	private void onFlingStop() {
		// Stores the settled vertical offset in the manager once the scroll checker sees no
		// movement.
		manager.setCurrOffsetY(readerViewFocused.getScrollY());
	}

	// --------------------------------
	private void flipBackward() {

		// 背景載入章節
		loadPrevChapterInBackground(manager.getPrevChapterIndex());
		// 翻頁：前章
		flipPrevChapter();

		// The bookmark tag is rechecked for the chapter flipped to.
		setPageMark();
	}

	// --------------------------------
	private void flipForward() {

		// 背景載入章節
		loadNextChapterInBackground(manager.getNextChapterIndex());
		// 翻頁：下一章
		flipNextChapter();

		setPageMark();
	}

	// --------------------------------
	private void flipNextChapter() {
		// At the last chapter only a toast is shown and nothing loads.
		if (this.manager.isReachEnd())
			showToast("已到最後一章");
		else {
			// Moves a whole chapter at a time, and preloads the chapter after the landing one.
			int landingChapterIndex = this.manager.getNextChapterIndex();

			// runahead
			this.loadNextChapterInBackground(landingChapterIndex);

			// The landing view comes from the mod-3 mapping, so a preload task has already
			// targeted it for this chapter.
			WebView nextView = this.getReaderViewByChapter(landingChapterIndex);
			this.manager.flipToChapter(nextView, landingChapterIndex);
			// Labels are set for page 0 of the landing chapter; the fade and bringToStage then
			// show it and hide the others.
			this.didPageFlip(0, landingChapterIndex);

			// 補間動畫
			nextView.startAnimation(this.fadeIn);
			// 呼叫此方法後，前一章節的 WebView 將被隱藏
			this.bringToStage(nextView);
		}
	}

	private void flipPrevChapter() {
		// Mirrors flipNextChapter toward the head, with a toast at the first chapter.
		if (this.manager.isReachHead())
			showToast("已到第一章");
		else {
			int landingChapterIndex = this.manager.getPrevChapterIndex();

			// runahead
			this.loadPrevChapterInBackground(landingChapterIndex);
			WebView prevView = this.getReaderViewByChapter(landingChapterIndex);
			this.manager.flipToChapter(prevView, landingChapterIndex);
			this.didPageFlip(0, landingChapterIndex);

			// 補間動畫
			prevView.startAnimation(this.fadeIn);
			// 呼叫此方法後，前一章節的 WebView 將被隱藏
			this.bringToStage(prevView);

			this.setPageMark();
		}
	}

	// ---------------------------------------
	// private inner class: request preload
	// ---------------------------------------
	private class RequestPreloadTask extends AsyncTask<Integer, Void, String> {

		/**
		 * Fluent setters return this for chaining. A value of -1 in startPageIndex, startX or
		 * startY means unset, and the booleans are only registered with the manager when true.
		 */
		private int idxChapterRef;
		private int idxChapterLoaded;
		private int direction;
		private int startPageIndex = -1;
		private boolean shouldCallback = false;
		private boolean isAvoidFlash = false;
		private boolean shouldCounting = false;
		private int startX = -1;
		private int startY = -1;

		// direction: ReaderManager.FORWARD_PRELOAD, BACKWARD_PRELOAD or CURRENT_LOAD
		private RequestPreloadTask setDirection(int adjacentDirection) {

			this.direction = adjacentDirection;
			return this;
		}

		private RequestPreloadTask setIdxChapterRef(int chapterIndex) {

			this.idxChapterRef = chapterIndex;
			return this;
		}

		public RequestPreloadTask setStartPageIndex(int pageIdx) {
			this.startPageIndex = pageIdx;
			return this;
		}

		public RequestPreloadTask setStartPosition(int x, int y) {
			this.startX = x;
			this.startY = y;
			return this;
		}

		private RequestPreloadTask setShouldCallback(boolean shouldCallback) {
			this.shouldCallback = shouldCallback;
			return this;
		}

		private RequestPreloadTask setAvoidFlash(boolean avoidFlash) {
			this.isAvoidFlash = avoidFlash;
			return this;
		}

		private RequestPreloadTask setShouldCounting(boolean shouldCounting) {
			this.shouldCounting = shouldCounting;
			return this;
		}

		/**
		 * Marks a neighbour outside the book, so no HTML is fetched for it.
		 */
		private int INVALID_CHAPTER = -1;

		@Override
		protected String doInBackground(Integer... params) {

			String out = null;
			switch (this.direction) {
			// fwd
			case ReaderManager.FORWARD_PRELOAD:
				// Forward from chapter 4 in a 5-chapter book gives 5 > 4, which is
				// INVALID_CHAPTER. From 2 it gives 3.
				this.idxChapterLoaded = ((this.idxChapterRef + 1) > EpubActivity.this.manager
						.getNumChapter() - 1) ? INVALID_CHAPTER
						: (this.idxChapterRef + 1); // chapter+1
				break;
			// bwd
			case ReaderManager.BACKWARD_PRELOAD:
				// Backward from 0 gives INVALID_CHAPTER; from 3 it gives 2. CURRENT_LOAD takes the
				// reference chapter itself.
				this.idxChapterLoaded = ((this.idxChapterRef - 1) < 0) ? INVALID_CHAPTER
						: (this.idxChapterRef - 1); // chapter-1
				break;
			// reset
			case ReaderManager.CURRENT_LOAD:
				this.idxChapterLoaded = this.idxChapterRef;
				break;
			default:
				break;
			}

			if (this.idxChapterLoaded != INVALID_CHAPTER) {
				String rawHtml = EpubActivity.this.manager
						.getHtmlByChapter(this.idxChapterLoaded);
				if (rawHtml != null) {
					// If cooking throws, this message text is what the task returns and loads.
					out = "can Not load chapter " + this.idxChapterLoaded;
					try {
						out = EpubActivity.this.manager.cookHtmlWithAssets(
								rawHtml, this.idxChapterLoaded);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return out;
		}

		@Override
		protected void onPostExecute(String html) {

			// A null result does nothing at all, so the target view keeps its old content and tag.
			if (html != null) {
				super.onPostExecute(html);

				// Options are registered with the manager against the target view before its HTML
				// is loaded.
				WebView nwv = EpubActivity.this
						.getReaderViewByChapter(this.idxChapterLoaded);

				// Register
				// -- startPageIndex
				if (this.startPageIndex != -1)
					EpubActivity.this.manager.registerStartPage(nwv,
							this.startPageIndex);
				// registerStartPosition
				if (this.startX != -1 && this.startY != -1)
					EpubActivity.this.manager.registerStartPosition(nwv,
							this.startX, this.startY);
				// registerShouldCallBack
				if (this.shouldCallback)
					EpubActivity.this.manager.registerShouldCallBack(nwv,
							this.shouldCallback);
				// registerAvoidFlash
				if (this.isAvoidFlash)
					EpubActivity.this.manager.registerAvoidFlash(nwv,
							this.isAvoidFlash);
				// registerCounting
				if (this.shouldCounting)
					EpubActivity.this.manager.registerCounting(nwv,
							this.shouldCounting);

				// Load
				nwv.setTag(this.idxChapterLoaded);
				// The chapter tag is what bringToStage compares against. The view stays hidden
				// until it is staged.
				nwv.setVisibility(View.INVISIBLE);
				// imagePath as the base URL lets relative image paths in the chapter resolve.
				nwv.loadDataWithBaseURL(EpubActivity.this.imagePath, html,
						"text/html", "utf-8", null);

				EpubActivity.this.setPageMark();
			}
		}
	}

	// --------------------------------
	private void loadPrevChapterInBackground(int idxChapterRef) {
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so a chapter queued
		// earlier is cooked earlier.
		new RequestPreloadTask().setIdxChapterRef(idxChapterRef)
				.setDirection(ReaderManager.BACKWARD_PRELOAD).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private void loadNextChapterInBackground(int idxChapterRef) {
		new RequestPreloadTask().setIdxChapterRef(idxChapterRef)
				.setDirection(ReaderManager.FORWARD_PRELOAD).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	// --------------------------------
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Returning false leaves scrolling to the web view.
		return false;
	}

	// --------------------------------
	@Override
	public void onLongPress(MotionEvent e) {

		resetTouchResult();

		// Selection is not started while pages are being counted.
		if (!isPageCalculating()) {

			/*
			 * 執行步驟： (1) 取得點選的 DOM 位置 (2) 開始選取動作（此時 javascript 會將相關標記寫入
			 * node #sel-start 和 #sel-end） --> step 1
			 */
			this.readerViewFocused.onLongClick(this.readerViewFocused);
		}
	}

	// --------------------------------
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public String getViewIdentifier(WebView mWebView) {

		// Matching is by identity, and a view that is none of the three reads "unknown".
		String identifier = "unknown";
		if (mWebView == this.mWebView1)
			identifier = "webview 0";
		else if (mWebView == this.mWebView2)
			identifier = "webview 1";
		else if (mWebView == this.mWebView3)
			identifier = "webview 2";
		return identifier;
	}

	public UdnWebView getReaderViewFocused() {
		return this.readerViewFocused;
	}

	// --------------------------------
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean propagateKeyEvent = true;

		// The back key closes the first open panel in this order: settings, note, catalog; with
		// none open it saves progress and finishes. The method returns false for back and true for
		// other keys, without calling super.onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (settingManager.isOpened())
				settingManager.close();
			else if (noteManager.isOpened())
				noteManager.close();
			else if (catalogManager.isOpened())
				catalogManager.close();
			else
				goBack();
			propagateKeyEvent = false;
		}

		return propagateKeyEvent;
	}

	// -----------------------------------------
	public void reloadHTML() {

		// Reloads the current chapter and its neighbours without page counting.
		this.reloadCurrentChapterWithPageCounting(false);
	}

	// -----------------------------------------
	public void gotoCatalog(int position) {
		// The catalog position is used as the chapter index, and 0, 0 lands at the chapter's top.
		this.manager.setCurrChapterIdx(position);
		this.loadAdhocChapterAtPosition(position, 0, 0);
	}

	// -----------------------------------------
	// 目前是以 loading 提示是否正在重刷畫面
	// -----------------------------------------
	private boolean isPageLoading = false;

	public void onPageStartLoading() {
		// Set by each load method and cleared in didReadyCounting.
		this.isPageLoading = true;
	}

	public void onPageStopLoading() {
		this.isPageLoading = false;
	}

	public boolean isPageLoading() {
		return this.isPageLoading;
	}

	// -----------------------------------------
	private void reloadCurrentChapterWithPageCounting(boolean shouldCounting) {

		// The current chapter is queued first with a callback and no flash. Counting, when
		// requested, rides on the last neighbour queued.
		int chapterIndex = this.manager.getCurrChapterIndex();

		// prepare reader
		this.onPageStartLoading();

		// current chapter
		new RequestPreloadTask().setIdxChapterRef(chapterIndex).setDirection(ReaderManager.CURRENT_LOAD)
				.setAvoidFlash(true).setShouldCallback(true)
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		// Chapter 0 has no previous neighbour, so counting goes on the forward preload instead.
		if (chapterIndex == 0)

			// latter chapter
			new RequestPreloadTask().setIdxChapterRef(chapterIndex)
					.setDirection(ReaderManager.FORWARD_PRELOAD).setShouldCounting(shouldCounting)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		else {

			// latter chapter
			new RequestPreloadTask().setIdxChapterRef(chapterIndex)
					.setDirection(ReaderManager.FORWARD_PRELOAD).executeOnExecutor(
							AsyncTask.SERIAL_EXECUTOR);

			// former chapter
			new RequestPreloadTask().setIdxChapterRef(chapterIndex)
					.setDirection(ReaderManager.BACKWARD_PRELOAD).setShouldCounting(shouldCounting)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	// -----------------------------------------
	// reload chapter by position
	// -----------------------------------------
	private void loadAdhocChapterAtPosition(int chapterIndex, int x, int y) {
		// prepare reader
		this.onPageStartLoading();

		// Load current chapter
		new RequestPreloadTask().setIdxChapterRef(chapterIndex).setDirection(ReaderManager.CURRENT_LOAD)
				.setStartPosition(x, y).setShouldCallback(true)
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		// Load latter chapter
		new RequestPreloadTask().setIdxChapterRef(chapterIndex).setDirection(ReaderManager.FORWARD_PRELOAD)
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		// Load former chapter
		new RequestPreloadTask().setIdxChapterRef(chapterIndex).setDirection(ReaderManager.BACKWARD_PRELOAD)
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	// -----------------------------------------
	// 先載入該章，再載入前後章；顯示該頁；忽略 pageCount
	// -----------------------------------------
	public void loadAdhocChapterAtPage(int idxChapter, int idxPage) {
		this.loadAdhocChapterAtPageWithPageCounting(idxChapter, idxPage, false);
	}

	private void loadAdhocChapterAtPageWithPageCounting(int chapterIndex,
			int pageIndex, boolean shouldCounting) {

		// prepare reader
		this.onPageStartLoading();

		// Load current chapter
		new RequestPreloadTask().setIdxChapterRef(chapterIndex).setDirection(ReaderManager.CURRENT_LOAD)
				.setStartPageIndex(pageIndex).setShouldCallback(true)
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		// Load latter chapter
		if (chapterIndex == 0)
			new RequestPreloadTask().setIdxChapterRef(chapterIndex)
					.setShouldCounting(shouldCounting).setDirection(ReaderManager.FORWARD_PRELOAD)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		else {
			new RequestPreloadTask().setIdxChapterRef(chapterIndex)
					.setDirection(ReaderManager.FORWARD_PRELOAD).executeOnExecutor(
							AsyncTask.SERIAL_EXECUTOR);
			// Load former chapter
			new RequestPreloadTask().setIdxChapterRef(chapterIndex)
					.setShouldCounting(shouldCounting).setDirection(ReaderManager.BACKWARD_PRELOAD)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	// --------------------------------
	private String nowAt = "0_0";

	@Override
	public void onScroll(int l, int t) {

		// Any scroll hides a visible toolbar.
		if (this.actionbar.isShown())
			hideToolbar();

		int index = this.manager.getCurrPageIdx();
		int chapter = this.manager.getCurrChapterIndex();
		// The tag is "chapter_page", for example "3_7". The labels update only when it changes.
		String tag = chapter + "_" + index;

		if (!this.nowAt.equals(tag)) {
			this.nowAt = tag;
			setTextView(chapter, index);
		}
	}

	// ---------------------------------------
	private void setTextView(int chapter, int index) {
		try {
			// Titles, the seekbar and percentages update only once counting is ready, while
			// setPageMark runs regardless.
			if (this.manager.isCountingReady()) {
				String title = this.manager.getChapterTitleByIndex(chapter);
				// The page within the chapter is turned into a book-wide page index, and that
				// value drives the seekbar and the percentage.
				int idxAbsPage = this.manager.calculateAbsolutePageIndex(
						chapter, index);
				this.mSeekbar.setProgress(idxAbsPage);
				int percentage = this.manager
						.evaluateProgressAsPercentage(this.mSeekbar);
				this.tv_catalog
						.setText(getLabelOfPosition(title, chapter,
								idxAbsPage, chapter, this
										.getViewIdentifier(this
												.getReaderViewByChapter(chapter))));
				this.tv_page.setText(getLabelOfPercentage(percentage));
				this.tv_percent.setText(getLabelOfPercentage(percentage));
			}
			setPageMark();
		} catch (Exception e) {
		}
	}

	public void changePage(int chapter, int index) {
		// The manager's current chapter is set before loading, so bringToStage shows the loaded
		// view.
		this.manager.setCurrChapterIdx(chapter);
		this.loadAdhocChapterAtPage(chapter, index);
	}

	public void openNoteBlock(PositionAnchorModel anchor) {
		this.noteManager.open(anchor);
	}

	// ---------------------------------------
	public ReaderManager getManager() {
		return this.manager;
	}

	// ---------------------------------------
	private void showToolbar() {

		// Posting with a 1 ms delay on a new main-thread Handler defers the change past the
		// current touch handling.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!actionbar.isShown()) {

					actionbar.setVisibility(View.VISIBLE);
					seekbar.setVisibility(View.VISIBLE);
				}
			}
		}, 1);
	}

	private void hideToolbar() {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				try {
					if (actionbar.isShown()) {

						actionbar.setVisibility(View.GONE);
						seekbar.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
			}
		}, 1);
	}

	@SuppressWarnings("deprecation")
	public void setModeColor() {
		// Day mode uses the gray background and night mode the black one, on the chapter label,
		// the main layout and the percent label.
		if (global.getEpubModeIsDay()) {
			tv_catalog.setBackgroundResource(R.color.bg_gray4);
			layoutMain.setBackgroundResource(R.color.bg_gray4);
			tv_percent.setBackgroundResource(R.color.bg_gray4);
		} else {
			tv_catalog.setBackgroundResource(R.color.bg_black);
			layoutMain.setBackgroundResource(R.color.bg_black);
			tv_percent.setBackgroundResource(R.color.bg_black);
		}
	}

	private ReaderViewFactory readerViewFactory = null;
	private JsBridge jsBridge = null;
	private GestureDetector gestureDetector = null;

	// GestureDetector control constant
	private final float FLING_MIN_DISTANCE = 250, FLING_MIN_VELOCITY = 50;
}
