/*
 * Runs the note panel of the PDF reader, keeping notes as SyncNoteData in GlobalVariable under the
 * book key. open(int) starts a new note on a page and open(SyncNoteData) edits a stored one. The
 * syncNoteData field records which mode is active, and nowPage keeps the page as text. Save and
 * delete update the global store and hide the panel through closeView. JSON errors from the store
 * are printed and otherwise ignored.
 */
package com.galmebex.dp.books.android.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.SyncNoteData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;

public class PdfNoteManager {

	private TextView tv_page, tv_date;
	private EditText et_note;
	private ImageButton ib_back, ib_check, ib_delete;
	private GlobalVariable global;
	private View view;
	private BookData bookData;
	private String key = "";
	/**
	 * Null means new-note mode. open(SyncNoteData) sets it and closeView clears it, so save and
	 * delete know whether a stored note exists.
	 */
	private SyncNoteData syncNoteData = null;
	private Activity mActivity;
	/**
	 * The page is kept as a string because SyncNoteData takes and returns its page as text.
	 */
	private String nowPage = "";

	public PdfNoteManager(GlobalVariable g, View v, BookData bd, String key) {
		this.global = g;
		this.mActivity = global.getActivity();
		this.view = v;
		this.bookData = bd;
		this.key = key;
		initFindByID();
	}
	
	private void initFindByID() {
		
		ib_back = (ImageButton) view.findViewById(R.id.note_ib_back);
		ib_back.setOnClickListener(onClickListener);
		
		ib_check = (ImageButton) view.findViewById(R.id.note_ib_ok);
		ib_check.setOnClickListener(onClickListener);
		
		ib_delete = (ImageButton) view.findViewById(R.id.note_ib_delete);
		ib_delete.setOnClickListener(onClickListener);
		
		tv_page = (TextView) view.findViewById(R.id.note_tv_pagenum);
		tv_date = (TextView) view.findViewById(R.id.note_tv_date);
		et_note = (EditText) view.findViewById(R.id.note_et);

	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.note_ib_back:
				close();
				break;
			case R.id.note_ib_ok:
				saveNote();
				break;
			case R.id.note_ib_delete:
				// With no stored note, delete behaves like back.
				if(syncNoteData == null) {
					close();
				} else {
					
					AlertDialog.Builder dialog = new AlertDialog.Builder( mActivity );
					dialog.setMessage("\u662f\u5426\u522a\u9664\u6b64\u7b46\u8a18\uff1f");
					dialog.setCancelable(false);
					dialog.setPositiveButton("\u78ba\u8a8d", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// A removal failure is only printed; the panel still closes and
								// the user sees nothing.
								global.removeBookNote(key, syncNoteData);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							closeView();
						}
					});
					dialog.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
					
				}
				break;
			}
			
		}
	};
	
	private void saveNote() {
		String content = et_note.getText().toString();
		// Empty text skips creating and storing the note, yet the toast still shows and the panel
		// closes. An existing note cleared to empty therefore keeps its stored content.
		if(content.length()>0) {
			if(syncNoteData==null){
				// A new note is built from the user UID, book item id, the current date and
				// nowPage. setBookNote then stores new and edited notes alike.
				syncNoteData = new SyncNoteData(global.getUserData().getUID(), bookData.getItemId(), PublicFunc.getNowDate(), nowPage, content);
			}else{
				syncNoteData.setContent(content);
			}
			try {
				global.setBookNote(key, syncNoteData);
			} catch (JSONException e) {
            	e.printStackTrace();
            }
		}
		global.showToast("\u7b46\u8a18\u5df2\u5132\u5b58\uff01");
		closeView();
	}

	public boolean isOpened() {
		return view.isShown();
	}
	
	/**
	 * New-note mode. For example open(12) sets nowPage to "12" and shows 12 between the label
	 * prefix and suffix. syncNoteData is not reset here; closeView has already nulled it.
	 */
	public void open(int nowPage) {
		if(!view.isShown()) {
			
			this.nowPage = String.valueOf(nowPage);
			view.setVisibility(View.VISIBLE);
			tv_page.setText("\u7b2c "+nowPage+" \u9801");
			tv_date.setText(getNow());
			
		}
	}
	/**
	 * Edit mode takes the page, date and content from the stored note rather than from the current
	 * time.
	 */
	public void open(SyncNoteData syncNoteData) {
		if(!view.isShown()) {
			
			this.syncNoteData = syncNoteData;
			
			nowPage = this.syncNoteData.getPage();
			
			view.setVisibility(View.VISIBLE);
			tv_page.setText("\u7b2c "+nowPage+" \u9801");
			tv_date.setText(this.syncNoteData.getDate());
			et_note.setText(this.syncNoteData.getContent());
			
		}
	}
	
	private void closeView() {
		if(view.isShown()) {
			
			view.setVisibility(View.GONE);
			et_note.setText("");
			PublicFunc.removeFocus(mActivity, et_note);
			
			syncNoteData = null;  
		}
	}

	private String getNow() {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		return df.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Non-empty text raises a non-cancelable discard dialog. The positive button hides the panel
	 * through closeView and the negative one leaves it open. Empty text closes at once.
	 */
	public void close() {
		if(view.isShown()) {
			String content = et_note.getText().toString();
			if(content.length()>0) {
				AlertDialog.Builder dialog = new AlertDialog.Builder( mActivity );
				dialog.setMessage("\u662f\u5426\u653e\u68c4\u672a\u4fdd\u5b58\u7b46\u8a18\uff1f");
				dialog.setCancelable(false);
				dialog.setPositiveButton("\u78ba\u8a8d", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeView();
					}
				});
				dialog.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				closeView();
			}
		}
	}

}
