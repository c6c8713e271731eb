/*
 * Reports screen views to Google Analytics. Each public method builds a slash-separated path from
 * its arguments, gets a tracker for the fixed tracking ID, calls EasyTracker.activityStart, and
 * then hands the path to sentTracker. sentTracker sends an app view only when the path differs
 * from the one stored in the shared static lastGA. Some methods clear lastGA first, so those
 * screens are reported on every call. The others are skipped when they repeat the previous path.
 */
package com.galmebex.dp.books.android.ga;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.galmebex.dp.books.android.global.Key;

public class GA {

	private static String TAG = "GoogleAnalyticsManager";// debug 使用
	/**
	 * Every method passes this ID to getTracker, so all events go to one property.
	 */
	private static String GA_Code = "UA-00000000-0";// GA code
	/** 記錄上一個GA資料 */
	private static String lastGA = "";

	/**
	 * 首頁點選產品
	 * 
	 * @param mActivity
	 * @param pid
	 *            點選書市產品
	 */
	public static void setHomeProject(Activity mActivity, String pid) {

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		// activityStart runs on every event call and before the duplicate check, so it still
		// happens when sentTracker skips the send.
		EasyTracker.getInstance(mActivity).activityStart(mActivity);

		// Example: calling this twice in a row with pid "A1" sends "/首頁/A1" once, because no reset
		// happens between the calls.
		sentTracker(tracker, "/首頁/" + pid);
	}

	/**
	 * 首頁點選書籍類型與排序方法
	 * 
	 * @param mActivity
	 * @param pid
	 *            點選書市產品
	 * @param cid
	 *            點選書籍類型
	 * @param sort
	 *            點選排序方法
	 */
	public static void setHomeBook(Activity mActivity, String pid, String cid, String iid) {
		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		EasyTracker.getInstance(mActivity).activityStart(mActivity);

		// This path has the same shape as setHomeBookType's, so equal arguments to either method
		// produce equal strings and are deduplicated against each other.
		sentTracker(tracker, "/首頁/" + pid + "/" + cid + "/" + iid);
	}

	/**
	 * 首頁點選書籍類型與排序方法
	 * 
	 * @param mActivity
	 * @param pid
	 *            點選書市產品
	 * @param cid
	 *            點選書籍類型
	 * @param sort
	 *            點選排序方法
	 */
	public static void setHomeBookType(Activity mActivity, String pid,
			String cid,
			String sort)
	{

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		sentTracker(tracker, "/首頁/" + pid + "/" + cid + "/" + sort);
	}

	/**
	 * 立即訂閱
	 * 
	 * @param mActivity
	 */
	public static void setBuy(Activity mActivity) {
		// Clearing lastGA before the send makes repeated presses count each time instead of being
		// dropped as duplicates.
		lastGA = "";// 重置上一個GA
		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		sentTracker(tracker, "/首頁/立即訂閱");
	}

	/**
	 * 立即訂閱指定產品
	 * 
	 * @param mActivity
	 * @param pid
	 *            產品ID
	 */
	public static void setBuyProject(Activity mActivity, String pid) {

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		// There is no reset here, so pressing the same product twice in a row records only one
		// view.
		sentTracker(tracker, "/首頁/立即訂閱/" + pid);
	}

	/**
	 * 書櫃
	 * 
	 * @param mActivity
	 * @param projectName
	 *            點選產品名稱
	 * @param bookType
	 *            點選書籍類型
	 */
	public static void setShelf(Activity mActivity, String projectName,
			String bookType
	) {
		// Resetting lets returning to the same shelf category be recorded again.
		lastGA = "";// 重置上一個GA

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		EasyTracker.getInstance(mActivity).activityStart(mActivity);

		sentTracker(tracker, "/書櫃/" + projectName + "/" + bookType);
	}

	/**
	 * 閱讀書籍
	 * 
	 * @param mActivity
	 * @param projectName
	 *            點選產品名稱
	 * @param bookType
	 *            書籍類型代碼
	 * @param bookTitle
	 *            書籍名稱
	 * @param readType
	 *            MP3,EPUB
	 */
	public static void setReading(Activity mActivity,
			String projectName,
			String bookType,
			String bookTitle,
			String readType)
	{
		lastGA = "";// 重置上一個GA
		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		// bookType arrives as a code, and Key.getStringBookType turns it into its display form.
		// This path therefore differs from setShelf's, which uses bookType as given.
		sentTracker(tracker,
				"/書櫃/"
						+ projectName
						+ "/"
						+ Key.getStringBookType(bookType)
						/* 書籍類型代碼轉為顯示名稱 */
						+ "/" + bookTitle + "/" + readType);
	}

	/**
	 * 開啟次數
	 * 
	 * @param mActivity
	 */
	public static void setCounter(Activity mActivity) {

		lastGA = "";// 重置上一個GA
		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		// The reset makes every call count as an open, even two in a row.
		sentTracker(tracker, "/開啟次數");
	}

	/**
	 * 按下使用提示
	 * 
	 * @param mActivity
	 */
	public static void setHelp(Activity mActivity) {

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);

		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		// Repeated presses are deduplicated unless another screen was sent in between.
		sentTracker(tracker, "/使用提示");
	}

	/**
	 * 略過使用提示
	 * 
	 * @param mActivity
	 */
	public static void setHelp_PASS(Activity mActivity) {

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);

		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		sentTracker(tracker, "/略過");
	}

	/**
	 * 首頁
	 * 
	 * @param mActivity
	 */
	public static void setMainPage(Activity mActivity) {
		lastGA = "";// 重置上一個GA

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);

		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		sentTracker(tracker, "/首頁");
	}

	/**
	 * 首頁按下關於
	 * 
	 * @param mActivity
	 */
	public static void setAbout(Activity mActivity) {
		lastGA = "";// 重置上一個GA

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);

		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		sentTracker(tracker, "/關於");
	}

	/**
	 * 首頁按下常見問題
	 * 
	 * @param mActivity
	 */
	public static void setFAQ(Activity mActivity) {

		lastGA = "";// 重置上一個GA

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);

		EasyTracker.getInstance(mActivity).activityStart(mActivity);

		sentTracker(tracker, "/常見問題");
	}

	/**
	 * 首頁按下載具管理
	 * 
	 * @param mActivity
	 */
	public static void setDevice(Activity mActivity) {

		lastGA = "";// 重置上一個GA
		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);

		EasyTracker.getInstance(mActivity).activityStart(mActivity);

		sentTracker(tracker, "/載具管理");
	}

	/**
	 * 訂閱紀錄
	 * 
	 * @param mActivity
	 */
	public static void setReport(Activity mActivity) {
		lastGA = "";// 重置上一個GA

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);

		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		sentTracker(tracker, "/訂閱紀錄");
	}

	/**
	 * 帳號
	 * 
	 * @param mActivity
	 * @param account
	 */
	public static void setAccount(Activity mActivity, String account) {

		Tracker tracker = 
				GoogleAnalytics.getInstance(mActivity).getTracker(GA_Code);
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
		// The path is just the account string, so a null argument is sent as "/null".
		sentTracker(tracker, "/" + account);

	}

	// 紀錄 GA 不紀錄重複資料
	private static void sentTracker(Tracker tracker, String data) {
		// Only the single previous path is compared. A→B→A sends all three, while A→A sends one.
		// lastGA never becomes null, because it starts as "" and is only assigned concatenated
		// strings.
		if (!lastGA.equals(data)) {
			lastGA = data;
			// The path is sent as an app view with the "&cd" (screen name) field set.
			tracker.send(MapBuilder.createAppView().set("&cd", data).build());
		}
	}
}
