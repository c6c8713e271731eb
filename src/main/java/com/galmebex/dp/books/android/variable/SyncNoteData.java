/*
 * Holds one user's note on a book page as strings and turns it into JSON or display text. The JSON
 * constructor and toJSONObject use the same six keys, so a note survives a round trip. Only the
 * content can change after construction.
 */
package com.galmebex.dp.books.android.variable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncNoteData {
	private String sid = "";
	private String UserID = "";		//使用者帳號 ID
	private String BookID = "";		//書籍ID
	private String Date = "";		//時間
	private String Page = "0";			//頁數
	private String Content = "";	//內容
	
	public SyncNoteData(String userID, String bookID, String date, String page, String content) {
		// sid is the creation instant as Date.toString text, which has one-second resolution, so
		// notes built within the same second share a sid.
		sid = (new Date()).toString();
		UserID = userID;
		BookID = bookID;
		Date = date;
		Page = page;
		Content = content;
	}

	public SyncNoteData(JSONObject jsObj) throws JSONException {
		// getString throws JSONException when any of the six keys is absent, so a partial object
		// yields no note.
		sid = jsObj.getString("sid");
		UserID = jsObj.getString("UserID");
		BookID = jsObj.getString("BookID");
		Date = jsObj.getString("Date");
		Page = jsObj.getString("Page");
		Content = jsObj.getString("Content");
	}

	public String getSid() {
		return sid;
	}

	public String getUserID() {
		return UserID;
	}

	public String getBookID() {
		return BookID;
	}

	public String getDate() {
		return Date;
	}

	public String getPage() {
		return Page;
	}

	public void setContent(String content) {
		Content = content;
	}
	
	public String getContent() {
		return Content;
	}
	
	@Override
	public String toString() {
		return Date + " - " + Content + " - 第 " + Page + " 頁";
	}
	
	public String getShareData() {
		// Puts page and date on the first line, then the content, then a blank line, so several
		// notes concatenated stay visibly separated.
		return "第 " + Page + " 頁 - " + Date + "\n" + Content + "\n\n";
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsObj = new JSONObject();
		jsObj.put("sid", sid);
		jsObj.put("UserID", UserID);
		jsObj.put("BookID", BookID);
		jsObj.put("Date", Date);
		jsObj.put("Page", Page);
		jsObj.put("Content", Content);
		
		return jsObj;
	}
}
