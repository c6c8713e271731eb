/*
 * Holds app-wide state for the reader app as an Application subclass, with most values kept in one
 * SharedPreferences file named by TAG and a few cached in memory. setActivity must run first,
 * since it is the only place that sets mActivity, spref and parser; nearly every other method
 * reads spref or mActivity. Package lists are parsed from stored API text into in-memory lists,
 * and lookups search those lists. Images go through the shared ImageLoader with one set of display
 * options. Book downloads are queued on a ThreadPoolManager and removed from it through
 * downloadBookSuccess.
 */
package com.galmebex.dp.books.android.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galmebex.dp.books.android.global.download.ThreadPoolManager;
import com.galmebex.dp.books.android.global.download.ThreadPoolTaskBook;
import com.galmebex.dp.books.android.manager.CookiesManager;
import com.galmebex.dp.books.android.manager.FileManager;
import com.galmebex.dp.books.android.net.ApiResponseParser;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.android.variable.ProjectData;
import com.galmebex.dp.books.android.variable.SyncMarkData;
import com.galmebex.dp.books.android.variable.SyncNoteData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class GlobalVariable extends Application {

    /**
     * The activity passed in the latest setActivity call; it supplies system services, the UI
     * thread, window metrics and orientation.
     */
    private Activity mActivity;

    /**
     * Set once on the first setActivity call and kept for the life of the process.
     */
    private String BASE_FOLDER;
    private View view = null;

    private SharedPreferences spref;
    /**
     * Name of the preferences file that holds every stored value in this class.
     */
    private String TAG = "RSS_USER_PREFERENCE";

    private FridayUser fridayUser;
    private ApiResponseParser parser;

    /**
     * Logged-in package list; refilled from the stored "PackageList" text only while it is empty.
     */
    private ArrayList<PackageData> PACKAGE_LIST = new ArrayList<PackageData>();
    /**
     * Package list stored under "PackageListNoLogin", parsed with the no-login parser.
     */
    private ArrayList<PackageData> ALL_PACKAGE_LIST = new ArrayList<PackageData>();

    private DisplayImageOptions options;
    /**
     * Passed to every displayImage call made by setBitmap.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Created on the first setActivity call; downloadBook and isDownloading need it to exist.
     */
    private ThreadPoolManager poolManager;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called by each activity; every step is guarded by a null or empty check, so later calls only
     * replace mActivity and fill whatever is still missing. The order matters: spref must exist
     * before getUserData and the list reads, and parser before the lists are parsed.
     */
    public void setActivity(Activity act) {
        mActivity = act;

        if (BASE_FOLDER == null) {
            BASE_FOLDER = FileManager.createBaseFolder(act);
        }

        if (spref == null) {
            spref = getSharedPreferences(TAG, 0);
        }

        if (fridayUser == null) {
            fridayUser = getUserData();
        }

        if (parser == null) {
            parser = ApiResponseParser.getApiParser();
        }

        // An empty stored string means nothing was saved, so the parser is not called and the list
        // stays empty.
        if (PACKAGE_LIST.size() == 0) {
            String packageListData = getPackageListData();
            if (packageListData.length() > 0) {
                PACKAGE_LIST = parser.parsePackageFromAPI(this, packageListData);
            }
        }

        if (ALL_PACKAGE_LIST.size() == 0) {
            String noLoginPackageData = getNoLoginPackageListData();
            if (noLoginPackageData.length() > 0) {
                ALL_PACKAGE_LIST = parser.parseNoLoginPackageFromAPI(this, noLoginPackageData);
            }
        }

        // A height of 0 means no size was ever stored; since the sizes persist in preferences, the
        // window is measured once and not on every launch.
        if (getDeviceHeight() == 0) {
            Rect rect = new Rect();
            Window win = mActivity.getWindow();
            win.getDecorView().getWindowVisibleDisplayFrame(rect);
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The top of the visible frame is where content starts, so it is taken as the status
            // bar height.
            int statusBarHeight = rect.top;
            setDeviceWindow(dm, statusBarHeight);
        }

        // Sets up the image loader only once per process; setBitmap repeats this block for calls
        // that come before setActivity.
        if (options == null) {
            options = new DisplayImageOptions.Builder().showStubImage(R.color.bg_gray4) // resource or drawable
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageForEmptyUri(0) // resource or drawable
                    .showImageOnFail(0) // resource or drawable
                    .cacheInMemory()
                    .bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc().build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity)
                    .memoryCache(new WeakMemoryCache()).denyCacheImageMultipleSizesInMemory().threadPoolSize(5).enableLogging().build();

            imageLoader.init(config);
        }

        if (poolManager == null)
            poolManager = new ThreadPoolManager(1, 1);

    }

    public Activity getActivity() {
        return mActivity;
    }

    // Builds a stable device id once from telephony and Android ids, then caches it
    public String getDeviceID() {
        // The id is computed once and then read back from preferences, so later calls give the
        // same value without asking telephony again.
        String deviceID = spref.getString("DEVICE_ID", "");
        if (deviceID.length() == 0) {
            final TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);

            // Concatenating with "" turns a null result into the text "null", so hashCode below
            // never runs on null.
            final String tmDevice = "" + tm.getDeviceId();
            final String tmSerial = "" + tm.getSimSerialNumber();
            final String androidId = "" + Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            // The most significant half comes from the Android id hash; the least significant half
            // combines the device and SIM serial hashes.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            deviceID = deviceUuid.toString();

            spref.edit().putString("DEVICE_ID", deviceID).commit();
        }
        return deviceID;
    }

    public void setPackageListData(String data) {
        spref.edit().putString("PackageList", data).commit();
    }

    private String getPackageListData() {
        return spref.getString("PackageList", "");
    }

    /**
     * Linear search by ID over the logged-in list; returns null when no entry matches.
     */
    public PackageData getPackageListData(String pid) {
        for (int i = 0; i < PACKAGE_LIST.size(); i++) {
            if (PACKAGE_LIST.get(i).getID().equals(pid)) {
                return PACKAGE_LIST.get(i);
            }
        }
        return null;
    }

    public ArrayList<PackageData> getPackageList() {
        return PACKAGE_LIST;
    }

    public void setPackageList(ArrayList<PackageData> data) {
        PACKAGE_LIST = data;
    }

    public void setNoLoginPackageListData(String data) {
        spref.edit().putString("PackageListNoLogin", data).commit();
    }

    private String getNoLoginPackageListData() {
        return spref.getString("PackageListNoLogin", "");
    }

    /**
     * Same search over the no-login list; getLastPackage falls back to it.
     */
    public PackageData getNoLoginPackageListData(String pid) {
        for (int i = 0; i < ALL_PACKAGE_LIST.size(); i++) {
            if (ALL_PACKAGE_LIST.get(i).getID().equals(pid)) {
                return ALL_PACKAGE_LIST.get(i);
            }
        }
        return null;
    }

    public ArrayList<PackageData> getNoLoginPackageList() {
        return ALL_PACKAGE_LIST;
    }

    public void setNoLoginPackageList(ArrayList<PackageData> data) {
        ALL_PACKAGE_LIST = data;
    }

    /**
     * LastPlace moves only when the place changes, so repeated calls with the same place keep the
     * earlier LastPlace. Example: NowPlace "Shelf", call with "MainPage" stores LastPlace "Shelf"
     * and NowPlace "MainPage", and returns "Shelf".
     */
    public String saveNowPlace(final String thisPlace) {
        String oldNowPlace = getNowPlace();
        if (!oldNowPlace.equals(thisPlace)) {
            spref.edit().putString("LastPlace", oldNowPlace).commit();
            spref.edit().putString("NowPlace", thisPlace).commit();
        }
        return oldNowPlace;
    }

    public String getLastPlace() {
        return spref.getString("LastPlace", "");
    }

    public String getNowPlace() {
        return spref.getString("NowPlace", "");
    }

    /**
     * Posts the toast to the UI thread of mActivity, so it can be called from any thread.
     */
    public void showToast(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true for the first call with a given key and stores false, so every later call with
     * that key returns false.
     */
    public boolean isFirstTime(String key) {
        boolean isFirst = spref.getBoolean(key, true);
        if (isFirst) {
            spref.edit().putBoolean(key, false).commit();
        }
        return isFirst;
    }

    public void setBitmap(String img_url, ImageView iv) {
        // Urls of five characters or fewer are ignored and the view is left unchanged.
        if (img_url != null && img_url.length() > 5) {

            if (options == null) {
                options = new DisplayImageOptions.Builder().showStubImage(R.color.bg_gray4) // resource or drawable
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageForEmptyUri(0) // resource or drawable
                        .showImageOnFail(0) // resource or drawable
                        .cacheInMemory()
                        .bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc().build();

                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity)
                        .memoryCache(new WeakMemoryCache()).denyCacheImageMultipleSizesInMemory().threadPoolSize(5).enableLogging().build();

                imageLoader.init(config);
            }

            try {
                imageLoader.displayImage(img_url, iv, options, animateFirstListener);
            } catch (Exception e) {
                // On a failure both caches are cleared and nothing is shown for this call.
                imageLoader.clearDiscCache();
                imageLoader.clearMemoryCache();
            }
        }

    }

    /**
     * Example in landscape with metrics 1920x1080 and a 48 px status bar: WIDTH 1080 and HEIGHT
     * 1872 are stored, and in landscape getDeviceWidth returns 1872 and getDeviceHeight 1080.
     */
    public void setDeviceWindow(DisplayMetrics dm, int statusBarHeight) {
        // Kept as portrait sizes, which the getters turn round in landscape.
        boolean land = PublicFunc.isOrientationLand(mActivity);
        int width = land ? dm.heightPixels : dm.widthPixels;
        int height = (land ? dm.widthPixels : dm.heightPixels) - statusBarHeight;
        float density = dm.density;

        SharedPreferences.Editor editor = spref.edit();
        editor.putInt("WIDTH", width);
        editor.putInt("HEIGHT", height);
        // Stores the density scale factor from DisplayMetrics under this key.
        editor.putFloat("DENSITY_DPI", density);
        editor.commit();
    }

    public int getDeviceWidth() {
        // Swaps the stored portrait sizes when the current orientation is landscape; returns 0
        // until setDeviceWindow has run.
        return (PublicFunc.isOrientationLand(mActivity)) ? spref.getInt("HEIGHT", 0) : spref.getInt("WIDTH", 0);
    }

    public int getDeviceHeight() {
        return (PublicFunc.isOrientationLand(mActivity)) ? spref.getInt("WIDTH", 0) : spref.getInt("HEIGHT", 0);
    }

    public float getDeviceDensity() {
        return spref.getFloat("DENSITY_DPI", 0);
    }

    public boolean isDownloading(BookData bookData) {
        return poolManager.hasTask(bookData);
    }

    /**
     * A book that is already queued or already on disk only gets its cover view shown; otherwise
     * the pool is started before the new task is added.
     */
    public void downloadBook(BookData bookData, View coverView, Handler mHandler, String readerType) {
        if (isDownloading(bookData) || bookData.isDownloaded(this, readerType)) {
            coverView.setVisibility(View.VISIBLE);
            return;
        }
        poolManager.start();
        poolManager.addAsyncTask(new ThreadPoolTaskBook(mHandler, bookData, this, coverView, readerType));
    }

    /**
     * Removing the task makes isDownloading false again, so the same book can be queued later.
     */
    public void downloadBookSuccess(BookData bookData) {
        if (poolManager != null) poolManager.removeTask(bookData);
    }

    /**
     * Snapshots the current system brightness; if the setting is missing, 0 is stored.
     */
    public void setSystemLight() {
        int systemLight = 0;
        try {
            systemLight = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = spref.edit();
        editor.putInt("SystemLight", systemLight);
        editor.commit();
    }

    /**
     * The live brightness is only the default for the stored snapshot; if the setting is missing
     * the stored value is never read and 0 is returned.
     */
    public int getSystemLight() {
        int systemLight = 0;
        try {
            systemLight = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            systemLight = spref.getInt("SystemLight", systemLight);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemLight;
    }

    public void setSettingLight(int newLight) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putInt("SettingLight", newLight);
        editor.commit();

    }

    /**
     * Fallback chain: stored SettingLight, then the SystemLight snapshot, then the live system
     * brightness, then 0.
     */
    public int getSettingLight() {
        return spref.getInt("SettingLight", getSystemLight());
    }

    public void setPDFsettingRememberPos(boolean isChecked) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putBoolean("PDFsettingRememberPos", isChecked);
        editor.commit();
    }

    public boolean getPDFsettingRememberPos() {
        // Defaults: remember position and page zoom are on, read mode is off.
        return spref.getBoolean("PDFsettingRememberPos", true);
    }

    public void setPDFsettingPageZoom(boolean isChecked) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putBoolean("PDFsettingPageZoom", isChecked);
        editor.commit();
    }

    public boolean getPDFsettingPageZoom() {
        return spref.getBoolean("PDFsettingPageZoom", true);
    }

    public void setPDFsettingReadMode(boolean isChecked) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putBoolean("PDFsettingReadMode", isChecked);
        editor.commit();
    }

    public boolean getPDFsettingReadMode() {
        return spref.getBoolean("PDFsettingReadMode", false);
    }

    /**
     * Replaces the whole mark list for the book; a mark whose conversion throws is left out and
     * the rest are still saved, and an empty list is stored as an empty JSON array.
     */
    public void setBookMark(String bookID, ArrayList<SyncMarkData> syncBookMarks) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < syncBookMarks.size(); i++) {
            try {
                array.put(syncBookMarks.get(i).toJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("BookMark" + bookID, array.toString());
        editor.commit();
    }

    /**
     * Returns an empty list when nothing is stored; on a parse error it returns the marks read
     * before the error.
     */
    public ArrayList<SyncMarkData> getBookMark(String bookID) {
        ArrayList<SyncMarkData> syncBookMarks = new ArrayList<SyncMarkData>();
        String marksData = spref.getString("BookMark" + bookID, "");
        int length = marksData.length();
        try {
            if (length > 0) {
                JSONArray array = new JSONArray(marksData);
                for (int i = 0; i < array.length(); i++) {
                    SyncMarkData syncMarkData = new SyncMarkData(array.getJSONObject(i));
                    syncBookMarks.add(syncMarkData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return syncBookMarks;

    }

    public void setBookAnchor(String bookID, int lastPage) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putInt("BookAnchor" + bookID, lastPage);
        editor.commit();
    }

    public int getBookAnchor(String bookID) {
        // A book with no stored anchor gives 0.
        return spref.getInt("BookAnchor" + bookID, 0);
    }

    /**
     * Replaces any stored note with the same sid in its original position, or appends the new note
     * at the end. Example: stored sids A, B, C and a new B yields A, new B, C; a new D yields A,
     * B, C, D. A JSONException leaves the stored notes unchanged.
     */
    public void setBookNote(String bookID, SyncNoteData newNoteData) throws JSONException {
        boolean nonAdd = true;
        ArrayList<SyncNoteData> syncBookNotes = getBookNote(bookID);
        JSONArray array = new JSONArray();
        for (int i = 0; i < syncBookNotes.size(); i++) {
            if (syncBookNotes.get(i).getSid().equals(newNoteData.getSid())) {
                array.put(newNoteData.toJSONObject());
                nonAdd = false;
            }
            else {
                array.put(syncBookNotes.get(i).toJSONObject());
            }
        }
        if (nonAdd) array.put(newNoteData.toJSONObject());

        SharedPreferences.Editor editor = spref.edit();
        editor.putString("BookNote" + bookID, array.toString());
        editor.commit();
    }

    /**
     * Rewrites the list without every note whose sid matches; a null note leaves storage as is.
     */
    public void removeBookNote(String bookID, SyncNoteData deleteNoteData) throws JSONException {
        if (deleteNoteData != null) {
            ArrayList<SyncNoteData> syncBookNotes = getBookNote(bookID);
            JSONArray array = new JSONArray();
            for (int i = 0; i < syncBookNotes.size(); i++) {
                if (!syncBookNotes.get(i).getSid().equals(deleteNoteData.getSid())) array.put(syncBookNotes.get(i).toJSONObject());
            }

            SharedPreferences.Editor editor = spref.edit();
            editor.putString("BookNote" + bookID, array.toString());
            editor.commit();
        }
    }

    public ArrayList<SyncNoteData> getBookNote(String bookID) {
        ArrayList<SyncNoteData> syncBookNotes = new ArrayList<SyncNoteData>();
        String notesData = spref.getString("BookNote" + bookID, "");
        int length = notesData.length();
        try {
            if (length > 0) {
                JSONArray array = new JSONArray(notesData);
                for (int i = 0; i < array.length(); i++) {
                    SyncNoteData syncNoteData = new SyncNoteData(array.getJSONObject(i));
                    syncBookNotes.add(syncNoteData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return syncBookNotes;
    }

    public void setEpubSettingTextSize(int textSize) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putInt("EpubSettingTextSize", textSize);
        editor.commit();
    }

    public int getEpubSettingTextSize() {
        // Default text size is 2 and default padding is 1 when nothing is stored.
        return spref.getInt("EpubSettingTextSize", 2);
    }

    public void setEpubPadding(int epubPadding) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putInt("EpubPadding", epubPadding);
        editor.commit();
    }

    public int getEpubPadding() {
        return spref.getInt("EpubPadding", 1);
    }

    public void setEpubModeIsDay(Boolean isDay) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putBoolean("EpubModeIsDay", isDay);
        editor.commit();
    }

    public boolean getEpubModeIsDay() {
        return spref.getBoolean("EpubModeIsDay", true);
    }

    public void setEpubPageIsHorizon(Boolean isH) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putBoolean("EpubPageIsHorizon", isH);
        editor.commit();
    }

    public boolean getEpubPageIsHorizon() {
        return spref.getBoolean("EpubPageIsHorizon", false);
    }

    /**
     * Per-book sync times for each kind of data; the getters return null, not "", when nothing is
     * stored.
     */
    public void setEpubSyncLight(String bookID, String time) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("EpubSyncLight_" + bookID, time);
        editor.commit();
    }

    public String getEpubSyncLight(String bookID) {
        return spref.getString("EpubSyncLight_" + bookID, null);
    }

    public void setEpubSyncLine(String bookID, String time) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("EpubSyncLine_" + bookID, time);
        editor.commit();
    }

    public String getEpubSyncLine(String bookID) {
        return spref.getString("EpubSyncLine_" + bookID, null);
    }

    public void setEpubSyncMark(String bookID, String time) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("EpubSyncMark_" + bookID, time);
        editor.commit();
    }

    public String getEpubSyncMark(String bookID) {
        return spref.getString("EpubSyncMark_" + bookID, null);
    }

    public void setEpubSyncNote(String bookID, String time) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("EpubSyncNote_" + bookID, time);
        editor.commit();
    }

    public String getEpubSyncNote(String bookID) {
        return spref.getString("EpubSyncNote_" + bookID, null);
    }

    /**
     * Kept as one string whose format is set by the callers.
     */
    public String getDeleteBookIDs() {
        return spref.getString("DeleteBooks", "");
    }

    public void setDeleteBookIDs(String ids) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("DeleteBooks", ids);
        editor.commit();

    }

    /**
     * Reads the stored user on every call instead of the fridayUser field.
     */
    public boolean isLogin() {
        return getUserData().isSuccess();
    }

    /**
     * Only a successful user is stored, so a failed login leaves the earlier stored user in place;
     * it is saved with toString and rebuilt by the FridayUser(String) constructor.
     */
    public void setUserData(GlobalVariable global, FridayUser fridayUser) {
        if (fridayUser.isSuccess()) {
            SharedPreferences.Editor editor = spref.edit();
            editor.putString("friDayUserData", fridayUser.toString());
            editor.commit();

        }
    }

    public FridayUser getUserData() {
        String fridayUserData = spref.getString("friDayUserData", "");
        return (fridayUserData.length() > 0) ? new FridayUser(fridayUserData) : new FridayUser();
    }

    /**
     * Clears cookies and stores an empty user string, so getUserData then returns a fresh
     * FridayUser().
     */
    public void logout(FridayUser fridayUser) {
        CookiesManager.clear();

        SharedPreferences.Editor editor = spref.edit();
        editor.putString("friDayUserData", "");
        editor.commit();
    }

    public String getWhereAmI() {
        // Main page is the default place when none has been stored.
        return spref.getString("WhereAmI", Key.placeMain);
    }

    public void setWhereAmI(String whereAmI) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("WhereAmI", whereAmI);
        editor.commit();
    }

    public String getFolder() {
        return BASE_FOLDER;
    }

    public void setBoughtList(String data) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("BoughtList", data);
        editor.commit();
    }

    /**
     * Parses the stored text on every call and requires parser, which setActivity sets.
     */
    public ArrayList<ProjectData> getBoughtList() {
        String res = spref.getString("BoughtList", "");
        return parser.parseProjectFromBought(this, res);

    }

    public void setLastPackage(String packageID) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString("LastPackageID", packageID);
        editor.commit();
    }

    /**
     * Checks the logged-in list first and then the no-login list; returns null when no id is
     * stored or neither in-memory list holds it.
     */
    public PackageData getLastPackage() {
        String packageID = spref.getString("LastPackageID", "");
        PackageData packageListData = null;

        if (packageID.length() > 0) {
            packageListData = getPackageListData(packageID);

            if (packageListData == null) {

                packageListData = getNoLoginPackageListData(packageID);
            }
        }
        return packageListData;
    }

    /**
     * The caller's string is used directly as the preference key, so it shares key space with the
     * fixed keys above.
     */
    public void saveBase64(String pag_pic, String base64) {
        SharedPreferences.Editor editor = spref.edit();
        editor.putString(pag_pic, base64);
        editor.commit();
    }

    public String getBase64(String pag_pic) {
        return spref.getString(pag_pic, null);
    }

    public Object getView() {
        return this.view ;
    }

    /**
     * Stores a single view reference in the application object.
     */
    public void setView(View view) {
        this.view = view;
    }
}
