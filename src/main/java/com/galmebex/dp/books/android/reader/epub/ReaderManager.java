/*
 * Keeps the reading state of one EPUB book: the current chapter and page, page counts per chapter,
 * and the bookmarks, notes, underlines and highlights, with their sync export and import. Page
 * counting and keyword search run one chapter at a time. An AsyncTask builds a chapter's full HTML
 * page off the main thread and loads it into a hidden reused WebView. Each call to collectNumPage
 * or collectSearchResults records one chapter and starts the task for the next, until numChapter
 * chapters are done. Page flips move a WebView's scroll offset by one viewport and report to the
 * ReaderManagerListener, which also supplies the WebView for chapters whose page count is still
 * unknown. Call setContext, setTocParser, setViewPortSize and setReaderListener before counting,
 * flipping or changing annotations.
 */
package com.galmebex.dp.books.android.reader.epub;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.net.decode.UdnSentry;
import com.galmebex.dp.books.android.reader.CatalogParser;
import com.galmebex.dp.books.android.reader.epub.manager.JsBridge;
import com.galmebex.dp.books.android.reader.epub.model.AnchorModel;
import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;
import com.galmebex.dp.books.android.reader.epub.model.SyncableItemAnnotationModel;
import com.galmebex.dp.books.android.shelf.ContentParser;
import com.galmebex.dp.books.android.util.UtilDate;
import com.galmebex.dp.books.android.variable.sync.PositionModel;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * The public constructor sits beside the static instance, so an object made with new is a separate
 * manager that getInstance never returns.
 */
public class ReaderManager {

    /**
     * Created eagerly when the class loads; resetInstance is the only code here that replaces it.
     */
    private static ReaderManager ourInstance = new ReaderManager();

    public static ReaderManager getInstance() {

        return ourInstance;

    }

    /**
     * Swaps in a fresh manager with empty annotation maps, page counts and WebView lookups.
     * Callers still holding the old reference keep using the old object. heightViewPort is static,
     * so the viewport height survives the reset.
     */
    public static ReaderManager resetInstance() {

        ReaderManager.ourInstance = new ReaderManager();

        return ReaderManager.ourInstance;

    }

    private String LOG_TAG = "UDN-ReaderManager";
    public static final int FORWARD_PRELOAD = 0;
    public static final int BACKWARD_PRELOAD = 1;
    public static final int CURRENT_LOAD = 2;
    private Context context;
    private GlobalVariable global;
    private AssetManager assetManager;
    private ContentParser htmlParser;
    private CatalogParser tocParser;
    /**
     * Passed as the base URL to loadDataWithBaseURL in both background tasks, so relative image
     * and resource paths in chapter HTML resolve against it.
     */
    private String rootEpubImage;
    /**
     * Written into each page as TARGET_ITEM_ID and used as the item id of the model that exportAll
     * builds.
     */
    private String itemId = null;
    private ArrayList<String> chapterTitles;

    /**
     * Viewport width in Android pixels; getWebviewViewPortWidth converts it to the page's own
     * units.
     */
    private int widthViewPort;
    /**
     * Static, unlike the width, so the height is shared by every instance and can be read from the
     * static getWebviewViewPortHeight.
     */
    private static int heightViewPort;
    /**
     * Set from the table of contents title count. It bounds every chapter walk and is the finish
     * count for the counting and search chains.
     */
    private int numChapter;
    private ReaderManagerListener readerListener = null;

    private boolean isInitializing = false;

    public long openingStamp = 0;
    /**
     * Shared by page counting and keyword search. Each resets it to zero on start, so running both
     * chains at once mixes their counts and can end either one early or late.
     */
    private int numBackgroundFinished = 0;
    /**
     * Public raw flag; the isCountingReady() getter also requires a page count for every chapter.
     */
    public boolean isCountingReady = false;

    /**
     * currPageIdx is zero-based within the current chapter; the two offsets are scroll positions
     * in Android pixels.
     */
    private int currChapterIdx;
    private int currPageIdx;
    private int currOffsetX;
    private int currOffsetY;
    /**
     * Consumed once: both restore methods clear it after they use it.
     */
    private AnchorModel currPageAnchor;
    /**
     * saveProgressWithAnchorRequest writes into this object in place, so it must be set first
     * through setProgress or importProgress.
     */
    public PositionAnchorModel progress = null;
    /**
     * Raw position of a selected note, kept until saveNoteByHeldAnchor supplies the note text.
     */
    private HashMap<String, Object> heldNote;

    /**
     * Pending anchors. updateBookmarksByCachedAnchors and updateNotesByCachedAnchors apply them,
     * then start fresh lists.
     */
    private ArrayList<HashMap<String, Object>> cachedBookmarks = new ArrayList<>();
    private ArrayList<PositionAnchorModel> cachedNotes = new ArrayList<>();

    private ArrayList<PositionModel> searchResults = new ArrayList<>();

    /**
     * Chapter index to page count. A missing key means the count is unknown;
     * evaluateNumPageOfChapter fills it in lazily.
     */
    private HashMap<Integer, Integer> chapterPages;
    /**
     * wipeBackgroundViews detaches and drops the entries keyed 0 to numChapter - 1.
     */
    private HashMap<Integer, WebView> backgroundViewLookup;
    /**
     * The counting task loads chapters into reusedWebview and the search task into reusedWebview2,
     * so the two chains do not overwrite each other's page.
     */
    private WebView reusedWebview;
    private WebView reusedWebview2;
    private JsBridge jsBridge = JsBridge.getInstance();

    /**
     * Per-WebView load options keyed by the WebView object. The getters return -1 or false when no
     * entry exists. The maps hold the views until they are deregistered.
     */
    private HashMap<WebView, Integer> startPageLookup = new HashMap<>();
    private HashMap<WebView, String> startPositionLookup = new HashMap<>();
    private HashMap<WebView, Boolean> shouldCallbackLookup = new HashMap<>();
    private HashMap<WebView, Boolean> avoidFlashLookup = new HashMap<>();
    private HashMap<WebView, Boolean> shouldCountingLookup = new HashMap<>();

    /**
     * Annotation maps keyed by each model's metaHash, so putting a model with an equal hash
     * replaces the old one.
     */
    private HashMap<String, PositionAnchorModel> bookmarks;
    private HashMap<String, PositionAnchorModel> underlines;
    private HashMap<String, PositionAnchorModel> highlights;
    private HashMap<String, PositionAnchorModel> notes;
    /**
     * Note groups keyed by the ids that cookNoteGroupId builds; each list holds the notes shown
     * under one group marker.
     */
    private HashMap<String, ArrayList<PositionAnchorModel>> noteGroups;
    /**
     * Script bundle built once by cookScript and reused for every chapter page.
     */
    private String cookedScript;
    /**
     * Asset file names, read by cookScript and cookStyle; both must be set before the first page
     * is cooked.
     */
    private String predefinedScript;
    private String predefinedStyle;

    /**
     * Only creates empty collections and stamps the opening time; context, parsers, viewport and
     * listener all come from setters afterwards.
     */
    public ReaderManager() {

        this.chapterPages = new HashMap<>();
        this.searchResults = new ArrayList<>();
        this.backgroundViewLookup = new HashMap<>();
        this.bookmarks = new HashMap<>();
        this.underlines = new HashMap<>();
        this.highlights = new HashMap<>();
        this.notes = new HashMap<>();
        this.noteGroups = new HashMap<>();

        this.openingStamp = UtilDate.getUnixTime(new Date());
    }

    /**
     * Callbacks that the manager fires on the caller's side. Every path that calls them assumes
     * setReaderListener has been given a non-null listener.
     */
    public interface ReaderManagerListener {
        void onPageStartCalculating();

        void didPageCalculated(int numPage);

        void didPageFlip(int currPageIdx, int currChapterIdx);

        void didPageSearched(ArrayList<PositionModel> searchResults);

        void didPageBookmarkChanged();

        void didPageNoteChanged(PositionAnchorModel model);

        void didPageLoad(WebView view);

        void didReadyCounting();

        /**
         * Must return a non-null WebView whose tag is an Integer chapter index, because
         * evaluateNumPageOfChapter unboxes the tag to compare it with the wanted chapter.
         */
        WebView askReaderViewByChapter(int chapterIndex);
    }

    /**
     * Both arguments are kept as given; global drives the style and scroll-mode lookups and
     * provides the Activity for asset reads.
     */
    public void setContext(GlobalVariable global, Context context) {

        this.context = context;
        this.global = global;
    }

    public void setItemId(String itemId) {

        this.itemId = itemId;
    }

    public void setReaderListener(ReaderManagerListener readerListener) {

        this.readerListener = readerListener;
    }

    /**
     * Needs setContext to have run first, since it reads the assets from the stored context.
     */
    public void setupAssetManager() {
        assetManager = context.getAssets();
    }

    public void setHtmlParser(ContentParser htmlParser) {

        this.htmlParser = htmlParser;

    }

    /**
     * Copies the TOC titles and sets numChapter to their count, overwriting any earlier
     * setNumChapter. A book with 12 titles gets 12 chapters, and all chapter walks stop at index
     * 11.
     */
    public void setTocParser(CatalogParser tocParser) {

        this.tocParser = tocParser;

        chapterTitles = new ArrayList<>();
        Collections.addAll(this.chapterTitles, tocParser.getChapterTitles());
        this.numChapter = this.chapterTitles.size();
    }

    public void setRootEpubImage(String rootEpubImage) {

        this.rootEpubImage = rootEpubImage;
    }

    public boolean isInitializing() {
        return isInitializing;
    }

    public void setInitializing(boolean initializing) {
        isInitializing = initializing;
    }

    public void setCountingReady(boolean countingReady) {
        this.isCountingReady = countingReady;
    }

    /**
     * True only when the flag is set and every chapter has a count. With 12 chapters and 11
     * entries in chapterPages it is false even if the flag is set.
     */
    public boolean isCountingReady() {
        return this.isCountingReady && this.getChapterPages().size() == getNumChapter();
    }

    public void setNumChapter(int numChapter) {

        this.numChapter = numChapter;
    }

    public int getNumChapter() {


        return this.numChapter;
    }

    public ArrayList<String> getChapterTitles() {

        return this.chapterTitles;
    }

    public String getChapterTitleByIndex(int index) {

        // Throws IndexOutOfBoundsException for an index outside the title list.
        return this.chapterTitles.get(index);
    }

    /**
     * Sums the pages of all chapters before chapterIdx and divides by the total. With counts
     * {0:10, 1:20, 2:30}, chapter 2 gives 30 / 60 = 0.5. An unknown count that the listener cannot
     * resolve adds -1 to the sum, and calculateNumPage sums only known counts.
     */
    public float calculateChapterPercentage(int chapterIdx) {

        float accumulatedPages = 0;


        for (int idx = chapterIdx - 1; idx >= 0; idx--) {

            accumulatedPages += this.evaluateNumPageOfChapter(idx);
        }

        return accumulatedPages / (1f * calculateNumPage());
    }

