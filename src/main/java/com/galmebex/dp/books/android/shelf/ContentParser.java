package com.galmebex.dp.books.android.shelf;

import android.util.Log;

import ZaldaLia.Base64;
import com.galmebex.dp.books.android.reader.epub.manager.RegExpUtil;
import ZaldaLia.Cipher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses an XML list of "content" entries into chapter file paths. html_file_name is static, so
 * every new instance replaces the paths that all instances read.
 */
public class ContentParser {
	private String filePath;
	private String key;
	public static String[] html_file_name;

	public ContentParser(String filePath, String key) {

		this.key = key;
		this.filePath = filePath;
		try {

			File f = new File(filePath);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(f);

			NodeList list = doc.getElementsByTagName("content");

			// Entries that are not element nodes stay null. A parse failure leaves no paths, so no
			// chapter of an earlier book is read in place of this one.
			html_file_name = new String[list.getLength()];
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				// Drops the last 8 characters of the file path and appends "/" and the src value.
				// For example, "/s/d12345678" with src "c1.html" gives "/s/d/c1.html".
				if (node.getNodeType() == Node.ELEMENT_NODE)
					html_file_name[i] = filePath.substring(0,
							filePath.length() - 8)
							+ "/"
							+ node.getAttributes().getNamedItem("src")
									.getNodeValue();

			}

		} catch (Exception e) {
			e.printStackTrace();
			html_file_name = new String[0];
		}

	}

	public String getHtmlByChapter(int chapter) {

		StringBuffer sb = new StringBuffer();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					html_file_name[chapter])));

			String line;

			// readLine strips line breaks, so the chapter text is joined into one line before
			// Base64 decoding.
			while ((line = br.readLine()) != null)
				sb.append(line);
			
		} catch (Exception e) {
			// A chapter without a path or file, or one that can't be read, gives null: no chapter.
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String html = "";
		
		// An empty key means the file is plain text. Otherwise it is Base64 text that is decrypted
		// and read as UTF-8, and any decrypt failure gives null.
		if(!key.equals("")){
			byte[] encrypted = Base64.decode(sb.toString());
			Cipher cipher = new Cipher(key);
			byte[] plain = null;
			try {
				plain = cipher.decrypt(encrypted);
				html = new String(plain,"UTF-8");
				
			} catch (Exception e) {
				Log.e("EXCEPTION", String.valueOf(e));
				return null;
			}
		} else {
			html = sb.toString();
		}
		// 搜尋<body>內容
		String body = "";
		try {
			RegExpUtil regutil = new RegExpUtil();
			// Keeps the text after the first '>' and drops the last 7 characters, the length of
			// "</body>". Any failure returns "".
			body += regutil.MatchStr(html).substring(
					regutil.MatchStr(html).indexOf(">") + 1,
					regutil.MatchStr(html).length() - 7);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}
}
