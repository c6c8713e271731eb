/*
 * Static helpers that open each screen of the app with an explicit Intent carrying
 * FLAG_ACTIVITY_CLEAR_TOP. Some helpers take the calling Activity directly. Others take it from
 * GlobalVariable.getActivity(), which must then return the activity currently in front. goMainPage
 * and goShelf finish the caller after starting the new screen, so the new screen replaces it;
 * every other method leaves the caller on the back stack. Screens that need data get it as Bundle
 * extras: a Serializable FridayUser or BookData, or a plain string.
 */
package com.galmebex.dp.books.android.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmebex.dp.books.android.AboutActivity;
import com.galmebex.dp.books.android.AdActivity;
import com.galmebex.dp.books.android.BuyActivity;
import com.galmebex.dp.books.android.DeviceActivity;
import com.galmebex.dp.books.android.FaqActivity;
import com.galmebex.dp.books.android.RecodeActivity;
import com.galmebex.dp.books.android.base.HelpActivity;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.login.LoginActivity;
import com.galmebex.dp.books.android.main.MainActivity;
import com.galmebex.dp.books.android.reader.epub.EpubActivity;
import com.galmebex.dp.books.android.reader.pdf.PDFActivity;
import com.galmebex.dp.books.android.shelf.ShelfActivity;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.android.variable.PackageData;

/**
 * Activity 管理器
 * 
 */
public class ActivityManager {

	/**
	 * - MainActivity
	 * */
	public static void goMainPage(GlobalVariable global) {
		Activity mActivity = global.getActivity();
		Intent intent = new Intent();
		intent.setClass(mActivity, MainActivity.class);
		// CLEAR_TOP means that if a MainActivity is already in the task, the activities above it
		// are closed and it receives this intent instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
		// Finishing after startActivity removes the calling screen, so Back from the main page
		// does not return to it.
		mActivity.finish();
	}

	/**
	 * 前往書櫃頁面 - ShelfActivity
	 * 
	 * 1.將指定的bookPackage存成最後開啟的package 2.開啟ShelfActivity 3.finish當前的頁面
	 * */
	public static void goShelf(GlobalVariable global, PackageData packageData) {
		// A null package cannot be recorded as the last one, so the user is sent to the main page
		// instead of the shelf.
		if (packageData != null) {
			// Only the package ID is kept, in global; the intent below carries no extras, so the
			// shelf gets nothing else from this call.
			global.setLastPackage(packageData.getID());
			Activity mActivity = global.getActivity();
			Intent intent = new Intent();
			intent.setClass(mActivity, ShelfActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			mActivity.finish();
		} else {
			goMainPage(global);
		}

	}

	/**
	 * 幫助頁面 - HelpActivity
	 * 
	 * */
	public static void openHelpPage(Activity mActivity) {
		Intent intent = new Intent();
		intent.setClass(mActivity, HelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * 登入頁面 - LoginActivity
	 * */
	public static void openLoginPage(Activity mActivity) {
		Intent intent = new Intent();
		intent.setClass(mActivity, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * 關於我們頁面 - AboutActivity
	 * */
	public static void openAboutPage(Activity mActivity) {
		Intent intent = new Intent();
		intent.setClass(mActivity, AboutActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * 裝置頁面 - DeviceActivity
	 * */
	public static void openDevicePage(Activity mActivity, FridayUser fridayUser) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// putSerializable requires FridayUser to be Serializable, and the key "fridayUser" must
		// match the key the receiving screen reads.
		bundle.putSerializable("fridayUser", fridayUser);
		intent.putExtras(bundle);
		intent.setClass(mActivity, DeviceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * PDF閱讀頁面 - PDFActivity
	 * 
	 * @param mActivity
	 * @param bookData
	 */
	public static void openPDFPage(Activity mActivity, BookData bookData) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The PDF and EPUB screens share the key "bookData"; the caller decides which reader opens
		// by choosing openPDFPage or openEPUBPage.
		bundle.putSerializable("bookData", bookData);
		intent.putExtras(bundle);
		intent.setClass(mActivity, PDFActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * EPUB閱讀頁面 - EpubActivity
	 * 
	 * @param mActivity
	 * @param book
	 */
	public static void openEPUBPage(Activity mActivity, BookData book) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("bookData", book);
		intent.putExtras(bundle);
		intent.setClass(mActivity, EpubActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * 閱讀紀錄 - RecodeActivity
	 * 
	 * @param mActivity
	 */
	public static void openRecodePage(Activity mActivity) {
		Intent intent = new Intent();
		intent.setClass(mActivity, RecodeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * 常見問題 - FaqActivity
	 * 
	 * @param global
	 */
	public static void openFAQPage(GlobalVariable global) {
		Intent intent = new Intent();
		// The activity is read from global on each use: here it serves as the package context, and
		// below it starts the screen.
		intent.setClass(global.getActivity(), FaqActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		global.getActivity().startActivity(intent);
	}

	/**
	 * 購買 - BuyActivity
	 * 
	 * @param global
	 */
	public static void openBuyPage(GlobalVariable global) {
		Intent intent = new Intent();
		intent.setClass(global.getActivity(), BuyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		global.getActivity().startActivity(intent);
	}

	/**
	 * AD廣告頁面 - AdActivity
	 * 
	 * @param global
	 * @param adURL
	 */
	public static void openADPage(GlobalVariable global, String adURL) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The URL is stored as given, null included, under the key "adURL".
		bundle.putString("adURL", adURL);
		intent.putExtras(bundle);
		intent.setClass(global.getActivity(), AdActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		global.getActivity().startActivity(intent);
	}

}
