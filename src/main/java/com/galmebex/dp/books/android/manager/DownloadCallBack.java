/*
 * Receives a book download's outcome: success, failure, or a deprecated book passed back as
 * BookData.
 */
package com.galmebex.dp.books.android.manager;

import com.galmebex.dp.books.android.variable.BookData;

public interface DownloadCallBack {

	/**
	 * 下載成功後，可以加以修改ＵＩ
	 */
	void onSucceeded();

	/**
	 * 下載失敗後，可以加以修改ＵＩ
	 */
	void onFailed();
	
	void onDeprecated(BookData bookData);

}
