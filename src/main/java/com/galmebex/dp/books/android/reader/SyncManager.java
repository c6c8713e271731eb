/*
 * Keeps one book's reading state under a single key: a bookmark list, the last page read, and four
 * EPUB sync slots stored as Gson JSON. All of it is read from and written back to the
 * GlobalVariable store under that same key. The constructor loads the bookmark list once, and
 * every bookmark change writes the whole list back. postToServer passes sync data to ApiConnect
 * along with the user and book captured when the object was built.
 */
package com.galmebex.dp.books.android.reader;

import com.google.gson.Gson;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.android.variable.SyncData;
import com.galmebex.dp.books.android.variable.SyncMarkData;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SyncManager {
    private GlobalVariable global;
    private FridayUser fridayUser;
    private BookData bookData;
    private String readType;

    private String key = ""; // 和global.bookAnchor設定同一個key 註記書籤、頁路徑

    private Gson gson = new Gson();

    private ArrayList<SyncMarkData> syncBookMarks = new ArrayList<SyncMarkData>(); // 書籤列表

    public SyncManager(GlobalVariable g, BookData bookData, String type, String key) {
        this.global = g;
        this.fridayUser = global.getUserData();
        this.bookData = bookData;
        this.readType = type;
        this.key = key;

        // This instance reads the stored list only here, and indexMark and putBookMark work on
        // this copy.
        syncBookMarks = global.getBookMark(key);
    }

    public int indexMark(String nowPage) { // 從列表內找是否「已存在該頁之書籤」
        for (int i = 0; i < syncBookMarks.size(); i++) {
            // Pages are matched by exact string equality and the first match wins; -1 means the
            // page has no bookmark.
            if (syncBookMarks.get(i).getPage().equals(nowPage))
                return i;
        }
        return -1;
    }

    public void putBookMark(String nowPage, String percent) { // 存取書籤
        int position = indexMark(nowPage);

        // This works as a toggle: an existing bookmark for the page is removed, otherwise a new
        // one stamped with user ID, item ID and current date is appended. Calling it twice with
        // the same page therefore leaves no bookmark.
        if (position > -1) {
            syncBookMarks.remove(position);
        } else {
            SyncMarkData syncMarkData = new SyncMarkData(fridayUser.getUID(),bookData.getItemId(), PublicFunc.getNowDate(), nowPage, percent);
            syncBookMarks.add(syncMarkData);
        }
        // The list is persisted after either branch, so the store always matches the in-memory
        // list.
        global.setBookMark(key, syncBookMarks);
    }

    public void setLastPage(int nowPage) { // 記錄最後的頁
        global.setBookAnchor(key, nowPage);
    }

    public int getLastPage() { // 讀取最後的頁
        return global.getBookAnchor(key);
    }

    /* 上傳同步資料 (雲端)*/
    public void postToServer(SyncData syncData, String type) {
        ApiConnect.postSyncData(fridayUser, bookData, syncData, type);
    }

    /* 雲端同步呼叫 */
    public void saveEpubSyncData(String sync, Object object) {
        // Serialization happens before the code is checked, so a code outside p, l, n and b is
        // serialized but stored nowhere.
        String json = gson.toJson(object);
        switch (sync) {
            case "p":
                global.setEpubSyncLight(key, json);
                break;
            case "l":
                global.setEpubSyncLine(key, json);
                break;

            case "n":
                global.setEpubSyncNote(key, json);
                break;

            case "b":
                global.setEpubSyncMark(key, json);
                break;
        }
    }

    public Object getEpubSyncData(String sync, Type typeOfT) {
        String json = null;
        switch (sync) {
            case "p":
                json = global.getEpubSyncLight(key);
                break;
            case "l":
                json = global.getEpubSyncLine(key);
                break;

            case "n":
                json = global.getEpubSyncNote(key);
                break;

            case "b":
                json = global.getEpubSyncMark(key);
                break;
        }
        // The result is null when the slot is empty or the code matches none of the four cases.
        // Callers must pass the same code and a Type that matches what was saved, for example a
        // Gson TypeToken type for a list.
        if (json == null) {
            return null;
        } else {
            return gson.fromJson(json, typeOfT); // Gson to Object
        }
    }
}