    /**
     * Replaces the whole map by reference, so the caller's map and this manager then share
     * changes.
     */
    public void setChapterPages(HashMap<Integer, Integer> pages) {

        this.chapterPages = pages;
    }

    public void setChapterPage(int chapterIdx, int numPage) {

        this.chapterPages.put(chapterIdx, numPage);
    }

    public HashMap<Integer, Integer> getChapterPages() {

        return this.chapterPages;
    }

    /**
     * Returns -1 for an unknown chapter without asking the listener, unlike
     * evaluateNumPageOfChapter.
     */
    public int getChapterPage(int chapterIdx) {

        return chapterPages.containsKey(chapterIdx) ? evaluateNumPageOfChapter(chapterIdx) : -1;
    }

    public void setReusedWebview(WebView reusedWebview) {

        this.reusedWebview = reusedWebview;
    }

    public void setReusedWebview2(WebView reusedWebview) {

        this.reusedWebview2 = reusedWebview;
    }


    /**
     * Resets the finish counter and starts chapter 0; the remaining chapters are chained through
     * collectNumPage.
     */
    public void calculateChapterPages() {

        this.readerListener.onPageStartCalculating();

        this.numBackgroundFinished = 0;

        this.requestCountingTask(0);
    }

    /**
     * Each call makes a new AsyncTask, because an AsyncTask instance can run only once. Android
     * requires it to be created and executed on the main thread.
     */
    public void requestCountingTask(int idxChapter) {

        new RequestCountingTask().setIdxChapter(idxChapter).execute();
    }

    /**
     * Records one chapter and either finishes or starts the next chapter. With numChapter 3, calls
     * for chapters 0 and 1 start tasks for 1 and 2, and the third call sets the flag and reports
     * the total. A repeated call for the same chapter still increments the counter. With
     * numChapter 0 the counter passes zero and the chain asks for chapter 1, whose HTML is null,
     * so nothing loads.
     */
    public void collectNumPage(int chapterIdx, int numPage) {

        this.chapterPages.put(chapterIdx, numPage);

        this.numBackgroundFinished++;

        if (this.numBackgroundFinished == this.numChapter) {

            this.isCountingReady = true;
            this.readerListener.didPageCalculated(calculateNumPage());
        } else {
            this.requestCountingTask(chapterIdx + 1);
        }
    }

    /**
     * Stores the count unconditionally, replacing any earlier value for that chapter.
     */
    public void setNumPage(int chapterIdx, int numPage) {

        if (this.chapterPages.containsKey(chapterIdx)) {

            if (evaluateNumPageOfChapter(chapterIdx) != numPage) {

                String.format("   %d != %d", evaluateNumPageOfChapter(chapterIdx), numPage);
            }
        }

        this.chapterPages.put(chapterIdx, numPage);
    }

    /**
     * Walks indices 0 to numChapter - 1, so views stored under higher keys stay in both the parent
     * and the map.
     */
    public void wipeBackgroundViews(ViewGroup webviewParent) {

        final int counter = getNumChapter();

        for (int idxBackgroundView = 0; idxBackgroundView < counter; idxBackgroundView++) {

            webviewParent.removeView(this.backgroundViewLookup.get(idxBackgroundView));
            this.backgroundViewLookup.remove(idxBackgroundView);
        }
    }

    /**
     * Adds the pages of all earlier chapters to pageIdx; the +1 and -1 cancel. With counts {0:10,
     * 1:20}, chapter 2 page 3 gives 30 - 1 + 4 = 33. Chapter 0 returns pageIdx directly, so no
     * page count needs to be known.
     */
    public int calculateAbsolutePageIndex(int chapterIdx, int pageIdx) {

        int numPageBeforeCurrentChapter = 0;

        if (chapterIdx == 0) // if is the first chapter of document, not need to compute
        {
            return pageIdx;
        }

        for (int idx = 0; idx < chapterIdx; idx++) {

            numPageBeforeCurrentChapter += evaluateNumPageOfChapter(idx);
        }

        pageIdx = pageIdx + 1;

        return numPageBeforeCurrentChapter - 1 + pageIdx;
    }

    /**
     * Walks chapters, subtracting each chapter's count from a one-based page number until it fits.
     * With counts {0:10, 1:20, 2:30}, absolute page 25 becomes 26, then 16 after chapter 0; 16
     * fits in 20, giving chapter 1. A page past the total is clamped to the last chapter and
     * logged.
     */
    public int calculateChapterIndex(int pageAbsIdx) {

        int chapterIdx = 0;
        pageAbsIdx = pageAbsIdx + 1;

        for (int idx = 0; idx < numChapter; idx++) {

            if (pageAbsIdx <= evaluateNumPageOfChapter(idx)) {

                break;
            } else {
                pageAbsIdx = pageAbsIdx - evaluateNumPageOfChapter(idx);
                chapterIdx++;
            }
        }

        if (chapterIdx >= this.getNumChapter()) {

            Log.e(LOG_TAG, "chapter (" + currChapterIdx + ") calculation is out of bound: " + this.chapterPages.toString());
            chapterIdx = this.getNumChapter() - 1;
        }

        return chapterIdx;
    }

    /**
     * Same walk as calculateChapterIndex, returning the zero-based remainder. Absolute page 25
     * with counts {0:10, 1:20} gives 16 - 1 = 15, which is page 15 of chapter 1. Past the total,
     * the remainder is not clamped.
     */
    public int calculateRelativePageIndex(int pageAbsIdx) {

        pageAbsIdx = pageAbsIdx + 1;

        for (int idx = 0; idx < numChapter; idx++) {

            if (pageAbsIdx <= evaluateNumPageOfChapter(idx)) {

                break;
            } else {
                pageAbsIdx = pageAbsIdx - evaluateNumPageOfChapter(idx);
            }
        }

        return pageAbsIdx - 1;
    }

    /**
     * Integer division by the viewport size in the active scroll direction. For example, y 2500
     * with a height of 1000 gives page 2. setViewPortSize must have run, because a zero size
     * throws ArithmeticException.
     */
    public int calculateRelativePageIndex(int x, int y) {

        int pageRelativeIndex = -1;

        if (this.isVerticalScrollMode()) {
            pageRelativeIndex = y / heightViewPort;
        } else {
            pageRelativeIndex = x / widthViewPort;
        }

        return pageRelativeIndex;
    }

    /**
     * Sums only the chapters already counted, so the total grows as counts arrive and
     * evaluateAbsoluteRatio waits for isCountingReady.
     */
    public int calculateNumPage() {

        int numPage = 0;

        for (Integer numChapterPage : this.chapterPages.values()) {

            numPage += numChapterPage;
        }

        return numPage;
    }

    /**
     * Fills an unknown count on demand. It asks the listener for the WebView holding the chapter
     * and checks that the view's tag is the wanted chapter. It then reads the count synchronously
     * through JsBridge and caches it. If the tag differs, it returns -1 and caches nothing.
     */
    public int evaluateNumPageOfChapter(int targetIndex) {

        if (!chapterPages.containsKey(targetIndex)) {

            // ask the listener for the webview holding this chapter
            WebView candidateView = readerListener.askReaderViewByChapter(targetIndex);

            final int candidateIdx = (int) candidateView.getTag();
            if (candidateIdx != targetIndex) {

                // this chapter is not in current scope
                return -1;
            }

            int numPage = jsBridge.transitNumPageSynchronizedly(candidateView, targetIndex);

            setChapterPage(targetIndex, numPage);
        }

        return chapterPages.get(targetIndex);
    }

    /**
     * Same lazy fill as the single-argument form, but with a view the caller supplies instead of
     * one from the listener. It logs when the view holds another chapter and when a count is
     * fetched at run time.
     */
    public int evaluateNumPageOfChapter(WebView candidateView, int targetIndex) {

        if (!chapterPages.containsKey(targetIndex)) {

            final int candidateIdx = (int) candidateView.getTag();

            if (candidateIdx != targetIndex) {

                Log.e(LOG_TAG, "can not evaluate num page of webview " + targetIndex + " due to it's not in scope");
                return -1;
            }

            int numPage = jsBridge.transitNumPageSynchronizedly(candidateView, targetIndex);

            Log.e(LOG_TAG, "evaluate num page of webview " + targetIndex + " in runtime: " + numPage);

            setChapterPage(targetIndex, numPage);
        }

        Log.d("chaaaaaaaaaa", chapterPages.get(targetIndex) + "?");
        return chapterPages.get(targetIndex);
    }

    /**
     * When counting is complete, gives the one-based absolute page over the total; chapter 1 page
     * 15 in 60 pages gives 26 / 60, about 0.433. Otherwise falls back to chapterIdx / numChapter,
     * so chapter 1 of 3 gives about 0.333 and chapter 0 gives 0.
     */
    public float evaluateAbsoluteRatio(int chapterIdx, int pageIdx) {

        if (this.isCountingReady()) {

            return (1.0f * (calculateAbsolutePageIndex(chapterIdx, pageIdx) + 1)) / (1.0f * calculateNumPage());
        } else {
            return (1.0f * chapterIdx) / (1.0f * numChapter);
        }
    }

    /**
     * Clears the chapter and page position, the chapter count and the note groups. currOffsetY,
     * chapterPages and the annotation maps are left as they are.
     */
    public void resetDocumentStates() {

        this.currChapterIdx = 0;
        this.numChapter = 0;
        this.currPageIdx = 0;
        this.currOffsetX = 0;

        this.noteGroups = new HashMap<>();
    }

    /**
     * Keeps the raw y and derives the page by floor division; y 2500 with height 1000 gives page
     * 2.
     */
    public void setCurrOffsetY(int y) {

        this.currOffsetY = y;

        this.currPageIdx = (int) Math.floor((y * 1.0) / (this.getAndroidViewPortHeight() * 1.0));
    }

    public int getAndroidViewPortWidth() {

        return this.widthViewPort;
    }

