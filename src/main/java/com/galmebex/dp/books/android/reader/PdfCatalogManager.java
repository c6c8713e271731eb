/*
 * Runs the catalog panel shared by the PDF reader (type "udf") and the EPUB reader, with three
 * tabs: table of contents, bookmarks and notes. setBookMenu must run before open, because open
 * shows tab 0 using the catalogAdapter that setBookMenu builds. Bookmarks and notes are fetched
 * again from GlobalVariable by key each time their tab is chosen. Clicking an item closes the
 * panel and navigates through the host activity, which is cast to PDFActivity or EpubActivity
 * according to type. The export button mails the notes' share text.
 */
package com.galmebex.dp.books.android.reader;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.reader.epub.EpubActivity;
import com.galmebex.dp.books.android.reader.epub.ReaderManager;
import com.galmebex.dp.books.android.reader.pdf.PDFActivity;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.SyncMarkData;
import com.galmebex.dp.books.android.variable.SyncNoteData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;
import java.util.List;

public class PdfCatalogManager {
	
	/**
	 * key selects which book's bookmarks and notes are read from GlobalVariable.
	 */
	private String key = "", type = "udf";
	private Button btn_catalog, btn_tag, btn_note, btn_output;
	private TextView tv_nothing;
	private ImageButton ib_back;
	private ListView mListView;
	private GlobalVariable global;
	/**
	 * mBookTitles and mBookPages are parallel: entry i of each describes the same catalog row.
	 * Both setBookMenu variants append to mBookPages without clearing it, so each instance expects
	 * one call.
	 */
	private List<String> mBookTitles = new ArrayList<String>();
	private List<Integer> mBookPages = new ArrayList<Integer>();
	private List<SyncMarkData> mSyncBookMarks = new ArrayList<SyncMarkData>();
	private List<SyncNoteData> mSyncBookNotes = new ArrayList<SyncNoteData>();
	private View view;
	private CatalogAdapter catalogAdapter;
	private MarkAdapter markAdapter;
	private NoteAdapter noteAdapter;
	private Activity mActivity;
	private BookData bookData;

	/**
	 * Any type other than "udf" takes the EPUB paths, and the host activity must be of the
	 * matching class or the later casts fail.
	 */
	public PdfCatalogManager(GlobalVariable g, String type, View v, BookData bd, String key) {
		global = g;
		this.type = type;
		mActivity = global.getActivity();
		view = v;
		bookData = bd;
		this.key = key;
		initFindByID();
	}

