/*
 * Shows a PDF book full screen: it opens the file named by the book data, hands it to the reader
 * view and keeps a zero-based current page in step across the seek bar, the page label and the
 * reader's page-change callback. It also wires up the catalog, note, setting and sync managers,
 * which share one book key. Every page move goes through setPageTag, which both shows or hides the
 * bookmark tag and stores the page as the last one read. On start, if a saved page exists and
 * position memory is on, the user is asked whether to jump there.
 */
package com.galmebex.dp.books.android.reader.pdf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.view.PDFVPage;
import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.reader.PdfCatalogManager;
import com.galmebex.dp.books.android.reader.PdfNoteManager;
import com.galmebex.dp.books.android.reader.SyncManager;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.SyncNoteData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.io.File;

public class PDFActivity extends BaseActivity implements PDFReader.PDFReaderListener {
	private ImageButton ib_back;
	private SeekBar mSeekbar;
	private TextView tv_count;
	private ImageButton ib_list;
	private ImageButton ib_video;
	private ImageButton ib_note;
	private ImageButton ib_text;
	private ImageButton ib_like;
	private ImageView iv_pageTag;
	private PDFReader mReader;

	/**
	 * Built with the activity, then closed and reopened on the file in onCreate and closed again
	 * in onDestroy after the reader.
	 */
	private Document mDocument=new Document();
	/**
	 * Holds the last zero-based page index, not the page total, and is used as the seek bar
	 * maximum and the label's right-hand number.
	 */
	private int pageCount=0;

	private PdfSettingManager settingManager;
	private PdfNoteManager noteManager;
	private PdfCatalogManager catalogManager;
	private SyncManager syncManager;

	private View settingBlock;
	private View noteBlock;
	private View catalogBlock;
	/**
	 * Zero-based current page, written by the seek bar, the reader callback and changePage, and
	 * read by the note, setting and bookmark buttons.
	 */
	private int nowPage=0;

