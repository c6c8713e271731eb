/*
 * Announces a finished download by sending a broadcast intent tagged TAG_DOWNLOAD_SUCCESS,
 * carrying the book ID under "bookID", through the activity held in GlobalVariable.
 */
package com.galmebex.dp.books.android;

import android.content.Intent;

import com.galmebex.dp.books.android.global.GlobalVariable;

public class SendBroadcast {
	// -------------------- Broadcast
	public static String TAG_DOWNLOAD_SUCCESS = "TAG_DOWNLOAD_SUCCESS";
	
	
	public static void sendDownloadSuccess(GlobalVariable global, String pBookID){
		Intent mIt = new Intent();
		mIt.putExtra("bookID", pBookID);
		mIt.setAction(TAG_DOWNLOAD_SUCCESS);
		// The sender is whatever activity was last stored with global.setActivity, which
		// BaseActivity does in onCreate and onResume.
		global.getActivity().sendBroadcast(mIt);
	}

}
