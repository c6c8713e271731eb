/*
 * Lays out and uses per-user storage: a base folder, then an account folder named by uid with
 * shelf, items, license and unpack subfolders, and files inside them. The path helpers append
 * those subfolder names to FridayUser.getFilePathShelf(), so that value must be the account folder
 * made by createAccountFolder. saveBookFile copies a download stream into the item path, drives a
 * progress bar, refreshes the item view and then reports success to GlobalVariable.
 */
package com.galmebex.dp.books.android.manager;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.fridayreading.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 管理app內，各類檔案儲存處理
 * 
 */
public class FileManager {

	private static String SLASH = File.separator;

	/**
	 * Each subfolder name starts and ends with the separator, so it joins a folder path that has
	 * no trailing slash and takes a file name directly, e.g. "/base/abc" + PATH_ITEMS gives
	 * "/base/abc/items/".
	 */
	private static String PATH_ITEMS = SLASH + "items" + SLASH;
	private static String PATH_SHELF = SLASH + "shelf" + SLASH;
	/**
	 * The on-disk name is used as spelled; changing it would miss folders already created under
	 * this name.
	 */
	private static String PATH_LICENSE = SLASH + "licensess" + SLASH;
	private static String PATH_EPUB = SLASH + "unpacks" + SLASH;

	/**
	 * 建立Friday app 提供使用資料夾
	 * 
	 */
	public static String createBaseFolder(Activity mActivity) {

		// 嘗試取得SD card
		File baseDir;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			baseDir = mActivity.getExternalFilesDir(null);
		} else {
			baseDir = mActivity.getFilesDir();
		}

