/*
 * Downloads one book's license and then its file on a worker thread, and afterwards notifies a
 * handler. run fetches the license through ApiConnect. On success it saves the license data under
 * the user's license path, keyed by the item id, and then downloads the book. When the license
 * fails or the download returns null, it refreshes the cover view through UiManager instead. Last,
 * if a handler was given, it posts the BookData to it.
 */
package com.galmebex.dp.books.android.global.download;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.manager.FileManager;
import com.galmebex.dp.books.android.manager.UiManager;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.android.variable.LicenseData;

public class ThreadPoolTaskBook extends RunnableTaskBook {
	private static final String TAG = "ThreadPoolTaskBook";

	private Handler mHandler;

	private BookData bookData;
	private GlobalVariable global;
	private FridayUser fridayUser;
	private View coverView;
	private String readerType;

	public ThreadPoolTaskBook(Handler handler, BookData bookData,
			GlobalVariable global, View coverView, String readerType) {
		super(bookData.getUrlFile());
		mHandler = handler;
		this.bookData = bookData;
		this.global = global;
		// The user is read from global once, here, so a later change of the global user does not
		// reach a task that already exists.
		this.fridayUser = global.getUserData();
		this.coverView = coverView;
		this.readerType = readerType;
	}

	/**
	 * Only reached when mHandler is non-null. The message carries the same BookData in obj, so the
	 * receiver can tell which book finished.
	 */
	private void updateMessage() {
		Message msg = mHandler.obtainMessage();
		msg.obj = bookData;
		msg.sendToTarget();

	}

	@Override
	public void run() {

		LicenseData licenseData = ApiConnect.downloadLicense(global, fridayUser, bookData);
		if (licenseData != null && licenseData.isSuccess()) {	// 下載授權成功
			FileManager.saveStringInFile(FileManager.pathLicense(fridayUser), bookData.getItemId(), licenseData.getData());	// 把授權資料儲存下來
			// A null return from downloadBook leads to a UI refresh here. Any other return leaves
			// the cover to whatever downloadBook itself did.
			if (ApiConnect.downloadBook(coverView, global, fridayUser, bookData, readerType) == null)
				UiManager.setBookUI(global, coverView, bookData, readerType);
		} else {		
			UiManager.setBookUI(global, coverView, bookData, readerType);
		}

		if (mHandler != null) {
			updateMessage();
		}

	}
}