	private void initFindByID() {
		
		mListView = (ListView) view.findViewById(R.id.catalog_list);
		tv_nothing = (TextView) view.findViewById(R.id.catalog_tv);
		
		ib_back = (ImageButton) view.findViewById(R.id.catalog_ib_back);
		ib_back.setOnClickListener(onClickListener);
		
		btn_catalog = (Button) view.findViewById(R.id.catalog_btn_catelog);
		btn_catalog.setOnClickListener(onClickListener);
		
		btn_tag = (Button) view.findViewById(R.id.catalog_btn_tag);
		btn_tag.setOnClickListener(onClickListener);
		
		btn_note = (Button) view.findViewById(R.id.catalog_btn_note);
		btn_note.setOnClickListener(onClickListener);
		
		btn_output = (Button) view.findViewById(R.id.catalog_btn_output);
		btn_output.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.catalog_ib_back:
				close();
				break;
			case R.id.catalog_btn_catelog:
				setChoose(0);
				break;
			case R.id.catalog_btn_tag:
				setChoose(1);
				break;
			case R.id.catalog_btn_note:
				setChoose(2);
				break;
			case R.id.catalog_btn_output:
				
				// The share strings are joined with no separator. The list was loaded when the
				// notes tab was chosen, the only tab where this button is visible.
				String content = "";
				for (int i = 0; i < mSyncBookNotes.size(); i++) {
					content += mSyncBookNotes.get(i).getShareData();
				}		
				PublicFunc.sendMail(mActivity, "\u66f8\u540d\uff1a"+bookData.getTitle(), content);

				break;

			}

		}
	};
	
	private void setChoose(int number) {
		
		// Cleared first so that an empty-list message from a previous tab does not stay shown;
		// tabs 1 and 2 show it again when their list is empty.
		tv_nothing.setVisibility(View.GONE);
		
		switch(number) {
		case 0:
			setBackground(btn_catalog, true);
			setBackground(btn_tag, false);
			setBackground(btn_note, false);
			
			btn_output.setVisibility(View.GONE);
			
			// catalogAdapter stays null until a setBookMenu call has run.
			mListView.setAdapter(catalogAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					close();
					changePage(catalogAdapter.getPage(position));
					
				}
			});
			
			break;
		case 1:
			setBackground(btn_catalog, false);
			setBackground(btn_tag, true);
			setBackground(btn_note, false);
			
			btn_output.setVisibility(View.GONE);
			
			// Fetched again so that bookmarks added since the last open appear.
			mSyncBookMarks = global.getBookMark(key);
			markAdapter = new MarkAdapter(mActivity, mSyncBookMarks);
			mListView.setAdapter(markAdapter);
			if(markAdapter.getCount()==0){
				tv_nothing.setVisibility(View.VISIBLE);
				tv_nothing.setText("\u6c92\u6709\u4efb\u4f55\u66f8\u7c64");
			}
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					close();
					
					if(type.equals("udf")){
					
						// For PDF the page string must parse as an integer, or Integer.valueOf
						// throws NumberFormatException.
						changePage(Integer.valueOf(markAdapter.getItem(position).getPage()));
					
					}else{
					
					//EPUB: page is stored as "chapter_index"
                        String pageText = markAdapter.getItem(position).getPage();
                        // For example "3_120" gives end 1, chapter 3 and index 120. A string
                        // without "_" only closes the panel.
                        if (pageText.contains("_")) {
                            int end = pageText.indexOf("_");
                            int chapter = Integer.valueOf(pageText.substring(0, end));
                            int index = Integer.valueOf(pageText.substring(end+1, pageText.length()));
                            ((EpubActivity)mActivity).changePage(chapter, index);
						}
						
					}
				}
			});		
			
			break;
		case 2:
			setBackground(btn_catalog, false);
			setBackground(btn_tag, false);
			setBackground(btn_note, true);
			
			btn_output.setVisibility(View.VISIBLE);
			
			mSyncBookNotes = global.getBookNote(key);
			noteAdapter = new NoteAdapter(mActivity, mSyncBookNotes);
			mListView.setAdapter(noteAdapter);
			if(noteAdapter.getCount()==0){
				tv_nothing.setVisibility(View.VISIBLE);
				tv_nothing.setText("\u6c92\u6709\u4efb\u4f55\u7b46\u8a18");
			}
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					close();
					// The note's page string is parsed as an integer for navigation, and
					// openNotePage then acts only for PDF.
					changePage(Integer.valueOf(noteAdapter.getItem(position).getPage()));
					openNotePage(noteAdapter.getItem(position));
					
				}
			});	
			
			break;
		}
		
		
	}
	
	/**
	 * PDF jumps to the given page; EPUB passes the same int to gotoCatalog.
	 */
	private void changePage(int page) {
		if(type.equals("udf")) {
			((PDFActivity)mActivity).changePage(page);
		} else {
			((EpubActivity)mActivity).gotoCatalog(page);
		}
	}
	
	private void openNotePage(SyncNoteData data) {
		if(type.equals("udf")) {
			((PDFActivity)mActivity).openNotePage(data);
		}
	}

	private void setBackground(Button btn, boolean check) {
		if(check) {
			btn.setBackgroundResource(R.drawable.btn_bottom_check);
		} else {
			btn.setBackgroundResource(R.drawable.btn_bottom);
		}
	}

	public boolean isOpened() {
		return view.isShown();
	}

	/**
	 * Every open resets the panel to the contents tab before showing it.
	 */
	public void open() {
		if(!view.isShown()) {
			setChoose(0);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	public void close() {
		if(view.isShown()) {
			view.setVisibility(View.GONE);
		}
	}
	
	//udf catalog
	public void setBookMenu(Document mDocument) {
		// Only the top-level outline chain is walked through GetNext; child entries are never
		// visited. Each entry adds its destination and its title at the same index.
		Document.Outline ol = mDocument.GetOutlines();
		if (ol != null) {
			int page = ol.GetDest();
			mBookPages.add(page);
			String title = ol.GetTitle();
			mBookTitles.add(title);
			ol = ol.GetNext();
			while (ol != null) {
				page = ol.GetDest();
				mBookPages.add(page);
				title = ol.GetTitle();
				mBookTitles.add(title);
				ol = ol.GetNext();
            }
		}
		catalogAdapter = new CatalogAdapter(mActivity, mBookTitles, mBookPages, false);
	}
	
	//epub catalog
	public void setBookMenu(ReaderManager reader) {
		// The title list is taken by reference from the reader. Each page value is the chapter
		// percentage times 100, rounded: a return of 0.256 becomes 25.6 and then 26.
		mBookTitles = reader.getChapterTitles();
		for (int i = 0; i < mBookTitles.size(); i++) {
			int page = Math.round(reader.calculateChapterPercentage(i) * 100);
			mBookPages.add(page);
		}
		catalogAdapter = new CatalogAdapter(mActivity, mBookTitles, mBookPages, true);
	}
	
}
