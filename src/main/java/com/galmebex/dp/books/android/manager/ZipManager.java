/*
 * Extracts each entry of a zip archive under a destination folder, creating directories as needed.
 * Entries that would resolve outside the folder are skipped. An IOException is logged and stops
 * extraction, and files already written stay on disk.
 */
package com.galmebex.dp.books.android.manager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a downloaded book (zip) into a folder. */
public class ZipManager {
	private static final String TAG = "ZipManager";

	public void unzipFile(File zip, File destDir) {
		try {
			// The trailing separator stops a sibling such as "book2" from passing the prefix check
			// against "book".
			String root = destDir.getCanonicalPath() + File.separator;
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				byte[] buf = new byte[8192];
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					File out = new File(destDir, entry.getName());
					if (!out.getCanonicalPath().startsWith(root)) continue; // no "../" outside the folder
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// Parent folders are created for every file, since a file entry can come
					// before its directory entry or have none.
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					try {
						// read returns -1 at the end of the current entry, so this copies one
						// entry only.
						for (int n; (n = in.read(buf)) > 0;) os.write(buf, 0, n);
					} finally {
						os.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// The method returns normally either way.
			Log.e(TAG, "unzip " + zip + " failed", e);
		}
	}
}
