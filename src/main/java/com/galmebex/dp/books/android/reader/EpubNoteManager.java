/*
 * Runs the note panel of the EPUB reader: it binds the panel's widgets, opens them either for a
 * new note on a text snippet or for an existing note anchor, and saves or deletes through
 * ReaderManager. The targetNote field is the shared state that picks the mode:
 * open(PositionAnchorModel) sets it, open(String) and closeView clear it, and save and delete
 * branch on it. Both open calls do nothing while the panel is already shown. close asks before
 * discarding typed text, while save and delete hide the panel directly through closeView.
 */
package com.galmebex.dp.books.android.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.reader.epub.EpubActivity;
import com.galmebex.dp.books.android.reader.epub.ReaderManager;
import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;
import com.galmebex.dp.books.fridayreading.android.R;

import java.text.DateFormat;
import java.util.Date;

public class EpubNoteManager {
	
	private TextView tv_page, tv_date, tv_string;
	private EditText et_note;
	private ImageButton ib_back, ib_check, ib_delete;
	private GlobalVariable global;
	private View view;
	private ReaderManager manager;
	private EpubActivity mActivity;
	/**
	 * Null means the panel was opened for a new note; non-null means an existing anchor is being
	 * edited, and the save and delete paths branch on this.
	 */
	private PositionAnchorModel targetNote = null;

	/**
	 * The activity is cast to EpubActivity, so GlobalVariable must hold one or a
	 * ClassCastException follows. The widgets are bound at once, so v must already contain the
	 * note layout ids.
	 */
	public EpubNoteManager(GlobalVariable g, View v, ReaderManager rm) {
		this.global = g;
		this.mActivity = (EpubActivity) g.getActivity();
		this.view = v;
		this.manager = rm;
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
		tv_string = (TextView) view.findViewById(R.id.note_tv_string);
		
		et_note = (EditText) view.findViewById(R.id.note_et);

	}
	
	/**
	 * One listener serves all three buttons and dispatches on the clicked view's id.
	 */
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
				// With no stored note there is nothing to remove, so delete acts like back and may
				// still prompt to discard typed text.
				if(targetNote==null){
					close();
				}else{
				
				AlertDialog.Builder dialog = new AlertDialog.Builder( mActivity );
				dialog.setMessage("\u662f\u5426\u522a\u9664\u6b64\u7b46\u8a18\uff1f");
				dialog.setCancelable(false);
				dialog.setPositiveButton("\u78ba\u8a8d", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal needs the reader view for the anchor's chapter, which it asks
						// the activity for. The activity is then told that page marks changed, and
						// closeView hides the panel without the discard prompt.
						manager.removeNoteByAnchor(mActivity.askReaderViewByChapter(targetNote.getChapterIndex()), targetNote);
						mActivity.didPageBookmarkChanged();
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
	
	/**
	 * A new note is saved against whatever anchor ReaderManager currently holds. An existing note
	 * first gets the new content and is then made the held anchor, so it must be held before
	 * saveNoteByHeldAnchor runs. Empty text is saved as well.
	 */
	private void saveNote() {
		String content = et_note.getText().toString();
		if(targetNote==null){
			manager.saveNoteByHeldAnchor(content);
		}else{
			
			targetNote.setContent(content);
			manager.holdNoteAnchor(targetNote);
			manager.saveNoteByHeldAnchor(content);
						
		}
		global.showToast("\u7b46\u8a18\u5df2\u5132\u5b58\uff01");
		closeView();
	}

	public boolean isOpened() {
		return view.isShown();
	}
	
	/**
	 * New-note mode. targetNote is reset so that save takes the held-anchor path. The editor text
	 * is not cleared here; it is whatever closeView last left, which is empty.
	 */
	public void open(String snippet) {
		if(!view.isShown()) {
			
			targetNote = null;
			
			view.setVisibility(View.VISIBLE);
			
			tv_page.setText("");
			tv_string.setText(snippet);
			tv_string.setVisibility(View.VISIBLE);
			tv_date.setText(getNow());
			
		}
	}
	/**
	 * Edit mode fills the panel from the anchor, showing its stored date rather than the current
	 * time.
	 */
	public void open(PositionAnchorModel t) {
		if(!view.isShown()) {
			
			targetNote = t;
			
			view.setVisibility(View.VISIBLE);
			tv_string.setVisibility(View.VISIBLE);
			tv_page.setText("");
			tv_string.setText(targetNote.getSnippet());
			tv_date.setText(targetNote.getDate());
			et_note.setText(targetNote.getContent());
			
		}
	}
	
	/**
	 * A no-op when the panel is already hidden. It resets the editor, its focus and targetNote, so
	 * the next open starts clean.
	 */
	private void closeView() {
		if(view.isShown()) {
			
			view.setVisibility(View.GONE);
			et_note.setText("");
			PublicFunc.removeFocus(mActivity, et_note);
			
			targetNote = null;  
		}
	}

	/**
	 * The current time is formatted in MEDIUM date and time style for the default locale, so the
	 * text differs by device language.
	 */
	private String getNow() {
		String date = "";
		Long timeStampInMillis = System.currentTimeMillis();
		Date noteDate = new Date(timeStampInMillis);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		date = df.format(noteDate);
		return date;
	}

	/**
	 * Non-empty text raises a non-cancelable dialog: the positive button discards through
	 * closeView and the negative one keeps the panel open. In edit mode the loaded content counts
	 * as text, so the prompt appears even with no edits.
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