		return baseDir.getAbsolutePath();

	}

	/**
	 * 為會員建立相對的資料夾，以保存當前會員的相關資料
	 * 
	 * @param parentFolder
	 * @param uid
	 * @return
	 */
	public static String createAccountFolder(String parentFolder, String uid) {
		// E.g. parent "/base" and uid "abc" give "/base/abc", which is created with its four
		// subfolders; the absolute path is returned.
		parentFolder += SLASH + uid;
		parentFolder = createFolder(parentFolder);

		createFolder(parentFolder + PATH_SHELF);
		createFolder(parentFolder + PATH_ITEMS);
		createFolder(parentFolder + PATH_LICENSE);
		createFolder(parentFolder + PATH_EPUB);
		return parentFolder;
	}

	/**
	 * 指定Unpack資料夾
	 * 
	 * @param fridayUser
	 * @return
	 */
	public static String pathUnpack(FridayUser fridayUser) {
		return fridayUser.getFilePathShelf() + PATH_EPUB;
	}

	/**
	 * 指定license資料夾
	 * 
	 * @param fridayUser
	 * @return
	 */
	public static String pathLicense(FridayUser fridayUser) {
		return fridayUser.getFilePathShelf() + PATH_LICENSE;
	}

	/**
	 * 指定至當前會員Items
	 * 
	 * @return
	 */
	public static String pathItem(FridayUser fridayUser) {
		return fridayUser.getFilePathShelf() + PATH_ITEMS;
	}

	/**
	 * 指定至當前會員Shelf
	 * 
	 * @return
	 */
	public static String pathShelf(FridayUser fridayUser, String fileName) {
		return fridayUser.getFilePathShelf() + PATH_SHELF + fileName;
	}

	/**
	 * 儲存書架列表
	 * 
	 * @param fridayUser
	 * @param fileName
	 * @param res
	 */
	public static void saveShelfData(FridayUser fridayUser, String fileName,
			String res) {

		String saveFolder = fridayUser.getFilePathShelf() + PATH_SHELF;

		saveStringInFile(saveFolder, fileName, res);
	}

	/**
	 * 儲存書類檔案
	 * 
	 * @param view
	 * @param global
	 * @param bookData
	 * @param res
	 * @param sizeTotal
	 * @param readerType
	 */
	public static void saveBookFile(View view, GlobalVariable global,
			BookData bookData, InputStream res, int sizeTotal,String readerType) throws IOException {
		// Without a view there is no progress bar, so progress updates are skipped, and so is the
		// UI refresh below.
		ProgressBar pb = view != null ? (ProgressBar) view
				.findViewById(R.id.shelf_item_wait) : null;

		// An IOException here propagates, so the UI refresh and downloadBookSuccess run only after
		// the whole stream has been written.
		saveInputStreamInFile(global, bookData.getItemId(),
				bookData.getPathItems(global,readerType), res, pb, sizeTotal);
		if (view != null) {
			// setBookUI posts its work to the UI thread, so this method can run on a download
			// thread.
			UiManager.setBookUI(global, view, bookData,readerType);
		}
		global.downloadBookSuccess(bookData);
	}

	/**
	 * 將InputStream轉成檔案儲存
	 * 
	 * @param global
	 * @param bookID
	 * @param path
	 * @param res
	 * @param pb
	 * @param sizeTotal
	 */
	private static void saveInputStreamInFile(GlobalVariable global,
			String bookID, String path, InputStream res, ProgressBar pb,
			int sizeTotal) throws IOException {

		// Copies in 512-byte chunks. With sizeTotal 1,000,000, the bar's max is 1,000,000 and
		// progress grows by at most 512 per read, so sizeTotal must be given in bytes for the bar
		// to fill.
		final int lengthBuf = 512;
		int lenAccu = 0;
		int len = 0;
		byte[] buffer = new byte[lengthBuf];
		
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(path);
			// InputStream -> OutputStream
			while ((len = res.read(buffer, 0, lengthBuf)) != -1) {

				outStream.write(buffer, 0, len);
				lenAccu += len;
				// 依傳入的檔案大小更新progressBar
				if (pb != null) {
					pb.setMax(sizeTotal);
					pb.setProgress(lenAccu);
				}

			}

		} catch (IOException e) {
			// A partial file would pass for a downloaded book.
			new File(path).delete();
			// Rethrown after the partial file is removed, so the caller skips its success steps.
			throw e;
		} finally {
			if (outStream != null) outStream.close();
			// The input stream is closed here on success and on failure alike, so callers must not
			// reuse it.
			res.close();
		}

	}

	/**
	 * 將String 儲存至指定檔案
	 * 
	 * @param path
	 * @param fileName
	 * @param res
	 */
	public static void saveStringInFile(String path, String fileName,
			String res) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(folder + SLASH
					+ fileName);
			// getBytes uses the platform default charset, and write errors are only printed, so
			// callers get no signal of a failure.
			outStream.write(res.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outStream != null) outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 於指定位置建立Folder
	 * 
	 * @return
	 */
	private static String createFolder(String filePath) {
		File folder = new File(filePath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getAbsolutePath();
	}

	/**
	 * 讀取檔案，回傳資料
	 * 
	 * @param filelocation
	 *            檔案位置
	 * @return
	 * @throws IOException
	 */
	public static String getStringFromFile(String filelocation)
			throws IOException {

		File fl = new File(filelocation);

		StringBuffer html = new StringBuffer();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(fl);
			BufferedReader in = new BufferedReader(new InputStreamReader(fin));
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				// readLine drops line terminators, so lines are joined with nothing between them:
				// "a\nb" is read as "ab".
				html.append(inputLine);
			}
			in.close();
		} finally {
			if (fin != null) {
				fin.close();
			}
		}

		return html.toString();
	}

	/**
	 * 強制刪除bookItem內的所有檔案
	 * 
	 * @param filePath
	 *            路徑
	 */
	public static void delete(String filePath) {
		File fileOrDirectory = new File(filePath);
		// Children are deleted first because File.delete removes only empty directories.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				delete(child.getPath());
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * 刪除BooData內檔案
	 * 
	 * @param global
	 * @param bookData
	 */
	public static void deleteBook(GlobalVariable global, BookData bookData) {

		// 刪除PDF檔案
		File filePDF = new File(bookData.getPathItems(global, "udf"));
		if (filePDF.exists()) {
			filePDF.delete();
		}

		// 刪除epub檔案
		File fileEpub = new File(bookData.getPathItems(global, "epub"));
		if (fileEpub.exists()) {
			fileEpub.delete();
		}

		// 刪除license檔案
		File fileLicense = new File(bookData.getPathLicense(global));
		if (fileLicense.exists()) {
			fileLicense.delete();
		}
	}

}
