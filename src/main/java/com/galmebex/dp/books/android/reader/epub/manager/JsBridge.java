/*
 * Connects the Android reader to the script running inside each chapter's WebView, in both
 * directions. Methods annotated with @JavascriptInterface are called by the page and pass page
 * counts, anchors, marks, notes and search hits to the ReaderManager singleton, converting CSS
 * coordinates to Android pixels where positions are involved. The other public methods push
 * commands into a page by loading a javascript: URL and return without waiting. Each
 * ...Synchronizedly request instead blocks its caller on a fresh CountDownLatch for up to one
 * second. The matching page callback stores its answer in a shared field and counts that latch
 * down, so a request must create its latch before the page can answer.
 */
package com.galmebex.dp.books.android.reader.epub.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galmebex.dp.books.android.net.decode.UdnSentry;
import com.galmebex.dp.books.android.reader.epub.EpubActivity;
import com.galmebex.dp.books.android.reader.epub.ReaderManager;
import com.galmebex.dp.books.android.reader.epub.model.AnchorModel;
import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exists as one eagerly built instance returned by getInstance, and the private constructor stops
 * any other from being made. All callers therefore share the same latches, result fields and queue
 * of target views.
 */
public class JsBridge {

    /**
     * Tag for most log lines here; transitAnchorPositionSynchronizedly logs its outgoing call
     * under a different tag.
     */
    protected String LOG_TAG = "UDN-JsBridge";

    private static JsBridge ourInstance = new JsBridge();
    /**
     * Starts null and is replaced by each setContext call; the singleton keeps only the last
     * context passed.
     */
    private Context mContext;
    /**
     * Upper bound, in seconds, that every synchronous request waits on its latch. With a value of
     * 1, a page that answers after 1.2 s is too late and the caller gets that method's timeout
     * fallback.
     */
    private static final int TIMEOUT_SECONDS = 1;

    public static JsBridge getInstance() {
        return ourInstance;
    }

