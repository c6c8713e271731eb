/*
 * Holds one item's reading progress and four kinds of position anchors (bookmarks, underlines,
 * highlights, notes), and reconciles them with another copy of the same item. Each category map is
 * keyed by an anchor's metaHash, and sidLookup indexes anchors by sid across all four maps.
 * Incoming anchors are matched by sid first, then by metaHash, and a strictly newer timestamp
 * wins. The test* methods only report whether a merge would change anything; merge and
 * mergeUnmatchedOnly write changes, and createNewOrFreshPartAmong builds a diff of what a base
 * copy lacks or holds older. receiveSidsFrom copies sids onto local anchors,
 * refreshMatchedPartAmong restamps anchors the base knows by sid, and push walks progress and then
 * each category.
 */
package com.galmebex.dp.books.android.reader.epub.model;

import android.util.Log;

import com.galmebex.dp.books.android.util.UtilDate;

import java.util.Date;
import java.util.HashMap;

/**
 * this model is to
 * (a). store the progress and annotations (bookmarks, underlines, highlights, notes) of an item.
 * (b). try to merge another copy of the annotations into this one.
 * (c). try to build the new or fresher part against a base copy.
 */
public class SyncableItemAnnotationModel {

    private String LOG_TAG = "UDN-SyncableItemAnnotationModel";

    /**
     * Set only by the constructor and copied into every diff built by createNewOrFreshPartAmong.
     */
    private String itemId = null;
    /**
     * No merge, diff or push method here reads it; only setStamp and getStamp use it.
     */
    private long stamp = 0;

    /**
     * Null means no progress is recorded; while null, any non-null incoming progress is adopted
     * regardless of its timestamp.
     */
    private PositionAnchorModel progress = null;
    /**
     * Each category map is keyed by metaHash, so one category holds at most one anchor per
     * location; setAnchor keeps the fresher one on a clash.
     */
    private HashMap<String, PositionAnchorModel> bookmarks = null;
    private HashMap<String, PositionAnchorModel> underlines = null;
    private HashMap<String, PositionAnchorModel> highlights = null;
    private HashMap<String, PositionAnchorModel> notes = null;
    /**
     * One sid index over all four categories, so a hit does not tell which category it came from.
     * setAnchor, removeAnchor and transitAnchorSid keep it in step, anchors without a sid are left
     * out, and progress is never entered.
     */
    private HashMap<String, PositionAnchorModel> sidLookup = null;

