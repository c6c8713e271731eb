/*
 * Holds one reading position for a user and a book: a date plus either a page or a percent. It
 * converts to and from a JSONObject using the same five keys.
 */
package com.galmebex.dp.books.android.variable;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncMarkData {
	private String UserID					= "";
	private String BookID					= "";
	private String Date						= "";
	private String Page						= "";
	private String Percent					= "";
	
	public SyncMarkData (String user, String itemID, String date, String nowPage, String percent) {
		this.UserID		= user;
		this.BookID		= itemID;
		this.Date		= date;
		this.Page		= nowPage;
		this.Percent	= percent;
	}
	
	/**
	 * Unlike SyncData, this constructor lets JSONException out, so a missing key stops
	 * construction instead of leaving empty fields.
	 */
	public SyncMarkData(JSONObject object) throws JSONException {
		this.UserID		= object.getString("UserID");
		this.BookID		= object.getString("BookID");
		this.Date 		= object.getString("Date");
		this.Page 		= object.getString("Page");
		this.Percent 	= object.getString("Percent");
	}
	
	public String getUserID() { return this.UserID; }
	public String getBookID() { return this.BookID; }
	public String getDate() { return this.Date;		}
	public String getPage() { return this.Page;		}
	public String getPercent() { return this.Percent;}
	
	@Override
	public String toString() {
		// A non-empty Percent takes priority: percent "50" gives Date + " - 50". Otherwise the
		// page is shown as Date + " - 第 " + Page + " 頁".
		return (this.Percent.length() > 0) ? this.Date + " - " + this.Percent : this.Date + " - 第 " + this.Page + " 頁";
	}
	
	/**
	 * Writes the same keys that the JSONObject constructor reads, so its output can be passed
	 * straight back to that constructor.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("UserID"		, this.UserID		);
		object.put("BookID"		, this.BookID		);
		object.put("Date"		, this.Date			);
		object.put("Page"		, this.Page			);
		object.put("Percent"	, this.Percent		);
	
		return object;
	}
}
