/*
 * Drives the reader's side panel, whose three tabs (table of contents, bookmarks and notes) share
 * one ListView. The constructor binds the panel's views and a single click listener. setBookMenu
 * must be called before the catalog tab shows anything, because it builds catalogAdapter from
 * either a PDF outline or the EPUB manager's chapters. Opening the panel resets it to the catalog
 * tab. Choosing a tab swaps the list adapter and the item handler, and each handler closes the
 * panel before jumping the activity to the chosen spot.
 */
package com.galmebex.dp.books.android.reader;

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
import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;
import java.util.List;

public class EpubCatalogManager {

    private GlobalVariable global;
    private EpubActivity mActivity;
    private View v;
    private BookData bookData;

    private EpubCatalogAdapter catalogAdapter;
    private EpubMarkAdapter markAdapter;
    private EpubNoteAdapter noteAdapter;

    private ListView mListView;
    private TextView tv_nothing;
    private Button btn_catalog, btn_tag, btn_note, btn_output;
    private ImageButton ib_back;

    /**
     * Parallel lists: index i of mBookPages belongs to title i and holds a page number for PDF or
     * a chapter percentage for EPUB.
     */
    private List<String> mBookTitles = new ArrayList<String>();
    private List<Integer> mBookPages = new ArrayList<Integer>();

    /**
     * isShown is true only when the panel and all its ancestors are visible and it is attached to
     * a window.
     */
    public boolean isOpened() {
        return v.isShown();
    }

    /**
     * Each opening resets to the catalog tab, so the last tab chosen is not remembered.
     */
    public void open() {
        if (!v.isShown()) {
            setChoose(0);
            v.setVisibility(View.VISIBLE);
        }
    }

    public void close() {
        if (v.isShown())
            v.setVisibility(View.GONE);
    }

    public EpubCatalogManager(GlobalVariable g, View main, BookData bookData) {
        global = g; // GlobalVariable (global variable)
        // The global activity must be an EpubActivity, or this cast throws ClassCastException.
        mActivity = (EpubActivity) global.getActivity();
        v = main; // menu View
        this.bookData = bookData;
        initFindByID();
    }

    private void initFindByID() {
        mListView = (ListView) v.findViewById(R.id.catalog_list);
        tv_nothing = (TextView) v.findViewById(R.id.catalog_tv);

        ib_back = (ImageButton) v.findViewById(R.id.catalog_ib_back);
        ib_back.setOnClickListener(onClickListener);

        btn_catalog = (Button) v.findViewById(R.id.catalog_btn_catelog);
        btn_catalog.setOnClickListener(onClickListener);

        btn_tag = (Button) v.findViewById(R.id.catalog_btn_tag);
        btn_tag.setOnClickListener(onClickListener);

        btn_note = (Button) v.findViewById(R.id.catalog_btn_note);
        btn_note.setOnClickListener(onClickListener);

        btn_output = (Button) v.findViewById(R.id.catalog_btn_output);
        btn_output.setOnClickListener(onClickListener);
    }

