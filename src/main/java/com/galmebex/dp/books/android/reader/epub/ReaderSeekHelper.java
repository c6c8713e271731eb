/*
 * Connects the reader's page seek bar to ReaderManager and EpubActivity, treating the bar's
 * progress as an absolute page index across the book. While the bar is dragged, it only updates
 * the chapter and percentage labels. On release, or when smoothTo is called, it moves the reader:
 * it loads another chapter if the target lies outside the current one, and otherwise flips pages
 * inside the focused web view.
 */
package com.galmebex.dp.books.android.reader.epub;

import android.widget.SeekBar;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.view.UdnWebView;

public class ReaderSeekHelper {
  private GlobalVariable global;
  private EpubActivity mActivity;
  private SeekBar mSeekBar;
  private ReaderManager manager;
  private TextView tv_catalog, tv_page, tv_percent;

  private BookData bookData;

  public ReaderSeekHelper(GlobalVariable global, BookData data, SeekBar s,
                          ReaderManager man, TextView tv_catalog,
                          TextView tv_page, TextView tv_percent) {
    this.global = global;
    bookData = data;
    mActivity = (EpubActivity) global.getActivity();
    mSeekBar = s;
    mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    manager = man;
    this.tv_catalog = tv_catalog;
    this.tv_page = tv_page;
    this.tv_percent = tv_percent;
  }

  private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    // This holds the progress at the start of the latest drag and is 0 until the first touch. Both
    // callbacks compare against it, so a drag that ends where it began moves nothing.
    int startingIdx;

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      int endingIdx = seekBar.getProgress();

      if (endingIdx != startingIdx) {
        changeProgress(endingIdx);
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      startingIdx = seekBar.getProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
      int endingIdx = seekBar.getProgress();

      if (endingIdx != startingIdx) {
        // During a drag only the labels change; the reader itself moves in onStopTrackingTouch.
        changeProgressMeta(endingIdx, seekBar);
      }
    }
  };

  private void changeProgressMeta(int landingAbsolutePage, SeekBar seekBar) {
    // ReaderManager splits the absolute page into a chapter index and a page index within that
    // chapter, and the catalog label is built from both.
    int landingRelativePage = manager
      .calculateRelativePageIndex(landingAbsolutePage);
    int landingChapterIndex = manager
      .calculateChapterIndex(landingAbsolutePage);
    String title = manager.getChapterTitleByIndex(landingChapterIndex);

    int percentage = manager.evaluateProgressAsPercentage(seekBar);

    tv_catalog.setText(mActivity.getLabelOfPosition(title, landingRelativePage,
      landingAbsolutePage, landingChapterIndex,
      mActivity.getViewIdentifier(mActivity.getReaderViewByChapter(landingChapterIndex))));
    // The same percentage label goes into both the percent field and the page field.
    String pageLabel = (String) mActivity
      .getLabelOfPercentage(percentage);
    tv_percent.setText(pageLabel);
    tv_page.setText(pageLabel);
  }

  private void changeProgress(int landingAbsolutePage) {
    int landingRelativePage = manager
      .calculateRelativePageIndex(landingAbsolutePage);
    int landingChapterIndex = manager
      .calculateChapterIndex(landingAbsolutePage);

    // When the target is in another chapter, the manager's current chapter is updated before the
    // activity loads that chapter at the relative page. Within the same chapter, the focused view
    // flips by absolute page and didPageLoad then refreshes the reader for that view.
    if (landingChapterIndex != manager.getCurrChapterIndex()) {
      manager.setCurrChapterIdx(landingChapterIndex);
      mActivity.loadAdhocChapterAtPage(landingChapterIndex,
        landingRelativePage);
    } else {
      UdnWebView readerViewFocused = mActivity.getReaderViewFocused();

      manager.flipToPage(readerViewFocused, landingAbsolutePage);
      mActivity.didPageLoad(readerViewFocused);
    }
  }

  public String getLabelOfTakeoff(int idxChapter, int idxPage) {
    // The label is the book title and the chapter title joined by one space.
    return String.format("%s %s", bookData.getTitle(),
      manager.getChapterTitleByIndex(idxChapter));
  }

  public void smoothTo(int page) {
    // Setting progress from code can fire onProgressChanged and refresh the labels. Because no
    // touch release follows, the reader is then moved directly.
    mSeekBar.setProgress(page);
    changeProgress(page);
  }

  public int getProgress() {
    return mSeekBar.getProgress();
  }
}