    /**
     * All maps start empty and progress starts null, so a new model is isEmpty() and no getter
     * returns a null map.
     */
    public SyncableItemAnnotationModel(String itemId) {
        this.itemId = itemId;

        // included into the keyVal
        bookmarks = new HashMap<String, PositionAnchorModel>();
        underlines = new HashMap<String, PositionAnchorModel>();
        highlights = new HashMap<String, PositionAnchorModel>();
        notes = new HashMap<String, PositionAnchorModel>();

        // included into the sidVal
        sidLookup = new HashMap<String, PositionAnchorModel>();
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    public long getStamp() {
        return this.stamp;
    }

    public String getItemId() {
        return this.itemId;
    }

    public PositionAnchorModel getProgress() {
        return this.progress;
    }


    /**
     * Returns the live map rather than a copy; putting or removing through it bypasses sidLookup,
     * so writes should go through setAnchor and removeAnchor.
     */
    public HashMap<String, PositionAnchorModel> getBookmarks() {
        return this.bookmarks;
    }

    public HashMap<String, PositionAnchorModel> getUnderlines() {
        return this.underlines;
    }

    public HashMap<String, PositionAnchorModel> getHighlights() {
        return this.highlights;
    }

    public HashMap<String, PositionAnchorModel> getNotes() {
        return this.notes;
    }

    /**
     * Looks across every category at once and returns null for an unknown sid.
     */
    public PositionAnchorModel getAnnotationBySid(String sid) {
        return this.sidLookup.get(sid);
    }

    /**
     * stamp and sidLookup are ignored, and disabled anchors still count, so a model holding only
     * disabled anchors is not empty.
     */
    public boolean isEmpty() {
        return (this.progress == null &&
                this.bookmarks.size() == 0 &&
                this.underlines.size() == 0 &&
                this.highlights.size() == 0 &&
                this.notes.size() == 0);
    }

    // --------------------------------- [sync merge]----------------------------------------- \\
    public boolean testMerge(SyncableItemAnnotationModel target) {
        // Annotations are checked only when progress would not change, so a true result does not
        // say which part would change.
        boolean isUpdate = this.testMergeProgress(target);

        if (!isUpdate) {
            isUpdate = this.testMergeAnnotations(target);
        }

        return isUpdate;
    }

    /**
     * A local model without progress reports an update when the target has progress, as merge
     * would adopt it.
     */
    public boolean testMergeProgress(SyncableItemAnnotationModel target) {
        boolean isUpdate = false;

        if (this.progress == null) {
            // 如果當前為 null 就不蓋 可承接
            isUpdate = this.testUpdateProgress(target.getProgress());
        }
        else {
            // With local progress set, a null target cannot change anything and is skipped;
            // otherwise the result is true only when the target is strictly newer.
            if (target.getProgress() != null) {
                isUpdate |= this.testUpdateProgress(target.getProgress());
            }
        }

        return isUpdate;
    }

    // --------------------------------- test update ----------------------------------------- \\

    public boolean testMergeAnnotations(SyncableItemAnnotationModel target) {
        // Categories are tried in the order bookmarks, underlines, highlights, notes, stopping at
        // the first that reports an update; no map is written.
        boolean isUpdate = false;
        isUpdate |= this.testUpdateAnchors(this.bookmarks, target.getBookmarks());
        if (!isUpdate) {
            isUpdate |= this.testUpdateAnchors(this.underlines, target.getUnderlines());
            if (!isUpdate) {
                isUpdate |= this.testUpdateAnchors(this.highlights, target.getHighlights());
                if (!isUpdate) {
                    isUpdate |= this.testUpdateAnchors(this.notes, target.getNotes());
                }
            }
        }
        return isUpdate;
    }

    public boolean merge(SyncableItemAnnotationModel target) {
        // Uses |= rather than || so annotations are still merged when progress already changed.
        boolean isUpdate = this.mergeProgress(target);
        isUpdate |= this.mergeAnnotations(target);
        return isUpdate;
    }

    public boolean mergeProgress(SyncableItemAnnotationModel target) {
        // Adopts the target progress when local has none or the target is strictly newer; a null
        // target never clears local progress.
        return this.updateProgress(target.getProgress());
    }

    // --------------------------------- [sync merge]----------------------------------------- \\
    public boolean mergeAnnotations(SyncableItemAnnotationModel target) {
        boolean isUpdate = false;

        // Each category merges into its own map, but the sid match inside updateAnchor consults
        // the shared index for all categories.
        isUpdate |= this.updateAnchors(this.bookmarks, target.getBookmarks());
        isUpdate |= this.updateAnchors(this.underlines, target.getUnderlines());
        isUpdate |= this.updateAnchors(this.highlights, target.getHighlights());
        isUpdate |= this.updateAnchors(this.notes, target.getNotes());

        return isUpdate;
    }

    /**
     * 二次參照 只試圖融合無對應sid的resource
     */
    public boolean mergeUnmatchedOnly(SyncableItemAnnotationModel target) {
        boolean isUpdate = false;

        // Anchors whose sid is already indexed here are not overwritten: the local copy is
        // restamped to now and counted as no update, while the rest merge by metaHash and
        // timestamp as in mergeAnnotations.
        isUpdate |= this.updateUnmatchedAnchors(this.bookmarks, target.getBookmarks());
        isUpdate |= this.updateUnmatchedAnchors(this.underlines, target.getUnderlines());
        isUpdate |= this.updateUnmatchedAnchors(this.highlights, target.getHighlights());
        isUpdate |= this.updateUnmatchedAnchors(this.notes, target.getNotes());

        return isUpdate;
    }

    // --------------------------------- 直接與base(遠端) 輾轉	----------------------------------------- \\
    public SyncableItemAnnotationModel createNewOrFreshPartAmong(SyncableItemAnnotationModel base) {
        // The diff receives the same anchor objects rather than copies, so changing an anchor
        // through the diff also changes it in this model.
        SyncableItemAnnotationModel diff = new SyncableItemAnnotationModel(this.itemId);

        // -- progress
        if (base.getProgress() == null) {
            // Base has no progress, so local progress is taken as it is, even when it is null.
            diff.setProgress(this.progress);
        }
        else if (this.progress != null) {
            // Both sides are set, so local progress is included only when strictly newer than
            // base; a null local progress against a set base adds nothing.
            if (this.isFreshAnchor(this.progress, base.getProgress())) {
                diff.setProgress(this.progress);
            }
        }

        // -- bookmark
        for (String metaHash : this.bookmarks.keySet()) {
            PositionAnchorModel anchor = this.bookmarks.get(metaHash);
            // Called on base so the sid lookup uses base's index. The anchor is included if base
            // knows it neither by sid nor by metaHash, or if the local copy is newer: local 200
            // against base 150 is included, 150 against 150 is not.
            if (base.isNewOrFreshAnchor(anchor, base.getBookmarks())) {
                diff.setBookmark(anchor);
            }
        }

        // -- underline
        for (String metaHash : this.underlines.keySet()) {
            PositionAnchorModel anchor = this.underlines.get(metaHash);
            if (base.isNewOrFreshAnchor(anchor, base.getUnderlines())) {
                diff.setUnderline(anchor);
            }
        }

        // -- highlights
        for (String metaHash : this.highlights.keySet()) {
            PositionAnchorModel anchor = this.highlights.get(metaHash);
            if (base.isNewOrFreshAnchor(anchor, base.getHighlights())) {
                diff.setHighlight(anchor);
            }
        }

        // -- notes
        for (String metaHash : this.notes.keySet()) {
            PositionAnchorModel anchor = this.notes.get(metaHash);
            if (base.isNewOrFreshAnchor(anchor, base.getNotes())) {
                diff.setNote(anchor);
            }
        }

        // When base already holds everything at equal or newer times, the diff is empty and
        // isEmpty() returns true.
        return diff;
    }

    /**
     * 更新match的resource戳記, 幫助local管理緩存更新時機
     */
    public void refreshMatchedPartAmong(SyncableItemAnnotationModel base) {
        // -- bookmark
        for (String metaHash : this.bookmarks.keySet()) {
            PositionAnchorModel anchor = this.bookmarks.get(metaHash);
            // Only the sid match matters; the base anchor's timestamp and content are not
            // compared, so a matched anchor is restamped to now whether base holds an older or a
            // newer version.
            if (base.getAnnotationBySid(anchor.sid) != null) {
                anchor.setTimestamp(new Date());
            }
        }

        // -- underline
        for (String metaHash : this.underlines.keySet()) {
            PositionAnchorModel anchor = this.underlines.get(metaHash);
            if (base.getAnnotationBySid(anchor.sid) != null) {
                anchor.setTimestamp(new Date());
            }
        }

        // -- highlights
        for (String metaHash : this.highlights.keySet()) {
            PositionAnchorModel anchor = this.highlights.get(metaHash);
            if (base.getAnnotationBySid(anchor.sid) != null) {
                anchor.setTimestamp(new Date());
            }
        }

        // -- notes
        for (String metaHash : this.notes.keySet()) {
            PositionAnchorModel anchor = this.notes.get(metaHash);
            if (base.getAnnotationBySid(anchor.sid) != null) {
                anchor.setTimestamp(new Date());
            }
        }
    }

    public void push() {
        Log.w(LOG_TAG, "[[sync]] [diff push] START");

        // Progress goes first, then bookmarks, underlines, highlights and notes; each step logs
        // per entry, and the category steps skip disabled anchors.
        this.syncProgressToRemote();

        this.syncBookmarksToRemote();
        this.syncUnderlinesToRemote();
        this.syncHighlightsToRemote();
        this.syncNotesToRemote();

        Log.w(LOG_TAG, "[[sync]] [diff push] END");
    }

    /**
     * Only anchors that already exist locally receive sids; nothing is added, except progress when
     * local has none.
     */
    public void receiveSidsFrom(SyncableItemAnnotationModel target) {

        // -- progress
        if (this.progress == null) {
            // With no local progress, the target's progress object itself is adopted, and it may
            // be null.
            this.progress = target.getProgress();
        } else if (target.getProgress() != null) {
            // Only the sid is copied; local position and timestamp stay, and the progress sid is
            // not added to sidLookup.
            this.progress.setSid(target.getProgress().getSid());
        }

        // -- bookmarks
        HashMap<String, PositionAnchorModel> targetBookmarks = target.getBookmarks();
        // Target anchors are matched to local ones by metaHash only; one with no local counterpart
        // is ignored, and the boolean from transitAnchorSid is dropped.
        for (String metaHash : targetBookmarks.keySet()) {
            PositionAnchorModel targetBookmark = targetBookmarks.get(metaHash);
            this.transitAnchorSid(bookmarks, targetBookmark);
        }

        // -- underlines
        HashMap<String, PositionAnchorModel> targetUnderlines = target.getUnderlines();
        for (String metaHash : targetUnderlines.keySet()) {
            PositionAnchorModel targetUnderline = targetUnderlines.get(metaHash);
            this.transitAnchorSid(underlines, targetUnderline);
        }

        // -- highlights
        HashMap<String, PositionAnchorModel> targetHighlights = target.getHighlights();
        for (String metaHash : targetHighlights.keySet()) {
            PositionAnchorModel targetHighlight = targetHighlights.get(metaHash);
            this.transitAnchorSid(highlights, targetHighlight);
        }

        // -- notes
        HashMap<String, PositionAnchorModel> targetNotes = target.getNotes();
        for (String metaHash : targetNotes.keySet()) {
            PositionAnchorModel targetNote = targetNotes.get(metaHash);
            this.transitAnchorSid(notes, targetNote);
        }

    }

    // --------------------------------- [sync update] progress ----------------------------------------- \\
    public void setProgress(PositionAnchorModel progressTar) {
        // Routed through updateProgress, so the call can be ignored: with progress already set, a
        // null, older or equally old value leaves it unchanged.
        this.updateProgress(progressTar);
    }

    public boolean testUpdateProgress(PositionAnchorModel progressTar) {
        // Dry run with doUpdate false, so progress is never replaced here.
        return this.updateProgress(progressTar, false);
    }

    public boolean updateProgress(PositionAnchorModel progressTar) {
        return this.updateProgress(progressTar, true);
    }

    // --------------------------------- [sync update] progress ----------------------------------------- \\
    public boolean updateProgress(PositionAnchorModel progressTar, boolean doUpdate) {
        // A null local progress reports true when progressTar is set, and is then replaced by it.
        boolean isUpdate = progressTar != null;

        // Example: local progress at time 100 and a target at 150 gives true, and the target
        // replaces local when doUpdate is set; a target at 100 gives false and local is kept,
        // because equal times never win.
        if (this.progress == null) {
            if (doUpdate) {
                this.progress = progressTar;
            }
        } else if (progressTar == null || !this.isFreshAnchor(progressTar, this.progress)) {
            isUpdate = false;
        } else {
            if (doUpdate) {
                this.progress = progressTar;
            }
        }
        return isUpdate;
    }

    public void syncProgressToRemote() {
        if (this.progress == null) {
            Log.i(LOG_TAG, "[[sync]] null progress to be synced");
            return;
        }

        // Switches on the progress id, with "PDF" and every other id taking separate branches that
        // each log.
        switch (this.progress.getId()) {
            case "PDF":
                Log.d("Reader_SyncPushResponseModel", "syncProgressToRemote: PDF");
                break;
            default:
                Log.d("Reader_SyncPushResponseModel", "syncProgressToRemote: EPUB");
                break;
        }

    }

    // --------------------------------- [sync update] bookmark ----------------------------------------- \\
    public void setBookmark(PositionAnchorModel bookmarkTar) {
        // setAnchor ignores the bookmark when its location already holds one that is as new or
        // newer.
        this.setAnchor(this.bookmarks, bookmarkTar);
    }

    public boolean updateBookmark(PositionAnchorModel bookmarkTar) {
        // Unlike setBookmark, this also finds the existing entry by sid, so a known bookmark whose
        // metaHash changed replaces its old entry instead of sitting beside it.
        return this.updateAnchor(this.bookmarks, bookmarkTar);
    }

    public void syncBookmarksToRemote() {
        this.syncAnchorsToRemote(this.bookmarks);
    }


    // --------------------------------- [sync underline] ----------------------------------------- \\
    public void setUnderline(PositionAnchorModel underlineTar) {
        // Same location rule as setBookmark, applied to the underline map.
        this.setAnchor(this.underlines, underlineTar);
    }

    public boolean updateUnderline(PositionAnchorModel underlineTar) {
        return this.updateAnchor(this.underlines, underlineTar);
    }

    public void syncUnderlinesToRemote() {
        this.syncAnchorsToRemote(this.underlines);
    }


    // --------------------------------- [sync highlight] ----------------------------------------- \\
    public void setHighlight(PositionAnchorModel highlightTar) {
        // Same location rule as setBookmark, applied to the highlight map.
        this.setAnchor(this.highlights, highlightTar);
    }

    public boolean updateHighlight(PositionAnchorModel highlightTar) {
        return this.updateAnchor(this.highlights, highlightTar);
    }

    public void syncHighlightsToRemote() {
        this.syncAnchorsToRemote(this.highlights);
    }

    // --------------------------------- [sync notes] ----------------------------------------- \\
    public void setNote(PositionAnchorModel noteTar) {
        // Same location rule as setBookmark, applied to the note map.
        this.setAnchor(this.notes, noteTar);
    }

    public boolean updateNote(PositionAnchorModel noteTar) {
        return this.updateAnchor(this.notes, noteTar);
    }

    public void syncNotesToRemote() {
        this.syncAnchorsToRemote(this.notes);
    }

    // ---------------------------- collection -- test update ----------------------------------------- \\
    public boolean testUpdateAnchors(HashMap<String, PositionAnchorModel> collectionRef, HashMap<String, PositionAnchorModel> collectionTar) {
        boolean isUpdate = false;

        // Stops at the first target anchor that would change this map; an empty target map gives
        // false.
        for (String metaHash : collectionTar.keySet()) {
            isUpdate |= this.testUpdateAnchor(collectionRef, collectionTar.get(metaHash));
            if (isUpdate) {
                break; // 只要有一個成立就結束
            }
        }

        return isUpdate;
    }

    public boolean testUpdateAnchor(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel anchorTar) {
        // With doUpdate and skipMatched both false, nothing is written and no timestamp is
        // touched.
        return this.updateAnchor(collection, anchorTar, false, false);
    }

    // ---------------------------- collection -- update ----------------------------------------- \\
    public boolean updateAnchors(HashMap<String, PositionAnchorModel> collectionRef, HashMap<String, PositionAnchorModel> collectionTar) {
        boolean isUpdate = false;

        for (String metaHash : collectionTar.keySet()) {
            // |= lets every target anchor be processed, rather than stopping at the first update.
            isUpdate |= this.updateAnchor(collectionRef, collectionTar.get(metaHash));
        }

        return isUpdate;
    }

    // ---------------------------- collection -- update 若未找到對應位置記錄 追加新紀錄 ----------------------------------------- \\
    public boolean updateAnchor(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel anchorTar) {
        // Adds the anchor when neither sid nor metaHash finds it, and replaces the match when the
        // target is strictly newer.
        return this.updateAnchor(collection, anchorTar, true, false);
    }

    // ---------------------------- collection -- 只更新未定位的紀錄 ----------------------------------------- \\
    public boolean updateUnmatchedAnchors(HashMap<String, PositionAnchorModel> collectionRef, HashMap<String, PositionAnchorModel> collectionTar) {
        boolean isUpdate = false;

        for (String metaHash : collectionTar.keySet()) {
            // Each target anchor goes through updateAnchor with skipMatched set, so anchors
            // already known by sid only get restamped.
            isUpdate |= this.updateUnmatchedAnchor(collectionRef, collectionTar.get(metaHash));
        }

        return isUpdate;
    }

    // ---------------------------- collection -- 只更新未定位的紀錄 ----------------------------------------- \\
    public boolean updateUnmatchedAnchor(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel anchorTar) {
        return this.updateAnchor(collection, anchorTar, true, true);
    }

    // collection -- update anchor ----------------------------------------- \\
    public boolean updateAnchor(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel anchorTar, boolean doUpdate, boolean skipMatched) {

        // Example: a local bookmark at m1 with time 100 and no sid, and a target at m1 whose sid
        // is not indexed, with time 200. The sid lookup misses, metaHash finds the local one, and
        // 200 > 100, so the local one is removed, the target is set and the result is true. With
        // target time 100 the result is false and nothing changes.
        boolean isUpdate = false;
        // -- 1. 依sid截定
        // -- 2. 依位置截定
        // 二種方式都找無 就是不存在 通知須更新
        // 若找到已存在的 則看時間要不要蓋

        PositionAnchorModel anchorRef = this.getAnchorBySid(anchorTar);
        // The sid match searches every category through sidLookup, while the metaHash match
        // searches only the given collection.
        if (anchorRef == null) {
            anchorRef = this.getAnchorByMatchedMeta(collection, anchorTar);
        } else if (skipMatched) {
            // 有對應sid的就不用等
            // -- 控制戳記供local端更新
            anchorRef.setTimestamp(new Date());
            // Returns false even though the timestamp changed, so mergeUnmatchedOnly reports no
            // update for sid-matched anchors.
            return isUpdate;
        }

        // A null anchorRef means the target is new here and is always taken.
        if (anchorRef == null || this.isFreshAnchor(anchorTar, anchorRef)) {

            // 1. 看要不要寫進去
            if (doUpdate) {
                // The matched anchor goes first, so one matched by sid under another metaHash is
                // replaced rather than kept beside the new one.
                if (anchorRef != null) removeAnchor(collection, anchorRef);
                // After the removal, setAnchor's own freshness check matters only when a different
                // anchor already sits at the target's metaHash.
                setAnchor(collection, anchorTar);
            }

            // 2. 表示有更新
            isUpdate = true;
        }

        return isUpdate;
    }

    // ---------------------------fix setter , several gets , remover , syncToRemote , utility ----------------------------------------- \\
    public void setAnchor(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel anchor) {
        // The slot is chosen by metaHash; if it is taken, the new anchor must be strictly newer,
        // otherwise the call returns with nothing changed, sidLookup included.
        String metaHash = anchor.getMetaHash();
        if (collection.containsKey(metaHash)) {
            Log.w(LOG_TAG, "[[sync]] unexpected existing anchor (same location) found while add new anchor: \n" + anchor.toString());

            // 同位置已有記錄時, 只有較新的才覆蓋
            if (this.isFreshAnchor(anchor, collection.get(metaHash))) {
                Log.w(LOG_TAG, "[[sync]] new anchor is fresher. override the one we have: \n" + collection.get(metaHash));
            }
            else {
                Log.w(LOG_TAG, "[[sync]] new anchor is not a fresher one than the one we have: \n" + collection.get(metaHash));
                return;
            }
        }
        // Reached only for a free slot or a fresher anchor.
        collection.put(anchor.getMetaHash(), anchor);

        // An anchor without a sid can only be reached by metaHash.
        if (anchor.getSid() != null) {
            this.sidLookup.put(anchor.getSid(), anchor);
        }
    }

    /**
     * Clears the sid entry first, then the category slot under the anchor's own metaHash; a
     * missing entry changes nothing in either map.
     */
    public void removeAnchor(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel anchor) {
        if (anchor.getSid() != null) {
            this.sidLookup.remove(anchor.getSid());
        }
        collection.remove(anchor.getMetaHash());
    }

    public void syncAnchorsToRemote(HashMap<String, PositionAnchorModel> collection) {
        for (String metaHash : collection.keySet()) {
            PositionAnchorModel anchor = collection.get(metaHash);

            // Disabled anchors stay in the map and count toward size(), but they are skipped here.
            if (anchor.isDisabled()) {
                Log.d("Reader_SyncPushResponseModel", "syncAnchorsToRemote: anchor.isDisabled");
                continue;
            }

            switch (anchor.getId()) {
                case "PDF":
                    Log.d("Reader_SyncPushResponseModel", "syncAnchorsToRemote: PDF");
                    break;
                default:
                    Log.d("Reader_SyncPushResponseModel", "syncAnchorsToRemote: EPUB");
                    break;
            }
        }
    }

    /**
     * Compares maps by identity, so only this model's own four maps get a code; any other map,
     * even one with equal contents, gets none.
     */
    public String getApiTypeByCollection(HashMap<String, PositionAnchorModel> collection) {
        String apiType = "";

        if (collection == this.bookmarks) {
            apiType = "b";
        }
        else if (collection == this.underlines) {
            apiType = "l";
        }
        else if (collection == this.highlights) {
            apiType = "p";
        }
        else if (collection == this.notes) {
            apiType = "n";
        }

        return apiType;
    }

    /**
     * Returns true only when a local anchor sits at the same metaHash; that local object then
     * takes the incoming sid and is indexed under it.
     */
    public boolean transitAnchorSid(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel anchor) {
        boolean isUpdate = false;

        String metaHash = anchor.getMetaHash();
        PositionAnchorModel actualAnchor = collection.get(metaHash);
        if (actualAnchor == null) {
            isUpdate = false;
        }
        else {
            actualAnchor.setSid(anchor.getSid());
            // Indexes the local object, not the incoming one, so later sid lookups reach the
            // anchor this model holds.
            this.sidLookup.put(anchor.getSid(), actualAnchor);
            isUpdate = true;
        }

        return isUpdate;
    }

    public PositionAnchorModel getAnchorBySid(PositionAnchorModel dataTar) {
        // A sid not in the index returns null, which sends callers on to the metaHash match.
        return this.sidLookup.get(dataTar.getSid());
    }

    public PositionAnchorModel getAnchorByMatchedMeta(HashMap<String, PositionAnchorModel> collection, PositionAnchorModel anchorTar) {
        // Finds only an anchor at the same location within the given category.
        return collection.get(anchorTar.getMetaHash());
    }

    public boolean isFreshAnchor(PositionAnchorModel anchorTar, PositionAnchorModel anchorRef) {
        // Strictly greater, so ties keep the copy already held: 200 against 150 is fresh, 150
        // against 150 is not.
        return (UtilDate.getUnixTime(anchorTar.getTimestamp()) > UtilDate.getUnixTime(anchorRef.getTimestamp()));
    }

    /**
     * anchorTar為源本資料一部分
     * anchorRef則是遠端資料一部分or正要比較的上一前資料
     * -- 用來確認由源本資料追溯構建差異化資料
     */
    public boolean isNewOrFreshAnchor(PositionAnchorModel anchorTar, HashMap<String, PositionAnchorModel> collectionRef) {
        // Uses the index of the model it is called on, which is why callers invoke it on base to
        // look up base's anchors.
        PositionAnchorModel anchorRef = getAnchorBySid(anchorTar);
        if (anchorRef == null) {
            anchorRef = getAnchorByMatchedMeta(collectionRef, anchorTar);
        }

        // Example: an anchor unknown to base by both sid and metaHash gives true; one known there
        // at time 300 while the local copy is at 250 gives false.
        return (anchorRef == null || this.isFreshAnchor(anchorTar, anchorRef));
    }

    /**
     * Counts anchors not marked disabled, which the toString methods print as enabled/total for
     * each category.
     */
    private int countEnabled(HashMap<String, PositionAnchorModel> annotations) {
        int count = 0;
        for (PositionAnchorModel annotation : annotations.values()) {
            if (!annotation.isDisabled()) {
                count += 1;
            }
        }
        return count;
    }

    @Override
    public String toString() {
        // Sections print in the order bookmarks, highlights, underlines, notes, which differs from
        // the merge order, and the sid section lists only the keys.
        return String.format("\n" +
                "  <<itemId %s>>\n\n" +
                "  ----------progress---------- \n %s\n" +
                "  ----------bookmark---------- (%d/%d) \n %s\n" +
                "  ----------highlights---------- (%d/%d) \n %s\n" +
                "  ----------underlines---------- (%d/%d) \n %s\n" +
                "  ----------notes---------- (%d/%d) \n %s\n" +
                "  ----------sidLookup page---------- \n %s\n",

                this.itemId,
                this.progress,
                countEnabled(this.bookmarks), this.bookmarks.size(), this.bookmarks,
                countEnabled(this.highlights), this.highlights.size(), this.highlights,
                countEnabled(this.underlines), this.underlines.size(), this.underlines,
                countEnabled(this.notes), this.notes.size(), this.notes,
                this.sidLookup.keySet().toString());
    }

    public String toShortString() {
        // Shows only whether progress is set, not its content, along with the enabled/total count
        // for each category.
        return String.format("\n" +
                        "  <<itemId %s>>\n\n" +
                        "  progress %s\n" +
                        "  bookmark (%d/%d) \n" +
                        "  highlights (%d/%d) \n" +
                        "  underlines (%d/%d) \n" +
                        "  notes (%d/%d) \n",

                this.itemId,
                this.progress == null ? "null" : "not null",
                countEnabled(this.bookmarks), this.bookmarks.size(),
                countEnabled(this.highlights), this.highlights.size(),
                countEnabled(this.underlines), this.underlines.size(),
                countEnabled(this.notes), this.notes.size());
    }

}
