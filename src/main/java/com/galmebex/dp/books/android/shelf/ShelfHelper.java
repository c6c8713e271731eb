/*
 * Handles taps and long-presses on book views for the shelf screens. A tap on a downloaded book
 * runs DecodeReader, which refreshes the licence when online, pulls the key from the licence,
 * decrypts a udf file or unzips an epub, and then opens the matching reader page. A tap on a book
 * that is not downloaded starts a download instead. A long-press offers to return the book, which
 * deletes the local files only after the server agrees, or to open its introduction. State is
 * shared across all bound views: readType is taken from the latest setClick call, and isOpenFile
 * blocks new opens until a failure or resetOpenFile clears it.
 */
package com.galmebex.dp.books.android.shelf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;

import com.galmebex.bookreader.security.Decrypter;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.android.manager.FileManager;
import com.galmebex.dp.books.android.manager.ZipManager;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.net.model.RequestModel;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShelfHelper {
	private GlobalVariable global;
	private ShelfActivity mActivity;
	/**
	 * Overwritten by every setClick call, and read by DecodeReader when it runs, so it holds the
	 * type of the most recently bound view.
	 */
	private String readType = "udf";
	/**
	 * This flag blocks a second open while one is running. It is cleared when opening fails or
	 * when resetOpenFile is called.
	 */
	private boolean isOpenFile = false;
	private PackageData packageData;
	/**
	 * Options for the long-press dialog; the dialog handler treats position 0 as return/delete and
	 * position 1 as introduction.
	 */
	private ArrayAdapter<String> clickListAdapter;
	
	public ShelfHelper(GlobalVariable global, ShelfActivity mActivity,
			PackageData packageData) {
		this.global = global;
		this.mActivity = mActivity;
		this.packageData = packageData;

		List<String> listItem = new ArrayList<String>(PublicFunc.getArray(mActivity, R.array.array_shelf_longclick));
		clickListAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, listItem);
	}
	
	/**
	 * Runs on every row bind. It registers the book and its cover overlay with the activity,
	 * installs both listeners, and syncs the overlay with the current download state.
	 */
	public void setClick(final String readType, final View convertView, final BookData bookData, final View cover){
		mActivity.putReceiver(bookData, cover);
		this.readType = readType;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while the activity reports that its list is shown.
				if (!mActivity.isShownList()) {
					if(bookData.isDownloaded(global, readType)){
						// A second tap while an open is still in progress does nothing, because
						// the flag is already set.
						if (!isOpenFile) {
							isOpenFile = true;
							openBook(bookData);
						}
					} else {
						if (PublicFunc.checkNetwork(mActivity)) {
							// The cover overlay becomes visible as soon as a download starts;
							// without a network connection a toast asks the user to check the
							// connection.
							cover.setVisibility(View.VISIBLE);
							global.downloadBook(bookData, convertView, mHandler, readType);
						} else {
							global.showToast("請先確認網路連線！");
						}
					}
				}
			} 
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The activity's single dialog builder is given its adapter and cancel button
				// again on each long-press, then builds a new dialog that the activity keeps.
				mActivity.clickListBuilder.setAdapter(clickListAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Any choice other than 0 or 1 does nothing.
						switch (which){
						case 0:
							deleteBook(bookData);
							break;
						case 1:
							mActivity.openIntroduceView(bookData);
							break;
						}
					}
				});
				mActivity.clickListBuilder.setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				mActivity.mAlertDialog = mActivity.clickListBuilder.create();
				mActivity.mAlertDialog.show();
				return true;
			}
		});
		// Views are rebound when they scroll, so the overlay is set from the global download state
		// rather than kept from an earlier bind.
		if (global.isDownloading(bookData)) {
			cover.setVisibility(View.VISIBLE);
		} else {
			cover.setVisibility(View.GONE);
		}
	}
	
	private class DecodeReader extends AsyncTask<BookData, Void, String> {
		/**
		 * Placeholder only; doInBackground replaces it so that onPostExecute can use the book that
		 * was opened.
		 */
		BookData bookData = new BookData();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActivity.showWaitAlertDialog(mActivity.getString(R.string.getData));
		}
		@Override
		protected String doInBackground(BookData... params) {
			bookData = params[0];
			// Offline, the licence file already on disk is used unchanged.
			if (PublicFunc.checkNetwork(mActivity)) {
				ApiConnect.downloadLicense(global, global.getUserData(), bookData);
			}
			String key = getLicenseKey(bookData);
			String path;
			if (key == null) {
				path = null;
			} else {
				bookData.setKey(key);
				if (readType.equals("udf")) {
					// Every udf book is decrypted into the same file in the app's files directory,
					// replacing whatever was there, and that path becomes the file to open.
					File mFile = global.getActivity().getFileStreamPath("KUCHI.tw");
					// 解密udf加密檔
					path = mFile.getAbsolutePath();
					Decrypter mDecrypter = new Decrypter();
					boolean isSuccess = mDecrypter.decrypt(key, bookData.getPathItems(global, readType), path);
					if(isSuccess){
						bookData.setPathOpenFile(path);
					} else {
						path = null;
					}
				} else {
					// 解壓epub壓縮檔
					File epub = new File(bookData.getPathItems(global, readType));
					File destFolder = new File(bookData.getPathUnpack(global));
					if (!destFolder.exists()) {
						destFolder.mkdirs();
					}
					ZipManager mZipManager = new ZipManager();
					mZipManager.unzipFile(epub, destFolder);
					path = destFolder.getAbsolutePath();
				}
			}
			return path;
		}
		@Override
		protected void onPostExecute(String result) {
			mActivity.hideWaitAlertDialog();
			if (result == null) {
				// Clearing the flag after a failure lets the user tap again. After a successful
				// open it stays set until resetOpenFile is called.
				isOpenFile = false;
				mActivity.showToast("無法開啟該書本");
			} else {
				if(readType.equals("udf")){
					// Logs the reading event with a format label before the reader page opens.
					GA.setReading(mActivity, packageData.getName(), mActivity.getBookType(), bookData.getTitle(), "PDF");
					ActivityManager.openPDFPage(mActivity, bookData);
				}else{
					GA.setReading(mActivity, packageData.getName(), mActivity.getBookType(), bookData.getTitle(), "EPUB");
					ActivityManager.openEPUBPage(mActivity, bookData);
				}
			}
		}
	}

	/**
	 * Local files are deleted only after the server reports success. On failure the status, or
	 * without an answer a network prompt, is shown and the files stay.
	 */
	private class ReturnBooks extends
			AsyncTask<BookData, Void, RequestModel> {
		BookData bookData = new BookData();

		@Override
		protected RequestModel doInBackground(BookData... params) {
			bookData = params[0];
			// Runs off the UI thread; a null result means no server answer was received.
			return ApiConnect.returnBook(global, global.getUserData(),
					packageData.getID(), bookData);
		}

		@Override
		protected void onPostExecute(RequestModel result) {
			if (result == null) {
				mActivity.showToast("請重新確認網路連線");
			} else if (result.isSuccess()) {
				// The shelf is reloaded before the local files are removed.
				mActivity.reloadData();
				FileManager.deleteBook(global, bookData);
			} else {
				mActivity.showToast(result.getStatus());
			}
		}
	}

	/**
	 * setClick sets isOpenFile before calling this; a direct call leaves the flag untouched.
	 */
	public void openBook(BookData bookData) {
		DecodeReader mDecoder = new DecodeReader();
		mDecoder.execute(new BookData[] { bookData });
	}

	public void deleteBook(BookData bookData) {
		ReturnBooks mReturn = new ReturnBooks();
		mReturn.execute(new BookData[] { bookData });
	}

	/**
	 * After a successful open, taps on downloaded books stay ignored until this is called.
	 */
	public void resetOpenFile() {
		isOpenFile = false;
	}
	
	private String getLicenseKey(BookData bookData){
		// 取授權檔的key
		String key;
		try {
			String orgRes = FileManager.getStringFromFile(bookData
					.getPathLicense(global));
			String currentRes = PublicFunc.decodeLicense(global,bookData, orgRes);
			// The key is the text between <key> and </key>, and +5 skips the length of "<key>".
			// A licence that can't be read or decoded, or that holds no key, gives null.
			int keyStart = currentRes.indexOf("<key>") + 5;
			int keyEnd = currentRes.indexOf("</key>");
			key = currentRes.substring(keyStart, keyEnd);
		} catch (Exception e) {
			e.printStackTrace();
			key = null;
		}
		return key;
	}
	
	/**
	 * Passed to downloadBook; it handles no message itself.
	 */
	private Handler mHandler =  new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};
}