    private JsBridge() {
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    // 依系統版本將CSS像素換算為Android像素
    private int convertPixelFromCssToAndroid(float px) {
        // Above API 18 the CSS value is scaled by EpubActivity.density; on older versions it passes
        // through unchanged. The cast truncates toward zero: with density 2.0, 150.4 gives 300 (from
        // 300.8), and on old versions 150.4 gives 150.
        return (int) (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ? (px * EpubActivity.density) : (px - 0F));
    }

    /**
     * Inverse of convertPixelFromCssToAndroid. Above API 18 it divides by EpubActivity.density, so
     * 900 Android pixels at density 3.0 give 300 CSS pixels. The cast drops any fraction, so 301
     * gives 100 (from 100.33).
     */
    private int convertPixelFromAndroidToCss(float px) {
        return (int) (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ? (px / EpubActivity.density) : (px + 0F));
    }

    // 將字串跳脫後放入JS單引號字串
    private String escapeJsString(String value) {
        // A null value stays null, and String.format then writes it as the text null inside the
        // quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example it's becomes it\'s and a\b becomes a\\b. Raw line feeds
        // and carriage returns become \n and \r because a real line break would end the
        // single-quoted JS literal.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // ================================================================================================
    // private methods for internal usages (for debug usage)
    // ================================================================================================
    @JavascriptInterface
    public void showToast(String content) {
    }

    // ================================================================================================
    // interface methods for javascript (pushing result to Android)
    // ================================================================================================
    @JavascriptInterface
    public void collectNumPage(int chapterIndex, int numPage) {
        // Receives a chapter's page count from the page and passes it unchanged to
        // ReaderManager.collectNumPage.
        ReaderManager manager = ReaderManager.getInstance();
        manager.collectNumPage(chapterIndex, numPage);
    }

    /**
     * Takes the same chapter and count as collectNumPage, but routes them to
     * ReaderManager.setNumPage instead.
     */
    @JavascriptInterface
    public void receiveNumPage(int chapterIndex, int numPage) {
        ReaderManager manager = ReaderManager.getInstance();
        manager.setNumPage(chapterIndex, numPage);
    }

    @JavascriptInterface
    public void receivePageAnchor(String id, int charOffset, String snippet) {
        String.format("%s \n%d \n%s", id, charOffset, snippet);

        // Builds the current page's anchor from the element id, character offset and text snippet
        // the page reports, and stores it as the manager's current page anchor. No coordinates are
        // involved, so nothing is converted.
        AnchorModel anchor = new AnchorModel();
        anchor.setId(id);
        anchor.setStartCharOffset(charOffset);
        anchor.setSnippet(snippet);

        ReaderManager manager = ReaderManager.getInstance();
        manager.setCurrPageAnchor(anchor);
    }

    /**
     * Filled by transitAnchorPosition and taken by receiveAnchorPosition, so each callback flips
     * the view of the request it answers, in the order the requests were sent.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<WebView> targetViews = new java.util.concurrent.ConcurrentLinkedQueue<WebView>();

    // 收到定位錨點的x,y座標後flip到該處
    @JavascriptInterface
    public void receiveAnchorPosition(int x, int y) {
        // The page reports CSS pixels, so both values are converted before the flip; at density
        // 2.0, x = 150 becomes 300.
        x = this.convertPixelFromCssToAndroid(x);
        y = this.convertPixelFromCssToAndroid(y);

        ReaderManager manager = ReaderManager.getInstance();
        // poll removes the oldest view still waiting for an answer. When no transitAnchorPosition
        // request is pending it gives null, and that value is passed to flipToPosition as is.
        manager.flipToPosition(targetViews.poll(), x, y);
    }


    // ------------------------------------------------
    // 書籤 bookmark
    // ------------------------------------------------
    @JavascriptInterface
    public void receiveBookmark(int chapterIndex, String id, int startCharOffset, int x, int y) {
        // Coordinates are converted to Android pixels before ReaderManager.setBookmarkByAnchor
        // records the bookmark. The chapter, id and offset pass through unchanged.
        x = this.convertPixelFromCssToAndroid(x);
        y = this.convertPixelFromCssToAndroid(y);

        ReaderManager manager = ReaderManager.getInstance();
        manager.setBookmarkByAnchor(chapterIndex, id, startCharOffset, x, y);
    }

    // ------------------------------------------------
    // 暫存 cache
    // ------------------------------------------------
    @JavascriptInterface
    public void cacheBookmark(int chapterIndex, String domId, int startCharOffset, int x, int y) {
        x = this.convertPixelFromCssToAndroid(x);
        y = this.convertPixelFromCssToAndroid(y);

        // Packs the cached bookmark into a map. Its offset key is charOffset, while the note maps
        // below use startCharOffset and endCharOffset, so code reading these maps must use the
        // matching key.
        HashMap<String, Object> anchor = new HashMap<String, Object>();
        anchor.put("chapterIndex", chapterIndex);
        anchor.put("domId", domId);
        anchor.put("charOffset", startCharOffset);
        anchor.put("x", x);
        anchor.put("y", y);

        ReaderManager manager = ReaderManager.getInstance();
        manager.cacheBookmarkAnchor(anchor);
    }


    // ------------------------------------------------
    // 螢光筆 fake-underline, types of mark
    // ------------------------------------------------
    @JavascriptInterface
    public void receiveSelectionAsUnderlined(String anchorId, int startCharOffset, int endCharOffset, String snippet) {
        // Hands the anchor id, character range and snippet straight to ReaderManager. No
        // coordinates come with a mark, so no pixel conversion is done.
        ReaderManager manager = ReaderManager.getInstance();
        manager.setUnderlinedMarkByAnchor(anchorId, startCharOffset, endCharOffset, snippet);
    }

    @JavascriptInterface
    public void receiveSelectionAsHighlighted(String anchorId, int startCharOffset, int endCharOffset, String snippet) {
        // Works like the underline callback above, but stores the mark through
        // setHighlightedMarkByAnchor.
        ReaderManager manager = ReaderManager.getInstance();
        manager.setHighlightedMarkByAnchor(anchorId, startCharOffset, endCharOffset, snippet);
    }


    // ------------------------------------------------
    // 無標記
    // ------------------------------------------------
    @JavascriptInterface
    public void receiveSelectionAsNone(final String anchorId, int startCharOffset, int endCharOffset) {
        // Clears any mark over the given anchor and character range through
        // ReaderManager.removeMarkByAnchor. The page sends no snippet for a removal.
        ReaderManager.getInstance().removeMarkByAnchor(anchorId, startCharOffset, endCharOffset);
    }


    // ------------------------------------------------
    // 筆記 note
    // ------------------------------------------------
    @JavascriptInterface
    public void receiveSelectionAsNote(int chapterIndex, String domId, int startCharOffset, int endCharOffset, String snippet, String content, int x, int y) {
        x = this.convertPixelFromCssToAndroid(x);
        y = this.convertPixelFromCssToAndroid(y);

        // Holds a note that is being created. Unlike cacheSelectionAsNote, this map gets no
        // content key, only the position, the snippet and the converted coordinates.
        HashMap<String, Object> anchor = new HashMap<String, Object>();
        anchor.put("chapterIndex", chapterIndex);
        anchor.put("domId", domId);
        anchor.put("startCharOffset", startCharOffset);
        anchor.put("endCharOffset", endCharOffset);
        anchor.put("snippet", snippet);
        anchor.put("x", x);
        anchor.put("y", y);

        Log.d(LOG_TAG, "[bridge] hold note " + anchor.toString());

        ReaderManager manager = ReaderManager.getInstance();
        // holdNoteAnchor receives the pending note. cacheNoteAnchor, below, is the separate path
        // for a map that also carries the note's text.
        manager.holdNoteAnchor(anchor);
    }

    @JavascriptInterface
    public void cacheSelectionAsNote(int chapterIndex, String domId, int startCharOffset, int endCharOffset, String snippet, String content, int x, int y) {
        x = this.convertPixelFromCssToAndroid(x);
        y = this.convertPixelFromCssToAndroid(y);

        // Same fields as receiveSelectionAsNote plus content, so the cached note keeps its text
        // alongside its position.
        HashMap<String, Object> anchor = new HashMap<String, Object>();
        anchor.put("chapterIndex", chapterIndex);
        anchor.put("domId", domId);
        anchor.put("startCharOffset", startCharOffset);
        anchor.put("endCharOffset", endCharOffset);
        anchor.put("snippet", snippet);
        anchor.put("content", content);
        anchor.put("x", x);
        anchor.put("y", y);

        Log.d(LOG_TAG, "[bridge] cache note " + anchor.toString());

        ReaderManager manager = ReaderManager.getInstance();
        manager.cacheNoteAnchor(anchor);
    }

    // ------------------------------------------------
    // 筆記感嘆號
    // ------------------------------------------------
    @JavascriptInterface
    public void reportNoteGroup(String noteIdsStringHashCode, int chapterIndex, String anchorId, int startCharOffset, int endCharOffset) {
        // Works in two steps. First the reported range is turned into a PositionAnchorModel and
        // looked up through ReaderManager.getNote. Then a group id is made from the chapter and
        // the page-supplied hash string, and the found note is bound to that group, so the lookup
        // must come first.
        Log.d(LOG_TAG, "[bridge] [norm 1. note]");

        PositionAnchorModel note = new PositionAnchorModel();
        note.setChapterIndex(chapterIndex);
        note.setId(anchorId);
        note.setStartCharOffset(startCharOffset);
        note.setEndCharOffset(endCharOffset);
        Log.d(LOG_TAG, "  [IN] " + note.toString());

        // getNote can give null; that case is logged as (null) and the null is still passed on to
        // bindNoteWithGroup.
        note = ReaderManager.getInstance().getNote(note);
        Log.d(LOG_TAG, "  [OUT] " + (note == null ? "(null)" : note.toString()));

        Log.d(LOG_TAG, "[bridge] [norm 2. group] -> (manager) (bind note to group)");
        // cookNoteGroupId derives the id from chapterIndex and the hash string supplied by the
        // page.
        String groupId = ReaderManager.getInstance().cookNoteGroupId(chapterIndex, noteIdsStringHashCode);

        Log.d(LOG_TAG, "  [OUT] " + groupId);
        ReaderManager.getInstance().bindNoteWithGroup(groupId, note);
    }

    // ------------------------------------------------
    // 搜尋 search
    // ------------------------------------------------
    @JavascriptInterface
    public void reportSearchResult(int chapterIndex, String resultInfoDataHeap) {
        // A list is always delivered, so each report reaches the manager even when nothing matched
        // or parsing failed.
        ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();

        try {
            // Expects a JSON array of objects with integer x and y and a string snippet, such as
            // [{"x":10,"y":40,"snippet":"..."}]. Coordinates are kept as the page gave them,
            // without the CSS-to-Android conversion the other callbacks apply.
            JSONArray resultArray = new JSONArray(resultInfoDataHeap);
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject resultInfo = resultArray.getJSONObject(i);
                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("x", resultInfo.getInt("x"));
                info.put("y", resultInfo.getInt("y"));
                info.put("snippet", resultInfo.getString("snippet"));
                resultList.add(info);
            }
        } catch (JSONException e) {
            // A malformed array or entry ends the loop. Entries parsed before the error stay in
            // resultList and are still delivered, so three good entries followed by a bad fourth
            // give a list of three.
            e.printStackTrace();
        }

        ReaderManager manager = ReaderManager.getInstance();
        manager.collectSearchResults(chapterIndex, resultList);
    }


    // ================================================================================================
    // interface methods for javascript (dynamic injection outside card loading)
    // ================================================================================================

    private String genJsStatement(String expression) {
        // The javascript: prefix makes WebView.loadUrl run the expression in the loaded page
        // instead of navigating. Every injection method below builds its script through here.
        return "javascript:" + expression;
    }

    /**
     * 計算頁數
     * @param w
     * @param chapterIdx
     */
    public void countNumPage(WebView w, int chapterIdx) {
        // Tells the page which layout to count pages for: vertical when ReaderManager is in
        // vertical scroll mode, otherwise horizontal.
        String scrollMode = ReaderManager.getInstance().isVerticalScrollMode() ? "vertical" : "horizontal";
        w.loadUrl(genJsStatement(String.format("countNumPage(%d, '%s')", chapterIdx, scrollMode)));
    }

    /**
     * 校正右邊界對齊
     * @param w
     * @param chapterIdx
     */
    public void fixDocumentRightSpacing(WebView w, int chapterIdx) {
        // Sends the call and returns at once; nothing waits for the page here.
        w.loadUrl(genJsStatement(String.format("fixDocumentRightSpacing(%d)", chapterIdx)));
    }

    /**
     * 移動頁數定位
     * @param w
     * @param chapterIdx
     */
    public void transitNumPage(WebView w, int chapterIdx) {
        // Uses the same scroll-mode string as countNumPage. transitNumPageSynchronizedly sends the
        // blocking variant of this call.
        String scrollMode = ReaderManager.getInstance().isVerticalScrollMode() ? "vertical" : "horizontal";
        w.loadUrl(genJsStatement(String.format("transitNumPage(%d, '%s')", chapterIdx, scrollMode)));
    }


    /**
     * 修改style（同時修調多項）
     * @param w
     * @param fontRatio
     * @param marginRatio
     * @param theme
     */
    public void changeStyleSet(WebView w, float fontRatio, float marginRatio, String theme) {
        // Builds one script of three calls so a single loadUrl applies font, margin and theme
        // together. The floats are printed through string concatenation, so 1.2f appears as 1.2.
        // The theme goes inside single quotes without escapeJsString, so it must not contain a
        // quote.
        String cmd = "";
        cmd += "changeFontRatio(" + fontRatio + ");";
        cmd += "changeMarginRatio(" + marginRatio + ");";
        cmd += "changeTheme('" + theme + "');";
        w.loadUrl(genJsStatement(cmd));
    }

    /**
     * 修改style 字型
     * @param w
     * @param fontRatio
     */
    public void changeFontRatio(WebView w, float fontRatio) {
        // The ratio is appended the same way as in changeStyleSet, with no rounding or range
        // check.
        w.loadUrl(genJsStatement("changeFontRatio(" + fontRatio + ");"));
    }

    /**
     * 修改style 邊界
     * @param w
     * @param marginRatio
     */
    public void changeMarginRatio(WebView w, float marginRatio) {
        w.loadUrl(genJsStatement("changeMarginRatio(" + marginRatio + ");"));
    }

    /**
     * 修改style 主題
     * @param w
     * @param theme
     * @param effect
     */
    public void changeTheme(WebView w, String theme, String effect) {
        // theme and effect are placed in quotes without escaping, so neither may contain a single
        // quote or a line break.
        w.loadUrl(genJsStatement("changeTheme('" + theme + "', '" + effect + "');"));
    }

    /**
     * 改變內文最小經度
     * @param w
     * @param heightDp
     */
    public void changeContentHeight(WebView w, String heightDp) {
        // heightDp is sent as a quoted string, not a number, and is not escaped.
        w.loadUrl(genJsStatement("changeContentHeight('" + heightDp + "');"));
    }

    /**
     * 取得該頁最上方的anchor
     * @param w
     */
    public void transitPageAnchor(WebView w) {
        // Fire-and-forget counterpart of transitPageAnchorSynchronizedly; no latch is involved.
        w.loadUrl(genJsStatement("transitPageAnchor();"));
    }

    /**
     * 將x,y座標設到anchor
     * @param w
     * @param anchor
     */
    public void transitAnchorPosition(WebView w, AnchorModel anchor) {
        // Remembered so the asynchronous receiveAnchorPosition callback knows which view to flip.
        targetViews.add(w);
        // The id is escaped, and the element index and both character offsets are inserted as
        // integers. An anchor p12 with index 3 and offsets 40 to 58 becomes
        // transitAnchorPosition('p12', 3, 40, 58);.
        w.loadUrl(genJsStatement(
                String.format("transitAnchorPosition('%s', %d, %d, %d);", escapeJsString(anchor.getId()), anchor.getElementIndex(), anchor.getStartCharOffset(), anchor.getEndCharOffset())
        ));
    }

    /**
     * 設置書籤（自動）
     * @param w
     * @param chapterIdx
     */
    public void transitBookmark(WebView w, int chapterIdx) {
        // Sends only the chapter index. The overload below also names the element id and start
        // offset.
        w.loadUrl(genJsStatement(
                String.format("transitBookmark(%d);", chapterIdx)
        ));
    }

    /**
     * 設置書籤（手動）
     * @param w
     * @param chapterIndex
     * @param domId
     * @param startCharOffset
     */
    public void transitBookmark(WebView w, int chapterIndex, String domId, int startCharOffset) {
        w.loadUrl(genJsStatement(
                String.format("transitBookmark(%d, '%s', %d);", chapterIndex, escapeJsString(domId), startCharOffset)
        ));
    }

    /**
     * 螢光筆（自動）
     *
     * @param w
     */
    public void transitSelectionAsUnderlined(WebView w) {
        w.loadUrl(genJsStatement(
                String.format("transitSelectionAsUnderlined();")
        ));
    }

    /**
     * 螢光筆（手動）
     * @param w
     * @param anchorId
     * @param startCharOffset
     * @param endCharOffset
     */
    public void transitSelectionAsUnderlined(WebView w, String anchorId, int startCharOffset, int endCharOffset) {
        // This form names the anchor and the character range to underline; the id is escaped
        // before it is quoted.
        w.loadUrl(genJsStatement(
                String.format("transitSelectionAsUnderlined('%s', %d, %d);", escapeJsString(anchorId), startCharOffset, endCharOffset)
        ));
    }

    /**
     * 重點（自動）
     * @param w
     */
    public void transitSelectionAsHighlighted(WebView w) {
        w.loadUrl(genJsStatement(
                String.format("transitSelectionAsHighlighted();")
        ));
    }

    /**
     * 重點（手動）
     * @param w
     * @param anchorId
     * @param startCharOffset
     * @param endCharOffset
     */
    public void transitSelectionAsHighlighted(WebView w, String anchorId, int startCharOffset, int endCharOffset) {
        // Same layout as the manual underline call: escaped id, then the start and end offsets as
        // integers.
        w.loadUrl(genJsStatement(
                String.format("transitSelectionAsHighlighted('%s', %d, %d);", escapeJsString(anchorId), startCharOffset, endCharOffset)
        ));
    }

    /**
     * 筆記（自動）
     * @param w
     */
    public void transitSelectionAsNote(WebView w, int chapterIndex) {
        w.loadUrl(genJsStatement(
                String.format("transitSelectionAsNote(%d)", chapterIndex)
        ));
    }

    /**
     * 筆記（手動）
     * @param w
     */
    public void transitSelectionAsNote(WebView w, int chapterIndex, String anchorId, int startCharOffset, int endCharOffset, String content, String stamp) {
        // Every string argument is escaped, including the note content and the stamp. Quotes or
        // line breaks in a user's note therefore cannot end the JS literal.
        w.loadUrl(genJsStatement(
                String.format("transitSelectionAsNote(%d, '%s', %d, %d, '%s', '%s')", chapterIndex, escapeJsString(anchorId), startCharOffset, endCharOffset, escapeJsString(content), escapeJsString(stamp))
        ));
    }

    /**
     * 搜尋非同步
     * @param w
     * @param chapterIndex
     * @param keyword
     */
    public void searchByKeyword(WebView w, int chapterIndex, String keyword) {
        // The keyword is escaped and nothing waits for an answer. reportSearchResult is the page
        // callback that takes search results.
        w.loadUrl(genJsStatement(
                String.format("searchByKeyword(%d, '%s');", chapterIndex, escapeJsString(keyword))
        ));
    }

    /**
     * 無標記
     * @param w
     * @param x
     * @param y
     */
    public void transitSelectionAsNone(WebView w, float x, float y) {
        // Coordinates are written with %f, so 12.5 becomes 12.500000. They are not converted
        // between Android and CSS pixels here.
        w.loadUrl(genJsStatement(
                String.format("transitSelectionAsNone(%f, %f);", x, y)
        ));
    }


    /**
     * 筆記感嘆號
     * @param w
     */
    public void setupNoteGroup(WebView w, int chapterIndex, String anchorId, int startCharOffset, int endCharOffset) {
        w.loadUrl(genJsStatement(
                String.format("setupNoteGroup(%d, '%s', %d, %d)", chapterIndex, escapeJsString(anchorId), startCharOffset, endCharOffset)
        ));
    }

    /**
     * 筆記感嘆號
     * @param w
     */
    public void removeNoteGroup(WebView w, float x, float y) {
        // Unlike transitSelectionAsNone, the coordinates are rounded to integers: 12.5 gives 13
        // and 12.4 gives 12.
        w.loadUrl(genJsStatement(
                String.format("removeNoteGroup(%d, %d)", Math.round(x), Math.round(y))
        ));
    }



    // ================================================================================================
    // interface methods for javascript (dynamic injection outside card loading) (with return value)
    // ================================================================================================

    private int anchorPositionX;
    /**
     * Both coordinates are written by receiveAnchorPositionSynchronizedly.
     * transitAnchorPositionSynchronizedly reads them once its latch is released or the wait times
     * out.
     */
    private int anchorPositionY;

    /**
     * 測試點下取emIdx，ngTap範例用
     * @param w
     * @param chapter
     * @param x
     * @param y
     */
    public void testTouch(WebView w, int chapter, float x, float y) {
        // Sends the same script as testTouchSynchronizedly, but creates no latch and does not
        // wait. A later confirmTouchSynchronizedly counts down whichever latch the last
        // synchronous call left, if there is one.
        w.loadUrl(genJsStatement(
                String.format("testTouchSynchronizedly(%d, %f, %f);", chapter, x, y)
        ));
    }

    /**
     * 測試點下取emIdx，ngTap範例用
     * @param w
     * @param chapter
     * @param x
     * @param y
     */
    private String touchResult;
    /**
     * A new latch is made for each request; the field is null until the first
     * testTouchSynchronizedly call.
     */
    private CountDownLatch latchTouch = null;
    public String testTouchSynchronizedly(WebView w, int chapter, float x, float y) {
        // The latch and the result are reset before loadUrl. This way the answer cannot arrive
        // before there is a latch to release, and a result from an earlier call is not returned.
        latchTouch = new CountDownLatch(1);
        touchResult = null;
        w.loadUrl(genJsStatement(
                String.format("testTouchSynchronizedly(%d, %f, %f);", chapter, x, y)
        ));

        try {
            // Blocks the calling thread for up to TIMEOUT_SECONDS. true means the page answered;
            // false means time ran out, and a warning message is then captured through UdnSentry.
            boolean ret = latchTouch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("testTouchSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            // After a timeout this returns null.
            return touchResult;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "can not complete testLinkSynchronizedly:", e);
            return null;
        }
    }
    @JavascriptInterface
    public void confirmTouchSynchronizedly(String result) {
        // The result is stored before countDown. Writes made before countDown are visible to the
        // thread that returns from await, so the waiting caller reads this value.
        touchResult = result;
        try {
            // If no synchronous request has created a latch yet, it is null. The exception from
            // that is swallowed, and only the field keeps the value.
            latchTouch.countDown();
        } catch (Exception e) {
        }
    }

    /**
     * 點超連結範例用
     * @param w
     * @param x
     * @param y
     */
    private String link;
    private CountDownLatch latchLink = null;
    public String testLinkSynchronizedly(WebView w, float x, float y) {
        // Follows the touch test: a fresh latch, the link cleared to null, then the script. The
        // page answers through confirmLinkSynchronizedly.
        latchLink = new CountDownLatch(1);
        link = null;
        w.loadUrl(genJsStatement(
                String.format("testLinkSynchronizedly(%f, %f);", x, y)
        ));
        try {
            boolean ret = latchLink.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("testLinkSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            // After a timeout this returns null.
            return link;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "can not complete testLinkSynchronizedly:", e);
            return null;
        }
    }
    @JavascriptInterface
    public void confirmLinkSynchronizedly(String link) {
        // this.link is needed because the parameter has the same name as the field.
        this.link = link;
        try {
            latchLink.countDown();
        } catch (Exception e) {
        }
    }

    /**
     * 點多媒體範例用
     * @param w
     * @param x
     * @param y
     * @return
     */
    private boolean isMedia;
    private CountDownLatch latchMedia = null;
    public boolean testMediaSynchronizedly(WebView w, float x, float y) {
        latchMedia = new CountDownLatch(1);
        // isMedia starts false, so a page that never answers reads as not media.
        isMedia = false;
        w.loadUrl(genJsStatement(
                String.format("testMediaSynchronizedly(%f, %f);", x, y)
        ));
        try {
            // After a timeout false is returned.
            boolean ret = latchMedia.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("testMediaSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            return isMedia;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "can not complete testMediaSynchronizedly:", e);
            return false;
        }
    }
    @JavascriptInterface
    public void confirmMediaSynchronizedly(int isMedia) {
        // The page answers with an int, and only 1 counts as true; 0, 2 or -1 all give false.
        this.isMedia = (isMedia == 1);
        try {
            latchMedia.countDown();
        } catch (Exception e) {
        }
    }

    /**
     * 點重打/螢光筆範例用
     * @param w
     * @param x
     * @param y
     * @return
     */
    private boolean isMark;
    private CountDownLatch latchMark = null;
    public boolean testMarkSynchronizedly(WebView w, float x, float y) {
        latchMark = new CountDownLatch(1);
        // isMark starts false, so a timeout reports that no mark was hit.
        isMark = false;
        w.loadUrl(genJsStatement(
                String.format("testMarkSynchronizedly(%f, %f);", x, y)
        ));
        try {
            boolean ret = latchMark.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("testMarkSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            return isMark;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "can not complete testMarkSynchronizedly:", e);
            return false;
        }
    }
    @JavascriptInterface
    public void confirmMarkSynchronizedly(int isMark) {
        // Only 1 means a mark was hit; any other value becomes false.
        this.isMark = (isMark == 1);
        try {
            latchMark.countDown();
        } catch (Exception e) {
        }
    }

    /**
     * 文字反白過段落範例用
     *
     * @param w
     * @return
     */
    private int isCrossPSelection;
    private CountDownLatch latchCrossPSelection = null;
    public boolean testCrossParagraphSelectionSynchronizedly(WebView w) throws Exception {
        latchCrossPSelection = new CountDownLatch(1);
        // Stores the page's raw int rather than a boolean. After the wait, 1 gives true, -1 gives
        // an exception and anything else gives false.
        isCrossPSelection = 0;
        w.loadUrl(genJsStatement(
                String.format("testCrossParagraphSelectionSynchronizedly();")
        ));
        try {
            boolean ret = latchCrossPSelection.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("testCrossParagraphSelectionSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            // -1 is the page's error signal and becomes an exception for the caller. After a
            // timeout the result stays 0, which gives false.
            if (isCrossPSelection == -1) {
                throw new Exception("can not complete testCrossParagraphSelectionSynchronizedly. see JS error.");
            }
            return isCrossPSelection == 1;
        } catch (InterruptedException e) {
            // An interrupted wait gives false rather than the exception used for -1.
            Log.e(LOG_TAG, "can not complete testCrossParagraphSelectionSynchronizedly:", e);
            return false;
        }
    }
    @JavascriptInterface
    public void confirmCrossParagraphSelectionSynchronizedly(int result) {
        this.isCrossPSelection = result;
        try {
            latchCrossPSelection.countDown();
        } catch (Exception e) {
        }
    }


    /**
     * 測試筆記用
     * @param w
     * @param chapterIndex
     * @param x
     * @param y
     */
    private String noteGroupId;
    private CountDownLatch latchNote = null;
    public String testNoteSynchronizedly(WebView w, int chapterIndex, float x, float y) {
        latchNote = new CountDownLatch(1);
        w.loadUrl(genJsStatement(
                String.format("testNoteSynchronizedly(%d, %f, %f);", chapterIndex, x, y)
        ));
        try {
            boolean ret = latchNote.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("testNoteSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            // On a timeout this returns the value the last confirmNoteSynchronizedly stored, which
            // is null before any answer. An interrupted wait returns an empty string instead.
            return noteGroupId;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "can not complete testNoteSynchronizedly:", e);
            return "";
        }
    }
    @JavascriptInterface
    public void confirmNoteSynchronizedly(String noteGroupId) {
        // Stored before countDown so the waiting testNoteSynchronizedly reads the new group id.
        this.noteGroupId = noteGroupId;
        try {
            latchNote.countDown();
        } catch (Exception e) {
        }
    }

    // ================================================================================================
    // Synchronous Injection
    // ================================================================================================

    // 讀取當頁position用
    private int numPage;
    private CountDownLatch latchNumPage = null;
    public int transitNumPageSynchronizedly(WebView w, int chapterIndex) {
        latchNumPage = new CountDownLatch(1);
        // The scroll mode is chosen the same way as in countNumPage.
        String scrollMode = ReaderManager.getInstance().isVerticalScrollMode() ? "vertical" : "horizontal";
        w.loadUrl(genJsStatement(
                String.format("transitNumPageSynchronizedly(%d, '%s')", chapterIndex, scrollMode)
        ));
        try {
            boolean ret = latchNumPage.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("transitNumPageSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            // After a timeout this is the count from the last answer, or 0 before any answer. An
            // interrupted wait gives -1.
            return numPage;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "can not complete transitNumPageSynchronizedly:", e);
            return -1;
        }
    }

    @JavascriptInterface
    public void receiveNumPageSynchronizedly(int numPage) {
        // Stored before countDown so the waiting transitNumPageSynchronizedly reads it.
        this.numPage = numPage;
        try {
            latchNumPage.countDown();
        } catch (Exception e) {
        }
    }


    // 讀取當前位置的anchor
    private PositionAnchorModel pageAnchor;
    private CountDownLatch latchPageAnchor = null;
    public PositionAnchorModel transitPageAnchorSynchronizedly(WebView w) {
        latchPageAnchor = new CountDownLatch(1);
        w.loadUrl(genJsStatement(
                String.format("transitPageAnchorSynchronizedly();")
        ));
        try {
            boolean ret = latchPageAnchor.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("transitPageAnchorSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            // After a timeout this is the anchor from the last answer, or null before any answer.
            return pageAnchor;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "can not complete transitPageAnchorSynchronizedly:", e);
            return null;
        }
    }

    @JavascriptInterface
    public void receivePageAnchorSynchronizedly(String domId, int startCharOffset, String snippet) {
        // A new model is built for each answer, so an anchor returned earlier is not changed by
        // later callbacks. Only the id, start offset and snippet are set.
        pageAnchor = new PositionAnchorModel();
        pageAnchor.setId(domId);
        pageAnchor.setStartCharOffset(startCharOffset);
        pageAnchor.setSnippet(snippet);
        try {
            latchPageAnchor.countDown();
        } catch (Exception e) {
        }
    }


    // 跳移到指定錨點
    private CountDownLatch latchAnchorPosition = null;
    public HashMap<String, Integer> transitAnchorPositionSynchronizedly(WebView w, AnchorModel anchor) {
        // Both coordinates are set to -100 before the request. If the page never answers, the map
        // comes back with x = -100 and y = -100.
        anchorPositionX = -100;
        anchorPositionY = -100;
        // A fresh map is made for each call and carries the converted coordinates under the keys x
        // and y.
        HashMap<String, Integer> xy = new HashMap<String, Integer>();
        latchAnchorPosition = new CountDownLatch(1);
        Log.d("UDN-ReaderActivity", String.format("transitAnchorPositionSynchronizedly('%s', %d, %d, %d);", anchor.getId(), anchor.getElementIndex(), anchor.getStartCharOffset(), anchor.getEndCharOffset()));
        w.loadUrl(genJsStatement(
                String.format("transitAnchorPositionSynchronizedly('%s', %d, %d, %d);", escapeJsString(anchor.getId()), anchor.getElementIndex(), anchor.getStartCharOffset(), anchor.getEndCharOffset())
        ));
        try {
            boolean ret = latchAnchorPosition.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!ret) {
                UdnSentry.captureMessage("transitAnchorPositionSynchronizedly time out.", UdnSentry.SentryEventBuilder.SentryEventLevel.WARNING);
            }
            Log.d(LOG_TAG, "__RESTORE_ANCHOR__ got x,y " + anchorPositionX + "," + anchorPositionY);
            xy.put("x", anchorPositionX);
            xy.put("y", anchorPositionY);
            return xy;

        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "can not complete transitAnchorPositionSynchronizedly:", e);
            // An interrupted wait returns null rather than the -100 map, so callers must handle
            // both outcomes.
            return null;
        }
    }

    @JavascriptInterface
    public void receiveAnchorPositionSynchronizedly(int x, int y) {
        Log.w(LOG_TAG, "__RESTORE_ANCHOR__ before x,y " + x + "," + y);

        // Converted before storing, so the returned map holds Android pixels; at density 2.5, x =
        // 120 becomes 300.
        x = this.convertPixelFromCssToAndroid(x);
        y = this.convertPixelFromCssToAndroid(y);

        Log.w(LOG_TAG, "__RESTORE_ANCHOR__ after x,y " + x + "," + y);
        anchorPositionX = x;
        anchorPositionY = y;
        try {
            latchAnchorPosition.countDown();
        } catch (Exception e) {
        }
    }

    public void logDocumentState(WebView w) {
        // A diagnostic script; nothing here waits for or receives a result.
        w.loadUrl(genJsStatement(
                String.format("logDocumentState()")
        ));
    }

    public void logDocumentWidth(WebView w) {
        w.loadUrl(genJsStatement(
                String.format("logDocumentWidth()")
        ));
    }

    public void setIndicator(WebView w, int x, int y) {
        this.convertPixelFromCssToAndroid(x);
        this.convertPixelFromCssToAndroid(y);
    }


}
