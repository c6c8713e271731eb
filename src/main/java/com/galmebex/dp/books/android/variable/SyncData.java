/*
 * Carries one sync record between JSON text and fields. The constructor reads eight string keys,
 * and toJSONObject writes the same eight keys back, so the JSON that toString returns can be
 * passed back to the constructor.
 */
package com.galmebex.dp.books.android.variable;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncData {
	private String s_id					= "";
	private String app_timestamp		= "";
	private String lastupdate_time		= "";
	private String disable				= "";
	private String start_location		= "";
	private String end_location			= "";
	private String book_content			= "";
	private String user_content			= "";
	
	/**
	 * Keys are read in the order listed. At the first missing key, the stack trace is logged and
	 * that field and every later one stay ""; text that is not a JSON object leaves all eight
	 * fields as "".
	 */
	public SyncData(String data) {
		try {
			JSONObject dataOBJ = new JSONObject(data);
			this.s_id			= dataOBJ.getString("s_id"			);
			this.app_timestamp	= dataOBJ.getString("app_timestamp"	);
			this.lastupdate_time= dataOBJ.getString("lastupdate_time");
			this.disable		= dataOBJ.getString("disable"		);
			this.start_location	= dataOBJ.getString("start_location");
			this.end_location	= dataOBJ.getString("end_location"	);
			this.book_content	= dataOBJ.getString("book_content"	);
			this.user_content	= dataOBJ.getString("user_content"	);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getSid() {
		return this.s_id;
	}
	
	public String getTimeStamp() {
		return this.app_timestamp;
	}
	
	public String getLastUpdateTime() {
		return this.lastupdate_time;
	}
	
	public boolean disable() {
		// Returns true only for an exact "Y". Any other value, including "y" and "", returns
		// false.
		return this.disable.equals("Y");
	}
	
	public String getStartLocation() {
		return this.start_location;
	}
	
	public String getEndLocation() {
		return this.end_location;
	}
	
	public String getBookContent() {
		return this.book_content;
	}
	
	public String getUserContent() {
		return this.user_content;
	}
	
	/**
	 * Builds a new object on each call and logs any JSONException instead of throwing it, so
	 * toString needs no try block.
	 */
	public JSONObject toJSONObject() {
		JSONObject data = new JSONObject();
		try {
			data.put("s_id"				, this.s_id				);
			data.put("app_timestamp"	, this.app_timestamp	);
			data.put("lastupdate_time"	, this.lastupdate_time	);
			data.put("disable"			, this.disable			);
			data.put("start_location"	, this.start_location	);
			data.put("end_location"		, this.end_location		);
			data.put("book_content"		, this.book_content		);
			data.put("user_content"		, this.user_content		);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	@Override
	public String toString () {
		return this.toJSONObject().toString();
	}
}
