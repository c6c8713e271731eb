/*
 * Reads a whole stream into a String and tests values for null or empty text.
 */
package com.galmebex.dp.books.android.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 字串整理及管理類別
 */
public class StringManager {
	/**
	 * 將指定的InputStream資料轉為字串回傳
	 * 
	 * @param in
	 * @return
	 */
	public static String readStringFromStream(InputStream in) {
		java.io.Reader reader = new InputStreamReader(in);
		Writer writer = new StringWriter();
		char buffer[] = new char[1024];
		try {
			while (true) {
				int len = reader.read(buffer);
				if (len == -1)
					break;
				writer.write(buffer, 0, len);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return writer.toString();
	}

	/**
	 * 確認字串是否為空值
	 * 
	 * @param input
	 * @return
	 */
	public static boolean isEmpty(String input) {
		if (input == null || input.equals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * 確認字串是否為空值
	 * 
	 * @param input
	 * @return
	 */
	public static boolean isEmpty(Object input) {
		// Covers non-String arguments through toString(), so an empty StringBuilder counts as
		// empty; String arguments resolve to the overload above.
		if (input == null || input.toString().equals("")) {
			return true;
		} else {
			return false;
		}
	}
}