    /**
     * One listener serves all five controls and tells them apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.catalog_ib_back:// 回小說
                    close();
                    break;
                case R.id.catalog_btn_catelog:// 目錄
                    setChoose(0);
                    break;
                case R.id.catalog_btn_tag:// 書籤
                    setChoose(1);
                    break;
                case R.id.catalog_btn_note:// 筆記
                    setChoose(2);
                    break;
                case R.id.catalog_btn_output: {// 輸出
                    // Concatenates each note's share text with no separator and mails it, with the
                    // book title in the subject; with no notes the body is empty.
                    String content = "";
                    ArrayList<PositionAnchorModel> notes = mActivity.getManager().getNotes();
                    for (int i = 0; i < notes.size(); i++) {
                        content = content + notes.get(i).getShare();
                    }
                    PublicFunc.sendMail(mActivity, "書名：" + bookData.getTitle(), content);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void setChoose(int i) {
        // Hides the empty-list message first, so a message left from the bookmarks or notes tab
        // does not linger on another tab.
        tv_nothing.setVisibility(View.GONE);
        switch (i) {
            case 0:// 目錄
                setBackground(btn_catalog, true);
                setBackground(btn_tag, false);
                setBackground(btn_note, false);
                btn_output.setVisibility(View.GONE);
                // catalogAdapter stays null until setBookMenu runs, which leaves the list empty.
                mListView.setAdapter(catalogAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        close();
                        // For EPUB, getPage returns the row position, which gotoCatalog receives
                        // as a chapter index; for PDF it returns the outline page.
                        mActivity.gotoCatalog(catalogAdapter.getPage(position));
                    }
                });
                break;
            case 1:// 書籤
                setBackground(btn_catalog, false);
                setBackground(btn_tag, true);
                setBackground(btn_note, false);
                btn_output.setVisibility(View.GONE);
                // A new adapter is built from the current bookmarks each time this tab is chosen,
                // so it reflects bookmarks added since the last visit.
                markAdapter = new EpubMarkAdapter(mActivity, R.layout.catalog_row);
                markAdapter.addAll(mActivity.getManager().getBookmarks());
                mListView.setAdapter(markAdapter);
                if (markAdapter.getCount() == 0) {
                    tv_nothing.setVisibility(View.VISIBLE);
                    tv_nothing.setText("沒有任何書籤");
                }
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        close();
                        PositionAnchorModel model = markAdapter.getItem(position);
                        mActivity.changePage(model.getChapterIndex(), model.getRelativePageIndex());
                    }
                });
                break;
            case 2:// 筆記
                setBackground(btn_catalog, false);
                setBackground(btn_tag, false);
                setBackground(btn_note, true);
                // Only the notes tab shows the export button.
                btn_output.setVisibility(View.VISIBLE);
                noteAdapter = new EpubNoteAdapter(mActivity, R.layout.catalog_row);
                noteAdapter.addAll(mActivity.getManager().getNotes());
                mListView.setAdapter(noteAdapter);
                if (noteAdapter.getCount() == 0) {
                    tv_nothing.setVisibility(View.VISIBLE);
                    tv_nothing.setText("沒有任何筆記");
                }
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        close();
                        PositionAnchorModel model = noteAdapter.getItem(position);
                        // The note's block is opened first, then the reader moves to the note's
                        // chapter and page.
                        mActivity.openNoteBlock(model);
                        mActivity.changePage(model.getChapterIndex(), model.getRelativePageIndex());
                    }
                });
                break;
        }
    }

    private void setBackground(Button btn, boolean isCheck) {
        if (isCheck) {
            btn.setBackgroundResource(R.drawable.btn_bottom_check);
        } else {
            btn.setBackgroundResource(R.drawable.btn_bottom);
        }
    }

    public void setBookMenu(Document mDocument) {
        // Get table of content
        Document.Outline ol = mDocument.GetOutlines();
        if (ol != null) {
            int pageNo = ol.GetDest();
            this.mBookPages.add(pageNo);
            String title = ol.GetTitle();
            this.mBookTitles.add(title);
            ol = ol.GetNext();
            while (ol != null) {
                pageNo = ol.GetDest();
                this.mBookPages.add(pageNo);
                title = ol.GetTitle();
                this.mBookTitles.add(title);
                ol = ol.GetNext();
            }
        }
        catalogAdapter = new EpubCatalogAdapter(mActivity, mBookTitles, mBookPages, false);
    }

    public void setBookMenu(ReaderManager manager) {
        // mBookTitles now refers to the manager's own list, and the adapter shows that list
        // directly. Pages are appended in title order as whole percentages; if
        // calculateChapterPercentage returns 0.237, that becomes 23.7 and rounds to 24.
        this.mBookTitles = manager.getChapterTitles();
        for (int i = 0; i < this.mBookTitles.size(); i++) {
            this.mBookPages.add(Math.round(manager.calculateChapterPercentage(i) * 100));
        }
        catalogAdapter = new EpubCatalogAdapter(mActivity, mBookTitles, mBookPages, true);
    }

    /**
     * Refills the bookmark adapter in place, creating it first if the tab has never been opened.
     * When the bookmarks tab is showing, the list updates at once; otherwise the next setChoose(1)
     * builds a new adapter anyway.
     */
    public void updateBookMark() {
        if (markAdapter == null) {
            markAdapter = new EpubMarkAdapter(mActivity, R.layout.catalog_row);
        }
        markAdapter.clear();
        markAdapter.addAll(mActivity.getManager().getBookmarks());
        markAdapter.notifyDataSetChanged();
    }

    /**
     * Same refresh as updateBookMark, applied to the notes adapter.
     */
    public void updateNotes() {
        if (noteAdapter == null) {
            noteAdapter = new EpubNoteAdapter(mActivity, R.layout.catalog_row);
        }
        noteAdapter.clear();
        noteAdapter.addAll(mActivity.getManager().getNotes());
        noteAdapter.notifyDataSetChanged();
    }
}