    /**
     * The width handed to the page, not Android pixels. Above API 18 it is the pixel width divided
     * by EpubActivity.density.
     */
    public float getWebviewViewPortWidth() {

        // The cut-off is API 18; above it the pixel width is divided by the density, for example
        // 1080 / 3.0 = 360.0.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            return this.widthViewPort;
        } else {
            return (float) this.widthViewPort / EpubActivity.density;
        }
    }

    public int getAndroidViewPortHeight() {

        return this.heightViewPort;
    }

    /**
     * Static because the height field is static; it uses the same API 18 cut-off as the width.
     */
    public static float getWebviewViewPortHeight() {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            return heightViewPort;
        } else {
            return (float) heightViewPort / EpubActivity.density;
        }
    }

    public void setCurrChapterIdx(int idx) {

        this.currChapterIdx = idx;
    }

    public int getCurrPageIdx() {

        return this.currPageIdx;
    }

    public int getCurrChapterIndex() {

        return this.currChapterIdx;
    }

    /**
     * Returns -1 at the last chapter instead of an index past the end.
     */
    public int getNextChapterIndex() {

        return this.hasNextChapter() ? this.currChapterIdx + 1 : -1;
    }

    /**
     * Returns -1 at chapter 0.
     */
    public int getPrevChapterIndex() {

        return this.hasPrevChapter() ? this.currChapterIdx - 1 : -1;
    }

    /**
     * Width of the whole current chapter laid out in pages; 12 pages at 1080 pixels give 12960. An
     * unresolved count of -1 gives a negative width.
     */
    public int calculateWidthDocument() {

        final int pages = evaluateNumPageOfChapter(currChapterIdx);

        return this.getAndroidViewPortWidth() * pages;
    }

    /**
     * Vertical counterpart of calculateWidthDocument, using the same page count times the viewport
     * height.
     */
    public int calculateHeightDocument() {

        final int pages = evaluateNumPageOfChapter(currChapterIdx);

        return this.getAndroidViewPortHeight() * pages;
    }

    public void setViewPortSize(int wView, int hView) {

        this.widthViewPort = wView;
        this.heightViewPort = hView;
    }

    public void setCurrPageAnchor(AnchorModel anchor) {

        this.currPageAnchor = anchor;
    }

    public boolean hasPrevPage() {

        return this.currPageIdx > 0;
    }

    public boolean hasNextPage() {

        // Compares against the count minus 2, so with 10 pages it is true only while currPageIdx
        // is 7 or less.
        return this.currPageIdx < (evaluateNumPageOfChapter(currChapterIdx) - 2);
    }

    public boolean hasPrevChapter() {

        return this.currChapterIdx > 0;
    }

    public boolean hasNextChapter() {

        // Uses numChapter, so it is false for every chapter until setTocParser or setNumChapter
        // has run.
        return this.currChapterIdx < (this.numChapter - 1);
    }

    public void checkPageIdx(int nowY) {
    }

    /**
     * Touches the WebView, so it must run on the main thread. In vertical mode the page is
     * re-derived from the view's real scrollY, which takes in manual scrolling. For example,
     * scrollY 3400 with height 1000 gives page 3, then a scroll to 4400 and page 4. At page count
     * minus 2, the stored page index sets the offset instead. Horizontal mode only adds one width
     * to currOffsetX, relying on it matching the page index.
     */
    public void flipNextPage(final WebView view) {
        Log.d(LOG_TAG, "flipNextPage @ RUNNING THREAD ===> " + Thread.currentThread().getName());

        if (this.isVerticalScrollMode()) {

            if (this.currPageIdx == (this.evaluateNumPageOfChapter(currChapterIdx) - 2)) {

                this.currOffsetY = this.currPageIdx * this.getAndroidViewPortHeight();
            } else {

                this.currOffsetY = view.getScrollY();
            }

            // Floor division by the height turns the pixel offset into the page now showing,
            // before the step below moves one page on.
            this.currPageIdx = (int) Math.floor((this.currOffsetY * 1.0) / (this.getAndroidViewPortHeight() * 1.0));

            this.currOffsetY += this.getAndroidViewPortHeight();

            view.scrollTo(0, this.currOffsetY);
        } else {

            this.currOffsetX += this.getAndroidViewPortWidth();

            view.scrollTo(this.currOffsetX, 0);
        }

        // The increment runs in both modes, so in vertical mode it lands one past the page derived
        // from scrollY.
        this.currPageIdx += 1;

        this.readerListener.didPageFlip(currPageIdx, currChapterIdx);
    }

    /**
     * Mirror of flipNextPage. In vertical mode scrollY 3400 with height 1000 gives page 3, a
     * scroll to 2400 and page 2. The vertical offset is not snapped, so a partly scrolled page
     * stays partly scrolled.
     */
    public void flipPrevPage(final WebView view) {
        Log.d(LOG_TAG, "flipPrevPage @ RUNNING THREAD ===> " + Thread.currentThread().getName());

        if (this.isVerticalScrollMode()) {

            this.currOffsetY = view.getScrollY();

            this.currPageIdx = (int) Math.floor((this.currOffsetY * 1.0) / (this.getAndroidViewPortHeight() * 1.0));
            this.currOffsetY -= this.getAndroidViewPortHeight();

            view.scrollTo(0, this.currOffsetY);

        } else {

            this.currOffsetX -= this.getAndroidViewPortWidth();

            view.scrollTo(this.currOffsetX, 0);
        }

        this.currPageIdx -= 1;

        this.readerListener.didPageFlip(currPageIdx, currChapterIdx);
    }

    /**
     * Resets the position to the top of the next chapter without checking hasNextChapter. The
     * scroll is posted 100 ms later through a Handler bound to the calling thread's Looper; new
     * Handler() throws on a thread with no Looper. The listener is told at once, before the
     * delayed scroll runs.
     */
    public void flipNextChapter(final WebView view) {
        Log.d(LOG_TAG, "flipNextChapter @ RUNNING THREAD ===> " + Thread.currentThread().getName());

        this.currOffsetX = 0;
        this.currOffsetY = 0;
        this.currPageIdx = 0;

        this.currChapterIdx += 1;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(0, 0);
            }
        }, 100);

        this.readerListener.didPageFlip(currPageIdx, currChapterIdx);
    }

    /**
     * Lands on the last page of the previous chapter. With 12 pages and a width of 1080, the page
     * index is 11 and currOffsetX is 11880. Both offsets are set, and the posted task picks one by
     * the scroll mode at run time. The previous chapter's count must be resolvable; a -1 count
     * gives page index -2.
     */
    public void flipPrevChapter(final WebView view) {
        Log.d(LOG_TAG, "flipPrevChapter @ RUNNING THREAD ===> " + Thread.currentThread().getName());


        final int chapterIndex = this.currChapterIdx - 1;
        final int pageIndex = this.evaluateNumPageOfChapter(chapterIndex) - 1;

        this.currOffsetX = this.getAndroidViewPortWidth() * pageIndex;
        this.currOffsetY = this.getAndroidViewPortHeight() * pageIndex;

        this.currPageIdx = pageIndex;
        this.currChapterIdx = chapterIndex;

        // Final copies captured by the delayed task, so the scroll uses this call's target even if
        // another flip changes the fields within the 100 ms.
        final int currOffsetXRef = this.currOffsetX;
        final int currOffsetYRef = this.currOffsetY;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isVerticalScrollMode()) {
                    view.scrollTo(0, currOffsetYRef);
                } else {
                    view.scrollTo(currOffsetXRef, 0);
                }
            }
        }, 100);

        this.readerListener.didPageFlip(currPageIdx, currChapterIdx);
    }

    /**
     * No range check on chapterIndex; it resets the page to 0 and scrolls to the top after 100 ms.
     */
    public void flipToChapter(final WebView view, int chapterIndex) {
        Log.d(LOG_TAG, "flipToChapter @ RUNNING THREAD ===> " + Thread.currentThread().getName());

        this.currOffsetX = 0;
        this.currOffsetY = 0;
        this.currPageIdx = 0;

        this.currChapterIdx = chapterIndex;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                view.scrollTo(0, 0);
            }
        }, 100);

        this.readerListener.didPageFlip(currPageIdx, currChapterIdx);
    }

    /**
     * Splits an absolute page into chapter and page with the two calculate methods. Absolute page
     * 25 with counts {0:10, 1:20} lands on chapter 1, page 15, and the page's offset is set in
     * both directions.
     */
    public void flipToPage(final WebView view, int pageAbsIdx) {
        Log.d(LOG_TAG, "flipToPage @ RUNNING THREAD ===> " + Thread.currentThread().getName());

        final int chapterIndex = this.calculateChapterIndex(pageAbsIdx);
        final int pageIndex = this.calculateRelativePageIndex(pageAbsIdx);

        this.currOffsetX = this.getAndroidViewPortWidth() * pageIndex;
        this.currOffsetY = this.getAndroidViewPortHeight() * pageIndex;
        this.currPageIdx = pageIndex;
        this.currChapterIdx = chapterIndex;

        final int currOffsetXRef = this.currOffsetX;
        final int currOffsetYRef = this.currOffsetY;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isVerticalScrollMode()) {
                    view.scrollTo(0, currOffsetYRef);
                } else {
                    view.scrollTo(currOffsetXRef, 0);
                }
            }
        }, 100);

        this.readerListener.didPageFlip(currPageIdx, currChapterIdx);
    }

    /**
     * Moves within the current chapter only; currChapterIdx is unchanged and pageIdx is not
     * range-checked.
     */
    public void flipToRelativePage(final WebView view, int pageIdx) {
        Log.d(LOG_TAG, "flipToRelativePage @ RUNNING THREAD ===> " + Thread.currentThread().getName());

        this.currOffsetX = this.getAndroidViewPortWidth() * pageIdx;
        this.currOffsetY = this.getAndroidViewPortHeight() * pageIdx;
        this.currPageIdx = pageIdx;

        final int currOffsetXRef = this.currOffsetX;
        final int currOffsetYRef = this.currOffsetY;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isVerticalScrollMode()) {
                    view.scrollTo(0, currOffsetYRef);
                } else {
                    view.scrollTo(currOffsetXRef, 0);
                }
            }
        }, 100);

        this.readerListener.didPageFlip(currPageIdx, currChapterIdx);
    }

    /**
     * Vertical mode keeps the exact y and only derives the page. Horizontal mode snaps x down to
     * the start of its page; x 2500 with width 1080 gives page 2 and offset 2160. The offset of
     * the inactive direction keeps its old value.
     */
    public void flipToPosition(final WebView view, int x, int y) {
        Log.d(LOG_TAG, "flipToPosition @ RUNNING THREAD ===> " + Thread.currentThread().getName());

        if (this.isVerticalScrollMode()) {

            this.currPageIdx = (int) Math.floor((y * 1.0) / (this.getAndroidViewPortHeight() * 1.0));

            this.currOffsetY = y;

        } else {

            this.currPageIdx = (int) Math.floor((x * 1.0) / (this.getAndroidViewPortWidth() * 1.0));

            this.currOffsetX = this.currPageIdx * this.getAndroidViewPortWidth();
        }

        final int currOffsetXRef = this.currOffsetX;
        final int currOffsetYRef = this.currOffsetY;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVerticalScrollMode()) {
                    view.scrollTo(0, currOffsetYRef);
                } else {
                    view.scrollTo(currOffsetXRef, 0);
                }
            }
        }, 100);

        this.readerListener.didPageFlip(currPageIdx, currChapterIdx);
    }

    /**
     * Both checks use the current chapter's page count, so the end is reached on the last chapter
     * once hasNextPage turns false.
     */
    public boolean isReachEnd() {

        return !this.hasNextPage() && !this.hasNextChapter();
    }

    public boolean isReachHead() {

        return !this.hasPrevPage() && !this.hasPrevChapter();
    }

    /**
     * Only sends the request through JsBridge; nothing is stored here by this call.
     */
    public void saveOffsetToAnchor(WebView view) {

        jsBridge.transitPageAnchor(view);
    }

    /**
     * Skips a null anchor, an empty id and the cover image id. The anchor is cleared only when a
     * request is actually sent, so a skipped anchor stays for the next call.
     */
    public void restoreOffsetByAnchor(WebView view) {

        if (currPageAnchor != null && !currPageAnchor.getId().equals("") && !currPageAnchor.getId().equals("cover-image")) {

            jsBridge.transitAnchorPosition(view, currPageAnchor);

            this.currPageAnchor = null;
        }
    }

    /**
     * Blocks on JsBridge for the anchor's coordinates. The pair -1,-1 means the element was not
     * found; it is reported through UdnSentry and 0,0 is used. The pair -100,-100 means a timeout,
     * and 0,0 is used as well. The flip goes through getInstance(), so it acts on the shared
     * instance even when this method runs on another object.
     */
    public void restoreOffsetByAnchorSynchronizedly(WebView view) {

        if (currPageAnchor != null && !currPageAnchor.getId().equals("") && !currPageAnchor.getId().equals("cover-image")) {

            final HashMap<String, Integer> xy = jsBridge.transitAnchorPositionSynchronizedly(view, currPageAnchor);

            Log.w(LOG_TAG, "$$$$$$ after jsBridge.transitAnchorPositionSynchronizedly");

            int x = xy.get("x");
            int y = xy.get("y");

            if (x == -1 && y == -1) {

                Log.w(LOG_TAG, "restoreOffsetByAnchorSynchronizedly can not parse x and y values from cached anchor. use 0 instead.");

                UdnSentry.captureMessage(String.format("can not find element %s from chapter %d", currPageAnchor.getId(), currChapterIdx), UdnSentry.SentryEventBuilder.SentryEventLevel.ERROR);

                x = y = 0;
            } else if (x == -100 && y == -100) {

                Log.w(LOG_TAG, "restoreOffsetByAnchorSynchronizedly time out due to limited resource. use relative page instead.");

                x = y = 0;
            }

            Log.e(LOG_TAG, String.format("__RESTORE_ANCHOR__ restoreOffsetByAnchorSynchronizedly x,y %d,%d", x, y));

            ReaderManager.getInstance().flipToPosition(view, x, y);

            this.currPageAnchor = null;
        }
    }

    ///////////////////////////
    // sync
    ///////////////////////////

    public void setProgress(PositionAnchorModel progress) {

        this.progress = progress;
    }

    public PositionAnchorModel getProgress() {

        return this.progress;
    }

    /**
     * Reads the page anchor synchronously, then its position. An id of NO_ID_0 maps straight to
     * 0,0 without the second JavaScript call. Updates the progress object in place and returns it.
     */
    public PositionAnchorModel saveProgressWithAnchorRequest(WebView view) {

        final PositionAnchorModel anchor = jsBridge.transitPageAnchorSynchronizedly(view);
        final HashMap<String, Integer> xy;

        if (anchor.getId() != null && anchor.getId().equals("NO_ID_0")) {

            xy = new HashMap<>();
            xy.put("x", 0);
            xy.put("y", 0);
        } else {

            xy = jsBridge.transitAnchorPositionSynchronizedly(view, anchor);
        }

        final int pageRelativeIndex;

        // Checked only when Java assertions are enabled; otherwise a null progress fails with
        // NullPointerException on the next line.
        assert this.progress != null;
        this.progress.setId(anchor.getId());
        this.progress.setStartCharOffset(anchor.getStartCharOffset());
        this.progress.setTimestamp(new Date());

        // The relative page comes from the anchor's position; y 2500 with height 1000 gives page
        // 2. The ratio below uses the current page index instead.
        if (this.isVerticalScrollMode()) {
            pageRelativeIndex = xy.get("y") / this.getAndroidViewPortHeight();
        } else {
            pageRelativeIndex = xy.get("x") / this.getAndroidViewPortWidth();
        }

        this.progress.setX(xy.get("x"));
        this.progress.setY(xy.get("y"));
        this.progress.setRelativePageIndex(pageRelativeIndex);
        this.progress.setChapterIndex(this.currChapterIdx);

        final float ratio = this.evaluateAbsoluteRatio(this.currChapterIdx, this.currPageIdx);

        this.progress.setLocationRatio(ratio);

        return this.progress;
    }

    /**
     * Needs a non-null progress; it changes only the sid of the current progress object.
     */
    public void updateProgressSid(String sid) {

        this.progress.setSid(sid);
    }

    ///////////////////////////
    //! Bookmark
    ///////////////////////////

    public void setBookmarkMap(HashMap<String, PositionAnchorModel> bookmarks) {

        this.bookmarks = bookmarks;
    }

    public HashMap<String, PositionAnchorModel> getBookmarkMap() {

        return this.bookmarks;
    }

    /**
     * Returns a new list, sorted newest first by AnchorModelTimeComparator; the models themselves
     * are the ones in the map.
     */
    public ArrayList<PositionAnchorModel> getBookmarks() {

        ArrayList<PositionAnchorModel> bookmarkList = new ArrayList<>(this.bookmarks.values());

        Collections.sort(bookmarkList, new AnchorModelTimeComparator());

        return bookmarkList;
    }

    /**
     * Only asks the page for a bookmark at the current chapter; this call does not change the map.
     */
    public void saveBookmarkWithAnchorRequest(WebView view) {

        jsBridge.transitBookmark(view, this.currChapterIdx);
    }

    /**
     * Builds the bookmark from the anchor and derives its page from x,y. It is keyed by metaHash.
     * An existing entry with the same hash passes on its sid and timestamp. Because the timestamp
     * is kept, exportAll after a later sync point does not include an updated bookmark again.
     */
    public void setBookmarkByAnchor(int chapterIdx, String domId, int charOffset, int x, int y) {

        PositionAnchorModel model = new PositionAnchorModel(domId, charOffset);

        final int pageRelativeIndex = this.calculateRelativePageIndex(x, y);

        model.setX(x);
        model.setY(y);
        model.setRelativePageIndex(pageRelativeIndex);
        model.setChapterIndex(chapterIdx);

        if (this.bookmarks.containsKey(model.getMetaHash())) {

            model.setSid(this.bookmarks.get(model.getMetaHash()).getSid());
            model.setTimestamp(this.bookmarks.get(model.getMetaHash()).getTimestamp());

            Log.d(LOG_TAG, String.format("<<>> MGR UPDATE BOOKMARK index %d id %s page %d x,y %d,%d", chapterIdx, model.getMetaHash(), model.getAbsolutePageIndex(), model.getX(), model.getY()));
        } else {

            model.setTimestamp(new Date());

            Log.d(LOG_TAG, String.format("<<>> MGR ADD BOOKMARK index %d id %s page %d x,y %d,%d", chapterIdx, model.getMetaHash(), model.getAbsolutePageIndex(), model.getX(), model.getY()));
        }

        this.bookmarks.put(model.getMetaHash(), model);

        this.readerListener.didPageBookmarkChanged();
    }

    public void cacheBookmarkAnchor(HashMap<String, Object> rawBookmark) {

        this.cachedBookmarks.add(rawBookmark);
    }

    /**
     * Applies each cached entry through setBookmarkByAnchor, which fires didPageBookmarkChanged
     * once per entry, and then fires it once more. Every value must be present and boxed as
     * Integer or String, or the casts and unboxing throw. The cache is replaced even when empty.
     */
    public void updateBookmarksByCachedAnchors() {

        for (HashMap<String, Object> cachedBookmark : this.cachedBookmarks) {

            final int chapterIdx = (int) cachedBookmark.get("chapterIndex");
            final String domId = (String) cachedBookmark.get("domId");
            final int charOffset = (int) cachedBookmark.get("charOffset");
            final int x = (int) cachedBookmark.get("x");
            final int y = (int) cachedBookmark.get("y");

            this.setBookmarkByAnchor(chapterIdx, domId, charOffset, x, y);
        }

        this.cachedBookmarks = new ArrayList<>();
        this.readerListener.didPageBookmarkChanged();
    }

    /**
     * Removes bookmarks on the current chapter and page.
     */
    public void removeBookmark() {

        this.removeBookmark(this.currChapterIdx, this.currPageIdx);
    }

    /**
     * Collects matches first and removes them afterwards, because removing from the map during its
     * own iteration throws ConcurrentModificationException. Every bookmark with the given chapter
     * and relative page goes; the listener is notified even when none matched.
     */
    public void removeBookmark(int chapterIdx, int pageIdx) {

        ArrayList<PositionAnchorModel> removedList = new ArrayList<>();

        for (PositionAnchorModel bookmark : bookmarks.values()) {

            if (bookmark.getChapterIndex() == chapterIdx && bookmark.getRelativePageIndex() == pageIdx) {

                removedList.add(bookmark);
            }
        }

        for (PositionAnchorModel removedItem : removedList) {

            this.bookmarks.remove(removedItem.getMetaHash());
        }

        this.readerListener.didPageBookmarkChanged();
    }

    /**
     * A bookmark counts when its chapter and relative page equal the current ones; the anchor's
     * exact position is not compared.
     */
    public boolean isBookmarkedPage() {

        boolean found = false;

        for (PositionAnchorModel bookmark : bookmarks.values()) {

            if (bookmark.getChapterIndex() == this.currChapterIdx && bookmark.getRelativePageIndex() == this.currPageIdx) {

                found = true;
                break;
            }
        }

        return found;
    }

    ///////////////////////////
    //! Note
    ///////////////////////////

    public void setNotes(HashMap<String, PositionAnchorModel> notes) {

        this.notes = notes;
    }

    /**
     * Looks up by the given model's metaHash; returns null when no note has that hash.
     */
    public PositionAnchorModel getNote(PositionAnchorModel model) {

        return this.notes.get(model.getMetaHash());
    }

    /**
     * Linear scan by metaHash that returns the first match or null; used to replace notes in place
     * in the cache and in group lists.
     */
    public PositionAnchorModel getNote(ArrayList<PositionAnchorModel> notes, PositionAnchorModel model) {

        for (PositionAnchorModel note : notes) {

            if (note.getMetaHash().equals(model.getMetaHash())) {

                return note;
            }
        }

        return null;
    }

    /**
     * Returns null for an unknown group id; getNoteSnippetsByGroupId then throws on that null, so
     * callers must pass an id that has been bound.
     */
    public ArrayList<PositionAnchorModel> getNotesByGroupId(String noteGroupId) {

        return this.noteGroups.get(noteGroupId);
    }

    /**
     * New list sorted newest first; the models are shared with the map.
     */
    public ArrayList<PositionAnchorModel> getNotes() {

        ArrayList<PositionAnchorModel> noteList = new ArrayList<>(this.notes.values());

        Collections.sort(noteList, new AnchorModelTimeComparator());

        return noteList;
    }

    public HashMap<String, PositionAnchorModel> getNoteMap() {

        return this.notes;
    }

    public ArrayList<String> getNoteSnippetsByGroupId(String noteGroupId) {

        final ArrayList<PositionAnchorModel> notes = getNotesByGroupId(noteGroupId);
        final ArrayList<String> snippets = new ArrayList<>();

        for (PositionAnchorModel note : notes) {

            snippets.add(note.getSnippet());
        }

        return snippets;
    }

    /**
     * Filters by chapter only; the order follows HashMap iteration and is not sorted.
     */
    public ArrayList<PositionAnchorModel> getNotesByChapterIndex(int chapterIdx) {

        ArrayList<PositionAnchorModel> matches = new ArrayList<>();

        for (PositionAnchorModel note : notes.values()) {

            if (note.getChapterIndex() == chapterIdx) {
                matches.add(note);
            }
        }

        return matches;
    }

    /**
     * Keeps the caller's map itself; saveNoteByHeldAnchor reads chapterIndex, domId,
     * startCharOffset, endCharOffset, snippet, x and y from it.
     */
    public void holdNoteAnchor(HashMap<String, Object> note) {
        Log.d(LOG_TAG, "[manager] hold note ");
        this.heldNote = note;
    }

    /**
     * Copies the model's position into a new map under the same keys that saveNoteByHeldAnchor
     * reads.
     */
    public void holdNoteAnchor(PositionAnchorModel model) {

        this.heldNote = new HashMap<>();

        this.heldNote.put("chapterIndex", model.getChapterIndex());
        this.heldNote.put("domId", model.getId());
        this.heldNote.put("startCharOffset", model.getStartCharOffset());
        this.heldNote.put("endCharOffset", model.getEndCharOffset());
        this.heldNote.put("snippet", model.getSnippet());
        this.heldNote.put("x", model.getX());
        this.heldNote.put("y", model.getY());
    }

    /**
     * Does nothing when no anchor is held. The held anchor is not cleared, so a second call saves
     * again under the same metaHash. Any missing Integer value fails when it is unboxed into the
     * int parameters.
     */
    public void saveNoteByHeldAnchor(String note) {

        if (this.heldNote != null) {

            final Integer chapterIdx = (Integer) heldNote.get("chapterIndex");
            final String domId = (String) heldNote.get("domId");
            final Integer startCharOffset = (Integer) heldNote.get("startCharOffset");
            final Integer endCharOffset = (Integer) heldNote.get("endCharOffset");
            final String snippet = (String) heldNote.get("snippet");
            final Integer x = (Integer) heldNote.get("x");
            final Integer y = (Integer) heldNote.get("y");

            this.setNoteByAnchor(chapterIdx, domId, startCharOffset, endCharOffset, snippet, note, x, y);
        }
    }

    /**
     * A new note gets the current time. An existing note with the same metaHash passes on its sid
     * and timestamp and is replaced by the new model. The listener receives the new model in both
     * cases.
     */
    public void setNoteByAnchor(int chapterIdx, String domId, int startCharOffset, int endCharOffset, String snippet, String content, int x, int y) {

        PositionAnchorModel model = new PositionAnchorModel();

        model.setId(domId);
        model.setStartCharOffset(startCharOffset);
        model.setEndCharOffset(endCharOffset);
        model.setSnippet(snippet);
        model.setContent(content);

        final int pageRelativeIndex = this.calculateRelativePageIndex(x, y);

        model.setX(x);
        model.setY(y);
        model.setRelativePageIndex(pageRelativeIndex);
        model.setChapterIndex(chapterIdx);

        if (!this.notes.containsKey(model.getMetaHash())) {

            model.setTimestamp(new Date());
            this.notes.put(model.getMetaHash(), model);
        } else {

            model.setSid(this.notes.get(model.getMetaHash()).getSid());
            model.setTimestamp(this.notes.get(model.getMetaHash()).getTimestamp());
            this.notes.put(model.getMetaHash(), model);
        }

        this.readerListener.didPageNoteChanged(model);
    }

    /**
     * chapterIndex and the two offsets are cast to int and must be present. A cached note with the
     * same metaHash is replaced at the same position, so the cache keeps the arrival order.
     */
    public void cacheNoteAnchor(HashMap<String, Object> rawNote) {
        Log.d(LOG_TAG, "[manager] cache note ");
        final int chapterIdx = (int) rawNote.get("chapterIndex");
        final String domId = (String) rawNote.get("domId");
        final int startCharOffset = (int) rawNote.get("startCharOffset");
        final int endCharOffset = (int) rawNote.get("endCharOffset");
        final String snippet = (String) rawNote.get("snippet");
        final String content = (String) rawNote.get("content");
        final Integer x = (Integer) rawNote.get("x");
        final Integer y = (Integer) rawNote.get("y");

        PositionAnchorModel model = new PositionAnchorModel();

        model.setChapterIndex(chapterIdx);
        model.setId(domId);
        model.setStartCharOffset(startCharOffset);
        model.setEndCharOffset(endCharOffset);
        model.setSnippet(snippet);
        model.setContent(content);
        model.setX(x);
        model.setY(y);

        PositionAnchorModel existedNote = getNote(this.cachedNotes, model);

        if (existedNote == null) {

            this.cachedNotes.add(model);
        } else {

            int targetIdx = this.cachedNotes.indexOf(existedNote);

            this.cachedNotes.remove(targetIdx);
            this.cachedNotes.add(targetIdx, model);
        }
    }

    /**
     * Applies cached notes in arrival order, which fires didPageNoteChanged once per note, and
     * then starts an empty cache.
     */
    public void updateNotesByCachedAnchors() {
        Log.d(LOG_TAG, "[manager] [update note position] -> (manager) (update note at collision)");
        for (PositionAnchorModel note : this.cachedNotes) {

            this.setNoteByAnchor(note.getChapterIndex(), note.getId(), note.getStartCharOffset(), note.getEndCharOffset(), note.getSnippet(), note.getContent(), note.getX(), note.getY());
        }

        this.cachedNotes = new ArrayList<>();
    }

    /**
     * Removes the note from the first group list that contains it, matched with equals. If that
     * group becomes empty, the page is asked to remove the group marker at the note's x,y. The
     * empty list stays in noteGroups. The note is then removed from the note map by metaHash
     * whether or not any group held it.
     */
    public void removeNoteByAnchor(WebView view, PositionAnchorModel targetNote) {
        Log.d(LOG_TAG, "[manager] [delete 1. group record] -> ?? (js) (remove group button)");
        Log.d(LOG_TAG, "  [OUT] nothing yet ...");
        // lookup group record

        for (ArrayList<PositionAnchorModel> notes : this.noteGroups.values()) {

            if (notes.contains(targetNote)) {
                Log.d(LOG_TAG, "  [OUT] " + targetNote.toString());
                Log.d("Reader_removeNoteByAnchor", "removeNoteByAnchor");

                notes.remove(targetNote);

                if (notes.size() == 0) {
                    Log.d(LOG_TAG, "[manager] [delete 1. group record] -> (js) (remove group button)");
                    jsBridge.removeNoteGroup(view, targetNote.getX(), targetNote.getY());
                }

                break;
            }
        }
        Log.d(LOG_TAG, "[manager] [delete 2. note]");
        this.notes.remove(targetNote.getMetaHash());
    }

    /**
     * Same removal as the WebView form, without asking the page to remove an emptied group marker.
     */
    public void removeNoteByAnchor(PositionAnchorModel targetNote) {

        for (ArrayList<PositionAnchorModel> notes : this.noteGroups.values()) {

            if (notes.contains(targetNote)) {

                Log.d("Reader_removeNoteByAnchor", "removeNoteByAnchor");

                notes.remove(targetNote);
                break;
            }
        }

        this.notes.remove(targetNote.getMetaHash());
    }

    /**
     * Creates the group list on first use. A note with an equal metaHash is replaced at its old
     * position, so the group order stays stable.
     */
    public void bindNoteWithGroup(String noteGroupId, PositionAnchorModel model) {
        Log.d("bindNoteWithGroup", "[manager] [bind note to group]");
        if (!this.noteGroups.containsKey(noteGroupId)) {

            this.noteGroups.put(noteGroupId, new ArrayList<PositionAnchorModel>());
        }

        ArrayList<PositionAnchorModel> group = this.noteGroups.get(noteGroupId);
        PositionAnchorModel existedNote = getNote(group, model);

        if (existedNote == null) {

            Log.d("bindNoteWithGroup", String.format("  [OUT] put note %s to group %s", model.getSnippet(), noteGroupId));
            group.add(model);
        } else {
            Log.d("bindNoteWithGroup", String.format("  [OUT] replace note %s in group %s", model.getSnippet(), noteGroupId));

            int targetIdx = group.indexOf(existedNote);

            group.remove(targetIdx);
            group.add(targetIdx, model);
        }
        Log.d("bindNoteWithGroup", "[manager] [END] \u1a1f\u1a1f\u1a1f");
    }

    /**
     * For example, chapter 3 with position meta p12 gives 3-p12.
     */
    public String cookNoteGroupId(int chapterIdx, String positionMeta) {

        return String.format("%d-%s", chapterIdx, positionMeta);
    }

    /**
     * For example, chapter 3, id p12, offsets 5 to 20 give 3-p12-5-20.
     */
    public String cookNoteId(PositionAnchorModel note) {

        return String.format("%d-%s-%d-%d", note.getChapterIndex(), note.getId(), note.getStartCharOffset(), note.getEndCharOffset());
    }

    public void setUnderlines(HashMap<String, PositionAnchorModel> underlines) {

        this.underlines = underlines;
    }

    public void setHighlights(HashMap<String, PositionAnchorModel> highlights) {

        this.highlights = highlights;
    }

    public HashMap<String, PositionAnchorModel> getUnderlineMap() {

        return this.underlines;
    }

    /**
     * Returns a copy of the values; changing the list does not touch the map, but the models are
     * shared.
     */
    public ArrayList<PositionAnchorModel> getUnderlines() {

        return new ArrayList<PositionAnchorModel>(this.underlines.values());
    }

    public HashMap<String, PositionAnchorModel> getHighlightMap() {

        return this.highlights;
    }

    public ArrayList<PositionAnchorModel> getHighlights() {
        return new ArrayList<PositionAnchorModel>(this.highlights.values());
    }

    /**
     * Same bookmarks as getBookmarks, but unsorted.
     */
    public ArrayList<PositionAnchorModel> getMarks() {

        return new ArrayList<PositionAnchorModel>(this.bookmarks.values());
    }

    /**
     * Filters by chapter index; the order follows HashMap iteration.
     */
    public ArrayList<PositionAnchorModel> getUnderlinesByChapterIndex(int chapterIdx) {

        ArrayList<PositionAnchorModel> matches = new ArrayList<>();

        for (PositionAnchorModel underline : underlines.values()) {

            if (underline.getChapterIndex() == chapterIdx) {
                matches.add(underline);
            }
        }

        return matches;
    }

    public ArrayList<PositionAnchorModel> getHighlightsByChapterIndex(int chapterIdx) {

        ArrayList<PositionAnchorModel> matches = new ArrayList<>();

        for (PositionAnchorModel underline : highlights.values()) {

            if (underline.getChapterIndex() == chapterIdx) {
                matches.add(underline);
            }
        }

        return matches;
    }

    public void saveUnderlinedMarkWithAnchorRequest(WebView view) {

        jsBridge.transitSelectionAsUnderlined(view);
    }

    public void saveHighlightedMarkWithAnchorRequest(WebView view) {
        jsBridge.transitSelectionAsHighlighted(view);
    }

    public void removeMarkWithAnchorRequest(WebView view, float x, float y) {

        jsBridge.transitSelectionAsNone(view, x, y);
    }

    /**
     * The chapter is taken from currChapterIdx, not from a parameter. Colliding entries are first
     * removed from both the underline and highlight maps. An entry that survives with the same
     * metaHash then passes its sid and timestamp to the new model.
     */
    public void setUnderlinedMarkByAnchor(String domId, int startCharOffset, int endCharOffset, String snippet) {

        PositionAnchorModel model = new PositionAnchorModel();

        model.setId(domId);
        model.setStartCharOffset(startCharOffset);
        model.setEndCharOffset(endCharOffset);
        model.setSnippet(snippet);
        model.setTimestamp(new Date());
        model.setChapterIndex(this.currChapterIdx);

        this.removeMarkCollisions(this.underlines, model);
        this.removeMarkCollisions(this.highlights, model);

        // add to underline map
        if (this.underlines.containsKey(model.getMetaHash())) {
            PositionAnchorModel old_model = this.underlines.get(model.getMetaHash());
            model.setSid(old_model.getSid());
            model.setTimestamp(old_model.getTimestamp());
            this.underlines.put(model.getMetaHash(), model);
        } else {
            model.setTimestamp(new Date());
            this.underlines.put(model.getMetaHash(), model);
        }

        this.underlines.put(model.getMetaHash(), model);
    }

    public void setGoogleTTSMarkByAnchor(String domId, int startCharOffset, int endCharOffset, String snippet) {

        PositionAnchorModel model = new PositionAnchorModel();

        model.setId(domId);
        model.setStartCharOffset(startCharOffset);
        model.setEndCharOffset(endCharOffset);
        model.setSnippet(snippet);
        model.setTimestamp(new Date());
        model.setChapterIndex(this.currChapterIdx);
    }

    /**
     * Mirror of setUnderlinedMarkByAnchor for highlights: collisions are cleared from both maps
     * before the highlight is stored under its metaHash.
     */
    public void setHighlightedMarkByAnchor(String domId, int startCharOffset, int endCharOffset, String snippet) {
        PositionAnchorModel model = new PositionAnchorModel();

        model.setId(domId);
        model.setStartCharOffset(startCharOffset);
        model.setEndCharOffset(endCharOffset);
        model.setSnippet(snippet);
        model.setTimestamp(new Date());
        model.setChapterIndex(this.currChapterIdx);

        this.removeMarkCollisions(this.underlines, model);
        this.removeMarkCollisions(this.highlights, model);

        // add to highlight map
        if (this.highlights.containsKey(model.getMetaHash())) {
            model.setSid(this.highlights.get(model.getMetaHash()).getSid());
            model.setTimestamp(this.highlights.get(model.getMetaHash()).getTimestamp());
            this.highlights.put(model.getMetaHash(), model);
        } else {
            model.setTimestamp(new Date());
            this.highlights.put(model.getMetaHash(), model);
        }

        this.highlights.put(model.getMetaHash(), model);
    }

    /**
     * Builds a reference mark in the current chapter and drops any underline or highlight that
     * collides with it.
     */
    public void removeMarkByAnchor(String domId, int startCharOffset, int endCharOffset) {

        PositionAnchorModel model = new PositionAnchorModel();

        model.setId(domId);
        model.setStartCharOffset(startCharOffset);
        model.setEndCharOffset(endCharOffset);
        model.setChapterIndex(this.currChapterIdx);

        removeMarkCollisions(this.underlines, model);
        removeMarkCollisions(this.highlights, model);
    }

    /**
     * Only entries with the reference's metaHash are tested. Of those, an entry is dropped when
     * the reference's start or end falls inside its range. With a target of 10 to 20, a reference
     * of 15 to 30 matches on its start. A reference of 5 to 25, which strictly contains the
     * target, matches neither test. Removals happen after the scan to avoid
     * ConcurrentModificationException.
     */
    private void removeMarkCollisions(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel reference) {

        ArrayList<String> removedList = new ArrayList<>();

        for (PositionAnchorModel target : collection.values()) {

            if (target.getMetaHash().equals(reference.getMetaHash())) {

                boolean isCollideAtRefHead = target.getStartCharOffset() <= reference.getStartCharOffset() && reference.getStartCharOffset() <= target.getEndCharOffset();
                boolean isCollideAtRedTail = target.getStartCharOffset() <= reference.getEndCharOffset() && reference.getEndCharOffset() <= target.getEndCharOffset();

                if (isCollideAtRefHead || isCollideAtRedTail) {

                    if (collection == this.underlines) {
                        Log.d("Reader_removeMarkCollisions", "collection == underlines");
                    } else if (collection == this.highlights) {
                        Log.d("Reader_removeMarkCollisions", "collection != underlines");
                    }

                    removedList.add(target.getMetaHash());
                }
            }
        }

        Log.d(LOG_TAG, "removeMarkCollisions\nnew comer: " + reference.toString());

        for (String removeMetaHash : removedList) {
            Log.d(LOG_TAG, "removeMarkCollisions\nremoved one: " + collection.get(removeMetaHash));
            collection.remove(removeMetaHash);
        }
    }

    /**
     * Each call makes a fresh AsyncTask on the main thread, like requestCountingTask.
     */
    public void requestSearchingTask(int idxChapter) {

        new RequestSearchingTask().setIdxChapter(idxChapter).execute();
    }

    /**
     * Clears earlier results and the shared finish counter, then starts chapter 0. Later chapters
     * are chained from collectSearchResults.
     */
    public void searchByKeyword() {

        this.numBackgroundFinished = 0;

        this.searchResults.clear();
        this.requestSearchingTask(0);
    }

    /**
     * Each raw hit must carry int x and y and a String snippet; its page comes from x,y. After
     * numChapter calls the results are sorted by location ratio and handed over. The list passed
     * to the listener is the same object that the next search clears.
     */
    public void collectSearchResults(int chapterIdx, ArrayList<HashMap<String, Object>> raws) {

        for (HashMap<String, Object> raw : raws) {

            final int x = (int) raw.get("x");
            final int y = (int) raw.get("y");
            final int pageRelativeIndex = this.calculateRelativePageIndex(x, y);

            PositionModel model = new PositionModel();

            model.setChapterTitle(this.getChapterTitleByIndex(chapterIdx));
            model.setSnippet((String) raw.get("snippet"));
            model.setX(x);
            model.setY(y);
            model.setRelativePageIndex(pageRelativeIndex);
            model.setChapterIndex(chapterIdx);

            this.searchResults.add(model);
        }

        this.numBackgroundFinished++;

        if (this.numBackgroundFinished == this.numChapter) {

            Collections.sort(searchResults, new SearchResultComparator());

            this.readerListener.didPageSearched(this.searchResults);
        } else {
            this.requestSearchingTask(chapterIdx + 1);
        }
    }

    /**
     * Returns null for an index at or past numChapter. The background tasks load nothing for null,
     * which stops a chain at its end.
     */
    public String getHtmlByChapter(int idxChapterLoaded) {

        return idxChapterLoaded >= this.numChapter ? null : this.htmlParser.getHtmlByChapter(idxChapterLoaded);
    }

    /**
     * Vertical mode returns auto. Otherwise it returns the height in page units with px; a 1920
     * pixel height at density 3 gives 640.0px, since a float prints with a decimal.
     */
    public String getWindowHeightWithScrollMode() {

        final boolean isVerticalScrollMode = !Css.isHorizon(this.global);
        return isVerticalScrollMode ? "auto" : (this.getWebviewViewPortHeight() + "px");
    }

    public void setPredefinedScript(String fileName) {

        this.predefinedScript = fileName;
    }

    public void setPredefinedStyle(String fileName) {

        this.predefinedStyle = fileName;
    }

    /**
     * Concatenates a reset stylesheet, the predefined style asset and the dynamic rules. API 18
     * and below use the rules without column layout. This matches the API 18 cut-off in the
     * viewport getters and the script adapter choice, so the three stay in step.
     */
    private String cookStyle(GlobalVariable global) {

        Activity mActivity = global.getActivity();

        String dynamicalStyle;

        if (Build.VERSION.SDK_INT <= 18) {
            dynamicalStyle = getDynamicStyles(global);
        } else {
            dynamicalStyle = getDynamicStyles18(global);
        }

        String res = PublicFunc.readAssetContent(mActivity, "eric_meyer.reset.css")
                + PublicFunc.readAssetContent(mActivity, this.predefinedStyle)
                + dynamicalStyle;

        return res;
    }

    /**
     * Body text size, padding and color come from Css for the current settings; images are capped
     * at the container size.
     */
    private static String getDynamicStyles(GlobalVariable global) {

        return ""

                + "\n"

                + "#udn_document body {\n"
                + Css.getTextSize(global)
                + Css.getPadding(global)
                + Css.getColor(global)
                + "}\n"

                + "\n"

                + "#udn_document img {\n"
                + "max-width: 100%;"
                + "max-height: 100%;\n"
                + "}"

                + "";
    }

    /**
     * Adds a fixed body height and a column width equal to the viewport width, so the chapter
     * flows into side-by-side columns of one viewport each. The column gap comes from Css in em.
     * Note icons are an 80 pixel square.
     */
    private String getDynamicStyles18(GlobalVariable global) {

        final int noteSizePx = 80;

        return ""

                + "\n"

                + "#udn_document body {\n"
                + Css.getTextSize(global)
                + Css.getPadding(global)
                + Css.getColor(global)
                + "height: " + this.getWindowHeightWithScrollMode() + ";\n"
                + "-webkit-column-width: " + this.getWebviewViewPortWidth() + "px;"
                + "-webkit-column-gap: " + Css.getRatioMargin(global) + "em;\n"
                + "}\n"

                + "\n"

                + "#udn_document img {\n"
                + "max-width: 100%;"
                + "max-height: 100%;\n"
                + "}"

                + "#udn_document .uiWebviewNote {\n"
                + "width: " + noteSizePx + "px;\n"
                + "height: " + noteSizePx + "px;\n"
                + "background-size: " + noteSizePx + "px " + noteSizePx + "px;\n"
                + "}\n"

                + "";
    }

    /**
     * Built on the first call and cached. A later setPredefinedScript has no effect on this
     * instance. The assets are joined in the listed order into one script, and any read failure
     * propagates as an Exception.
     */
    private String cookScript() throws Exception {

        if (cookedScript == null) {

            cookedScript = ""

                    // get basic epubfunction
                    + this.readAssetContent("EpubJSFunction.js")

                    // get epubfunction for search
                    + this.readAssetContent("EpubSearchFunc.js")

                    // get reader adapter for ReaderManager
                    + (Build.VERSION.SDK_INT < 19 ? readAssetContent("reader_adapter_18.js") : readAssetContent("reader_adapter.js"))

                    // get self-defined js
                    + this.readAssetContent(this.predefinedScript)

                    // get jquery
                    + this.readAssetContent("jquery.js")

                    + this.readAssetContent("rangy-core.js")

                    // depend on rangy-core
                    + this.readAssetContent("rangy-serializer.js")

                    + this.readAssetContent("android.selection.js")

                    + "";
        }

        return cookedScript;
    }

    /**
     * Delegates to the mixed-assets builder; both throw when an asset cannot be read.
     */
    public String cookHtmlWithAssets(String documentHtml, int targetChapter) throws Exception {

        return this.cookHtmlWithMixedAssets(documentHtml, targetChapter);
    }

    /**
     * Wraps the chapter body in an XHTML page whose root id udn_document is the selector that the
     * style rules target. The viewport meta uses the page-unit height, and on API 18 and below it
     * also adds target-densitydpi. The viewport sizes, item id, chapter and note padding are
     * declared as globals ahead of the cooked scripts in the same script element.
     */
    public String cookHtmlWithMixedAssets(String documentHtml, int targetChapter) throws Exception {

        String html = ""

                + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
                + "<html id='udn_document' xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<head>"
                + "<title></title>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>"
                + "<meta name=\"viewport\" content=\"height=" + this.getWebviewViewPortHeight() + ","
                + "width=device-width,"
                + "user-scalable=no,"
                + "initial-scale=1.0"
                + (Build.VERSION.SDK_INT > 18 ? "\"" : ",target-densitydpi=device-dpi\" ")
                + "/>"

                + "<style>" + this.cookStyle(global) + "</style>"

                + "</head>"

                + "<body>"

                + documentHtml

                + "<div id=\"indicator\"></div>"

                + "<script type=\"text/javascript\">"

                + "var WIDTH_VIEWPORT = " + this.getWebviewViewPortWidth() + ";"
                + "var HEIGHT_VIEWPORT = " + this.getWebviewViewPortHeight() + ";"
                + "var TARGET_ITEM_ID = '" + itemId + "';"
                + "var TARGET_CHAPTER = " + targetChapter + ";"
                + "var PADDING_NOTE_GROUP = " + Css.getNotePadding(this.global) + " ;"
                + this.cookScript()
                + "</script>"

                + "</body>"

                + "</html>"

                + "";

        return html;
    }

    /**
     * Needs setContext to have provided a global with a live Activity.
     */
    private String readAssetContent(String relativePath) throws Exception {

        return PublicFunc.readAssetContent(this.global.getActivity(), relativePath);
    }

    /**
     * Returns a fixed diagnostics page that ignores both arguments; on load its script writes
     * screen, viewport and pixel-ratio values into the writeroot element.
     */
    public String cookHtmlWithDebugPage(String documentHtml, int targetChapter) throws Exception {

        return ""
                + "<!DOCTYPE html>"
                + " <html lang=\"en-US\">"
                + " <head>"
                + " <title>profile page</title>"
                + " <meta name=\"viewport\" content=\"width=200\">"
                + " <style>"
                + " </style>"
                + " <link rel=\"stylesheet\" href=\"http://www.quirksmode.org/m/tests/widthtest.css\">"
                + " </head>"
                + " <body>"

                + " <div id=\"writeroot\"></div>"

                + " <div>"
                + " <p>Lorem ipsum dolor sit amet, consectetur adipisicing elit. Assumenda, earum numquam sint tempora quisquam cumque autem error officiis id nesciunt ex itaque ducimus dolores. Earum amet non excepturi dolorum quas.</p>"
                + " </div>"

                + " <script>"
                + " var writeroot, counter=0;"

                + " function init() {"
                + "writeroot = document.getElementById('writeroot');"
                + " refreshTest();"
                + " refreshTest();"
                + " }"

                + " function refreshTest() {"
                + "log('Iteration ' + counter); counter +=1;"

                + " log('screen.width/height = ' + screen.width + ' / ' + screen.height);"
                + " log('documentElement.offset = ' + document.documentElement.offsetWidth + ' / ' + document.documentElement.offsetHeight);"
                + " log('documentElement.client = ' + document.documentElement.clientWidth + ' / ' + document.documentElement.clientHeight);"
                + " log('window.innerWidth/Height = ' + window.innerWidth + ' / ' + window.innerHeight);"

                + " if (window.devicePixelRatio)"
                + " {"
                + "log('window.devicePixelRatio = ' + window.devicePixelRatio);"
                + " }"
                + " else"
                + " {"
                + "log ('window.devicePixelRatio not supported');"
                + " }"
                + " if (screen.deviceXDPI)"
                + " {"
                + "log('screen.deviceX/YDPI= ' + screen.deviceXDPI +' / ' + screen.deviceYDPI);"
                + " log('screen.logicalX/YDPI= ' + screen.logicalXDPI +' / ' + screen.logicalYDPI);"
                + " }"
                + " log('window.page = ' + window.pageXOffset+ ' / ' + window.pageYOffset);"

                + " set();"
                + " }"

                + " var logString;"

                + " function log(msg)"
                + " {"
                + "logString += msg + '<br>';"
                + " }"

                + " function set ()"
                + " {"
                + "writeroot.innerHTML = logString;"
                + " logString = '';"
                + " }"

                + " if (!window.onload) {window.onload = init; }"
                + " </script>"
                + " </body>"
                + " </html>"

                + "";
    }

    /**
     * Start page for the given WebView, read back with getStartPage until deregisterStartPage
     * removes it.
     */
    public void registerStartPage(WebView view, int startPageIndex) {
        this.startPageLookup.put(view, startPageIndex);
    }

    /**
     * Stored as one string of x, the letter x, then y; 120 and 3400 become 120x3400, which
     * getStartX and getStartY split again.
     */
    public void registerStartPosition(WebView view, int x, int y) {
        this.startPositionLookup.put(view, x + "x" + y);
    }

    public void registerShouldCallBack(WebView view, boolean shouldCallback) {

        this.shouldCallbackLookup.put(view, shouldCallback);
    }

    public void registerAvoidFlash(WebView view, boolean isAvoidFlash) {

        this.avoidFlashLookup.put(view, isAvoidFlash);
    }

    public void registerCounting(WebView view, boolean shouldCounting) {

        this.shouldCountingLookup.put(view, shouldCounting);
    }

    public void deregisterStartPage(WebView view) {
        this.startPageLookup.remove(view);
    }

    public void deregisterStartPosition(WebView view) {
        this.startPositionLookup.remove(view);
    }

    public void deregisterShouldCallBack(WebView view) {

        this.shouldCallbackLookup.remove(view);
    }

    public void deregisterAvoidFlash(WebView view) {

        this.avoidFlashLookup.remove(view);
    }

    public void deregisterCounting(WebView view) {

        this.shouldCountingLookup.remove(view);
    }

    /**
     * Returns -1 when the view has no registered start page.
     */
    public int getStartPage(WebView view) {
        return this.startPageLookup.get(view) != null ? this.startPageLookup.get(view) : -1;
    }

    /**
     * Splits the stored string on the letter x; 120x3400 gives 120, and a view with no entry gives
     * -1.
     */
    public int getStartX(WebView view) {
        return this.startPositionLookup.get(view) != null ? Integer.valueOf(this.startPositionLookup.get(view).split("x")[0]) : -1;
    }

    public int getStartY(WebView view) {

        return this.startPositionLookup.get(view) != null ? Integer.valueOf(this.startPositionLookup.get(view).split("x")[1]) : -1;
    }

    /**
     * Defaults to false for unregistered views, as do getAvoidFlash and getShouldCounting.
     */
    public boolean getShouldCallback(WebView view) {

        return this.shouldCallbackLookup.get(view) != null ? this.shouldCallbackLookup.get(view) : false;
    }

    public boolean getAvoidFlash(WebView view) {

        return this.avoidFlashLookup.get(view) != null ? this.avoidFlashLookup.get(view) : false;
    }

    public boolean getShouldCounting(WebView view) {

        return this.shouldCountingLookup.get(view) != null ? this.shouldCountingLookup.get(view) : false;
    }

    /**
     * Forwards the loaded WebView to the listener unchanged.
     */
    public void callbackFromReaderLoaded(WebView view) {

        this.readerListener.didPageLoad(view);
    }

    public void callbackToCounting() {

        this.readerListener.didReadyCounting();
    }

    /**
     * Vertical is the inverse of Css.isHorizon for the current settings, and it is read again on
     * each call, so a settings change takes effect at once.
     */
    public boolean isVerticalScrollMode() {

        return !Css.isHorizon(this.global);
    }

    /**
     * Rounds progress over max to a whole percent; 37 of 120 gives 30.83 and so 31.
     */
    public int evaluateProgressAsPercentage(SeekBar pager) {

        return Math.round(100 * (float) pager.getProgress() / pager.getMax());
    }

    /**
     * Draws the WebView's captured picture into a 200 pixel wide bitmap of viewport height and
     * writes it as a quality 100 JPEG named by chapter index. Any exception during writing is
     * swallowed.
     */
    public void snapshot(WebView view, int chapterIdx) {

        Picture picture = view.capturePicture();

        Bitmap bitmap = Bitmap.createBitmap(200, heightViewPort, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        picture.draw(canvas);

        try {

            FileOutputStream fos
                    = new FileOutputStream(String.format("mnt/sdcard/snapshot%d.jpg", chapterIdx));

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {

        }
    }

    // Sync Local Data

    /**
     * 匯出所有的 Annotations ( since 0 )
     */
    public SyncableItemAnnotationModel exportAll() {

        // Passes 0 as the cut-off: progress with stamp 0 is still exported because its test is
        // inclusive, while annotations with stamp 0 are not.
        return this.exportAll(0);
    }

    /**
     * 匯出所有的 Annotations ( since @minStamp )
     */
    public SyncableItemAnnotationModel exportAll(long minStamp) {

        // The model is tagged with the current itemId and filled only with entries newer than
        // minStamp.
        final SyncableItemAnnotationModel local = new SyncableItemAnnotationModel(this.itemId);

        Log.w(LOG_TAG, "[[sync]] [export] START");

        // 1. Progress
        if (this.progress != null) {

            long progressStamp = UtilDate.getUnixTime(this.progress.getTimestamp());

            // Inclusive test for progress, while the annotation loops below use a strictly greater
            // test.
            if (progressStamp >= minStamp) {

                local.setProgress(this.progress);
            }
        }

        // 2. Bookmarks
        for (String metaHash : this.bookmarks.keySet()) {

            final PositionAnchorModel bookmark = this.bookmarks.get(metaHash);

            long bookmarkStamp = UtilDate.getUnixTime(bookmark.getTimestamp());

            // Strictly newer only, so a bookmark whose stamp equals minStamp is left out.
            if (bookmarkStamp > minStamp) {

                local.setBookmark(bookmark);
            }
        }

        // 3. Underlines
        for (PositionAnchorModel anchor : this.underlines.values()) {

            long anchorStamp = UtilDate.getUnixTime(anchor.getTimestamp());

            if (anchorStamp > minStamp) {

                local.setUnderline(anchor);
            }
        }

        // 4. Highlights
        for (PositionAnchorModel anchor : this.highlights.values()) {

            long anchorStamp = UtilDate.getUnixTime(anchor.getTimestamp());

            if (anchorStamp > minStamp) {

                local.setHighlight(anchor);
            }
        }

        // 5. Notes
        for (PositionAnchorModel anchor : this.notes.values()) {

            long anchorStamp = UtilDate.getUnixTime(anchor.getTimestamp());

            if (anchorStamp > minStamp) {

                local.setNote(anchor);
            }
        }

        final String log
                = "[[sync]] [export from local] since "
                + minStamp
                + " (" + UtilDate.getDate(minStamp) + ") \n"
                + local.toString();
        Log.d(LOG_TAG, log);

        Log.w(LOG_TAG, "[[sync]] [export] END");

        return local;
    }

    /**
     * 匯入遠端資料
     */
    public void importAll(SyncableItemAnnotationModel syncModel) {

        Log.w(LOG_TAG, "[[sync]] [import] START");

        this.importProgress(syncModel);
        this.importAnnotations(syncModel);

        Log.w(LOG_TAG, "[[sync]] [import] END");
    }

    /**
     * Replaces the progress object with the remote one when present; a null remote progress leaves
     * the local one in place.
     */
    public void importProgress(SyncableItemAnnotationModel syncModel) {

        if (syncModel.getProgress() != null) {

            this.progress = syncModel.getProgress();
        }
    }

    /**
     * Updates the bookmark, underline, highlight and note maps; noteGroups is not touched here.
     */
    public void importAnnotations(SyncableItemAnnotationModel syncModel) {

        this.overrideAnnotation(syncModel.getBookmarks(), this.bookmarks);
        this.overrideAnnotation(syncModel.getUnderlines(), this.underlines);
        this.overrideAnnotation(syncModel.getHighlights(), this.highlights);
        this.overrideAnnotation(syncModel.getNotes(), this.notes);
    }

    /**
     * A disabled remote entry deletes the local entry with its metaHash. Any other remote entry
     * overwrites the local one without comparing timestamps.
     */
    private void overrideAnnotation(HashMap<String, PositionAnchorModel> srcAnchors, HashMap<String, PositionAnchorModel> desAnchors) {

        for (PositionAnchorModel srcAnchor : srcAnchors.values()) {

            if (srcAnchor.isDisabled()) {

                Log.d(LOG_TAG, "[[sync]] [import] disabled \n" + srcAnchor);

                desAnchors.remove(srcAnchor.getMetaHash());
            } else {

                if (desAnchors.containsKey(srcAnchor.getMetaHash())) {

                    Log.d(LOG_TAG, "[[sync]] [import] updated  \n" + srcAnchor);
                } else {

                    Log.d(LOG_TAG, "[[sync]] [import] added \n" + srcAnchor);
                }

                desAnchors.put(srcAnchor.getMetaHash(), srcAnchor);
            }
        }
    }

    /**
     * Drops disabled entries from the four maps and from every note group list.
     */
    public void removeDisabledAnnotations() {

        HashMap<String, PositionAnchorModel> annotations;

        // 1. Bookmark
        annotations = this.bookmarks;
        this.removeDisabledAnnotations(annotations);

        // 2. Underlines
        annotations = this.underlines;
        this.removeDisabledAnnotations(annotations);

        // 3. Highlights
        annotations = this.highlights;
        this.removeDisabledAnnotations(annotations);

        // 4. Notes
        annotations = this.notes;
        this.removeDisabledAnnotations(annotations);

        for (ArrayList<PositionAnchorModel> notes : this.noteGroups.values()) {
            this.removeDisabledAnnotations(notes);
        }
    }

    /**
     * Collects the keys first and removes them afterwards, avoiding
     * ConcurrentModificationException on the map being scanned.
     */
    private void removeDisabledAnnotations(HashMap<String, PositionAnchorModel> annotations) {

        ArrayList<String> removedAnnotations = new ArrayList<>();

        for (String metaHash : annotations.keySet()) {

            if (annotations.get(metaHash).isDisabled()) {

                removedAnnotations.add(metaHash);
            }
        }

        for (String metaHash : removedAnnotations) {

            annotations.remove(metaHash);
        }
    }

    /**
     * Removal goes through List.remove, which matches by equals and removes one occurrence per
     * collected item.
     */
    private void removeDisabledAnnotations(ArrayList<PositionAnchorModel> annotations) {

        ArrayList<PositionAnchorModel> removedAnnotations = new ArrayList<>();

        for (PositionAnchorModel annotation : annotations) {

            if (annotation.isDisabled()) {

                removedAnnotations.add(annotation);
            }
        }

        for (PositionAnchorModel removedAnnotation : removedAnnotations) {

            annotations.remove(removedAnnotation);
        }
    }

    /**
     * Each map supplies page, date and content; a missing key appears as null in the text.
     */
    public String composeNotes(ArrayList<HashMap<String, String>> metaList) {

        StringBuilder buf = new StringBuilder();

        for (HashMap<String, String> meta : metaList) {

            buf.append(this.composeNote(meta.get("page"), meta.get("date"), meta.get("content")));
        }

        return "" + buf.toString();
    }

    /**
     * Puts the page number and date on the first line and the note text on the second, followed by
     * a blank line.
     */
    public String composeNote(String page, String date, String meta) {

        return String.format("頁%s　%s\n%s\n\n", page, date, meta);
    }

    ////////////////////////////////////////////////////////////
    // Private Class
    ////////////////////////////////////////////////////////////

    private class SearchResultComparator implements Comparator<PositionModel> {

        @Override
        public int compare(PositionModel lhs, PositionModel rhs) {

            return lhs.getLocationRatio() > rhs.getLocationRatio() ? 1 : lhs.getLocationRatio() < rhs.getLocationRatio() ? -1 : 0;
        }
    }

    /**
     * Ascending by location ratio, the same rule as SearchResultComparator, for anchor models.
     */
    private class AnchorModelPositionComparator implements Comparator<PositionAnchorModel> {

        @Override
        public int compare(PositionAnchorModel lhs, PositionAnchorModel rhs) {

            return lhs.getLocationRatio() > rhs.getLocationRatio() ? 1 : lhs.getLocationRatio() < rhs.getLocationRatio() ? -1 : 0;
        }
    }

    /**
     * Newest first: the later timestamp sorts earlier and equal stamps compare as 0.
     */
    private class AnchorModelTimeComparator implements Comparator<PositionAnchorModel> {

        @Override
        public int compare(PositionAnchorModel lhs, PositionAnchorModel rhs) {

            return (UtilDate.getUnixTime(lhs.getTimestamp()) > UtilDate.getUnixTime(rhs.getTimestamp())) ? -1
                    : (UtilDate.getUnixTime(lhs.getTimestamp()) < UtilDate.getUnixTime(rhs.getTimestamp()) ? 1
                    : 0);
        }
    }

    /**
     * Counts one chapter's pages. doInBackground builds the full page off the main thread.
     * onPostExecute runs on the main thread and loads it into the hidden reusedWebview, tagged
     * with the chapter index that evaluateNumPageOfChapter checks. When the HTML or the assets
     * fail, nothing loads and the counting chain stops at that chapter.
     */
    private class RequestCountingTask extends AsyncTask<Integer, Void, String> {

        private int idxChapter;

        private RequestCountingTask setIdxChapter(int idxChapter) {

            this.idxChapter = idxChapter;

            return this;
        }

        @Override
        protected String doInBackground(Integer... params) {

            Log.i(LOG_TAG, "[COUNT PAGE] background loading with chapter: " + this.idxChapter + "...");

            final String documentHtml = ReaderManager.this.getHtmlByChapter(this.idxChapter);

            String result;

            // A null from getHtmlByChapter means the index is past the last chapter, so no page is
            // built.
            if (documentHtml == null) {

                result = null;
            } else {

                result = "[COUNT PAGE] can Not load chapter " + this.idxChapter;

                try {
                    result = ReaderManager.this.cookHtmlWithAssets(documentHtml, this.idxChapter);
                } catch (Exception e) {

                    Log.e(LOG_TAG, "[COUNT PAGE] can NOT parse chapter " + this.idxChapter + " for page calculation.");
                    e.printStackTrace();
                    result = null;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String completeHtml) {

            // Skipped when no counting view has been set with setReusedWebview.
            if (completeHtml != null && reusedWebview != null) {

                reusedWebview.setVisibility(View.INVISIBLE);
                // The tag is what evaluateNumPageOfChapter compares against the wanted chapter
                // before trusting this view's count.
                reusedWebview.setTag(this.idxChapter);
                reusedWebview.loadDataWithBaseURL(rootEpubImage, completeHtml, "text/html", "utf-8", null);
                Log.d("Reader_RequestCountingTask", "onPostExecute: " + completeHtml);
            }
        }
    }

    /**
     * Search counterpart of RequestCountingTask. It builds the same cooked page but loads it into
     * reusedWebview2, so searching never replaces the page being counted.
     */
    private class RequestSearchingTask extends AsyncTask<Integer, Void, String> {

        private int idxChapter;

        private RequestSearchingTask setIdxChapter(int idxChapter) {

            this.idxChapter = idxChapter;

            return this;
        }

        @Override
        protected String doInBackground(Integer... params) {

            Log.i(LOG_TAG, "[SEARCH PAGE] background loading with chapter: " + this.idxChapter + "...");

            final String documentHtml = ReaderManager.this.getHtmlByChapter(this.idxChapter);

            String result;

            if (documentHtml == null) {

                result = null;
            } else {

                result = "[SEARCH PAGE] can Not load chapter " + this.idxChapter;

                try {
                    result = ReaderManager.this.cookHtmlWithAssets(documentHtml, this.idxChapter);
                } catch (Exception e) {

                    Log.e(LOG_TAG, "[SEARCH PAGE] can NOT parse chapter " + this.idxChapter + " for page searching.");
                    e.printStackTrace();
                    result = null;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String completeHtml) {

            // Unlike the counting task, this branch does not check that reusedWebview2 is set;
            // setReusedWebview2 must run before searching.
            if (completeHtml != null) {

                reusedWebview2.setVisibility(View.INVISIBLE);
                reusedWebview2.setTag(this.idxChapter);
                reusedWebview2.loadDataWithBaseURL(rootEpubImage, completeHtml, "text/html", "utf-8", null);
            }
        }
    }
}