	private BookData bookData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_main);

		// Must run before PdfSettingManager is built, because it fills settingBlock, which the
		// manager needs.
		initFindViewById();
		Global.Init(this);
		settingManager=new PdfSettingManager(global,settingBlock);

		// The first launch reads the book from the intent; a recreated activity reads it from the
		// bundle that onSaveInstanceState fills under the same key.
		if(savedInstanceState==null) {
			bookData=(BookData)getIntent().getExtras().getSerializable("bookData");
		} else {
			bookData=(BookData)savedInstanceState.getSerializable("bookData");
		}
		String filePath=bookData.getPathOpenFile();

		File f=new File(filePath);
		if(!f.exists()||mDocument==null) {
			finish();
			return;
		} else {
			// For example, user "u1" and item "42" give "PDF_u1_42"; the catalog, note and sync
			// managers all get this key, so their data lines up per user and book.
			String bookKey="PDF_"+fridayUser.getUID()+"_"+bookData.getItemId();
			catalogManager=new PdfCatalogManager(global,"udf",catalogBlock,bookData,bookKey);
			noteManager=new PdfNoteManager(global,noteBlock,bookData,bookKey);
			// Closing first leaves the document field empty before the file is opened into it.
			mDocument.Close();
			int ret=mDocument.Open(filePath, "");
			Log.i("ret",Integer.toString(ret));
			// Only 0 counts as a successful open. Every other result, listed or not, finishes the
			// activity and stops here.
			switch(ret) {
			case -10:
				finish();
				break;
			case -3:
				finish();
				break;
			case -2:
				finish();
				break;
			case -1:
				finish();
				break;
			case 0:
				break;
			default:
				finish();
				break;
			}
			if(ret!=0) return;
			
			// A 10-page file gives 9, so the seek bar runs from 0 to 9 and the first page shows as
			// "0/9".
			pageCount=mDocument.GetPageCount()-1;
			syncManager=new SyncManager(global,bookData,"PDF",bookKey);

			mSeekbar.setMax(pageCount);
			catalogManager.setBookMenu(mDocument);
			// The reader gets the document only once it is open and the sync manager exists.
			initSetting(nowPage);
			ib_video.setVisibility(View.GONE);
			int lastPage=syncManager.getLastPage();
			// A saved page of 0 never prompts. The dialog cannot be cancelled, so one of its two
			// buttons always sets the label.
			if(lastPage>0&&global.getPDFsettingRememberPos()) {
				AlertDialog.Builder dialog=new AlertDialog.Builder(mActivity);
				dialog.setMessage("上次閱讀到第 "+lastPage+" 頁，是否繼續進度？");
				dialog.setCancelable(false);
				dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						nowPage=lastPage;
						tv_count.setText(lastPage+"/"+pageCount);
						// Going through changePage also runs setPageTag, which stores the page
						// again as the last one read.
						changePage(lastPage);
					}
				});
				dialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv_count.setText(nowPage+"/"+pageCount);
					}
				});
				dialog.show();
			} else {
				tv_count.setText(nowPage+"/"+pageCount);				
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("bookData", bookData);
	}

	/**
	 * The reader gets the opposite of isLeftToRight, so the left-to-right mode passes false.
	 */
	private void initDocument() {
		mReader.PDFOpen(mDocument, !settingManager.isLeftToRight(), this);
		mReader.PDFSetView(3);
	}

	/**
	 * Reopens the reader with the current reading direction and goes to newPage. The seek bar is
	 * turned 180 degrees in right-to-left mode, so dragging runs the same way as the pages.
	 * PdfSettingManager.close calls this after the mode changes.
	 */
	public void initSetting(int newPage) {
		initDocument();
		if(settingManager.isLeftToRight()) {
			mSeekbar.setRotation(0);
		} else {
			mSeekbar.setRotation(180);
		}

		mSeekbar.setProgress(newPage);
		mReader.PDFGotoPage(newPage);
	}

	private void initFindViewById() {
		thisPlace="ReadingPDF";
		lastPlace=global.saveNowPlace(thisPlace);

		ib_back=(ImageButton)findViewById(R.id.pdf_ib_back);
		ib_back.setOnClickListener(onClickListener);
		ib_list=(ImageButton)findViewById(R.id.pdf_ib_list);
		ib_list.setOnClickListener(onClickListener);
		ib_video=(ImageButton)findViewById(R.id.pdf_ib_video);
		ib_video.setOnClickListener(onClickListener);
		ib_note=(ImageButton)findViewById(R.id.pdf_ib_note);
		ib_note.setOnClickListener(onClickListener);
		ib_text=(ImageButton)findViewById(R.id.pdf_ib_text);
		ib_text.setOnClickListener(onClickListener);
		ib_like=(ImageButton)findViewById(R.id.pdf_ib_like);
		ib_like.setOnClickListener(onClickListener);
		iv_pageTag=(ImageView)findViewById(R.id.pdf_iv_pagetag);
		iv_pageTag.setOnClickListener(onClickListener);

		mReader=(PDFReader)findViewById(R.id.pdf_reader);

		mSeekbar=(SeekBar)findViewById(R.id.pdf_seekbar);
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The page only moves when the thumb is let go; onProgressChanged below just
				// updates the label while dragging.
				nowPage=seekBar.getProgress();
				mReader.PDFGotoPage(nowPage);
				tv_count.setText(nowPage+"/"+pageCount);
				setPageTag();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tv_count.setText(progress+"/"+pageCount);
			}
		});

		tv_count=(TextView)findViewById(R.id.pdf_tv_page);

		settingBlock=findViewById(R.id.pdf_setting_block);
		noteBlock=findViewById(R.id.pdf_note_block);
		catalogBlock=findViewById(R.id.pdf_catalog_block);
	}

	public void openNotePage(SyncNoteData noteData) {
		noteManager.open(noteData);
	}

	/**
	 * Shows the tag only when the sync manager finds a bookmark for this page's number string.
	 */
	private void setPageTag() { // 頁籤同步
		if(syncManager.indexMark(String.valueOf(nowPage))>-1) {
			iv_pageTag.setVisibility(View.VISIBLE);
		} else {
			iv_pageTag.setVisibility(View.GONE);
		}
		
		// Runs on every page move, so the last page is kept up to date for the next start's
		// prompt.
		syncManager.setLastPage(nowPage);
	}

	public void changePage(int newPage) {
		nowPage=newPage;
		mReader.PDFGotoPage(nowPage);
		setPageTag();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret=false;
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			if(settingManager.isOpened()) {
				settingManager.close();
			} else if(noteManager.isOpened()) {
				noteManager.close();
			} else if(catalogManager.isOpened()) {
				catalogManager.close();
			} else {
				finish();
			}
		} else {
			ret=true;
		}

		return ret;
	}

	/**
	 * Both the like button and the page tag pass the same page and empty text to putBookMark, then
	 * refresh the tag's visibility.
	 */
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.pdf_ib_back:
				finish();
				break;
			case R.id.pdf_ib_list:
				catalogManager.open();
				break;
			case R.id.pdf_ib_note:
				noteManager.open(nowPage);
				break;
			case R.id.pdf_ib_text:
				settingManager.open(nowPage);
				break;
			case R.id.pdf_ib_like:
				syncManager.putBookMark(String.valueOf(nowPage), "");
				setPageTag();
				break;
			case R.id.pdf_iv_pagetag:
				syncManager.putBookMark(String.valueOf(nowPage), "");
				setPageTag();
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		TAG="READING_PDF_ACTIVITY";
	}

	/**
	 * onResume applies the stored reading brightness, and onPause applies the value that global
	 * keeps as the system brightness.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		global.setSystemLight();
		settingManager.setLight(global.getSettingLight());
	}

	@Override
	protected void onPause() {
		super.onPause();
		settingManager.setLight(global.getSystemLight());
	}

	/**
	 * The reader is closed before the document it was given.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mReader.PDFClose();
		mDocument.Close();
	}

	@Override
	public void OnPageModified(int pageno) {
	}

	/**
	 * Called by the reader when the user turns pages there, so the seek bar, label, tag and last
	 * page follow. Setting the progress here also fires onProgressChanged, which writes the same
	 * label.
	 */
	@Override
	public void OnPageChanged(int pageno) {
		nowPage=pageno;
		mSeekbar.setProgress(nowPage);
		tv_count.setText(nowPage+"/"+pageCount);
		setPageTag();
	}

	@Override
	public void OnPosChanging() {
	}

	@Override
	public void OnPosChanged(int pageno) {
	}

	@Override
	public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annotation) {
	}

	@Override
	public void OnSelectEnd(String text) {
	}

	@Override
	public void OnOpenURI(String uri) {
	}

	@Override
	public void OnOpenMovie(String path) {
	}

	@Override
	public void OnOpenSound(int[] paras, String path) {
	}

	@Override
	public void OnOpenAttachment(String path) {
	}

	@Override
	public void OnOpen3D(String path) {
	}

	@Override
	public void OnSingleTap(float x, float y) {
	}

	@Override
	public void OnTouchStart() {
	}

	@Override
	public void OnTouchEnd() {
	}

	@Override
	public void OnTouchMove() {
	}

	@Override
	public boolean isTouchingMedia(float x, float y) {
		return false;
	}
}
