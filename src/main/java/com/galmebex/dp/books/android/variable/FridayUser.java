/*
 * Holds a signed-in user's account, uid, two cookie values, token, login time and save folder, and
 * converts them to and from JSON: toJSON writes the same eight keys that the String constructor
 * reads back. The seven-argument constructor takes separate values and gets the per-uid folder
 * from FileManager. getCookies turns the two stored cookie values into cookies scoped to
 * SuperURL.DOMAIN, and isSuccess counts any non-empty uid as a valid user.
 */
package com.galmebex.dp.books.android.variable;

import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.manager.FileManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class FridayUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private String ACCOUNT				= "";
	private String UID					= "";
	private String PHOTO_URL			= "";
	private String COOKIE_FETUM2		= "";
	private String COOKIE_PRINTID		= "";
	private String TOKEN				= "";
	private String LAST_LOGIN_TIME		= "";
	private String FILE_SAVE_PATH		= "";
	
	public FridayUser() {}
	
	/**
	 * Keys are read in the order listed. At the first missing key, the stack trace is logged and
	 * that field and every later one stay ""; text that is not a JSON object leaves all eight
	 * fields as "".
	 */
	public FridayUser(String data) {
		try {
			JSONObject dataOBJ 	= new JSONObject(data);
			this.ACCOUNT 		= dataOBJ.getString("ACCOUNT");
			this.UID			= dataOBJ.getString("UID");
			this.PHOTO_URL		= dataOBJ.getString("PHOTO_URL");
			this.COOKIE_FETUM2	= dataOBJ.getString("COOKIE_FETUM2");
			this.COOKIE_PRINTID	= dataOBJ.getString("COOKIE_PRINTID");
			this.TOKEN			= dataOBJ.getString("TOKEN");
			this.LAST_LOGIN_TIME= dataOBJ.getString("LAST_LOGIN_TIME");
			this.FILE_SAVE_PATH	= dataOBJ.getString("FILE_SAVE_PATH");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * PHOTO_URL has no parameter here, so it stays "" for users built this way. FILE_SAVE_PATH is
	 * whatever FileManager.createAccountFolder returns for basePath and the uid.
	 */
	public FridayUser(String account, String uid, String fetum2, String printID, String token, String loginTime, String basePath) {
		this.ACCOUNT = account;
		this.UID	= uid;
		this.COOKIE_FETUM2 = fetum2;
		this.COOKIE_PRINTID = printID;
		this.TOKEN = token;
		this.LAST_LOGIN_TIME = loginTime;
		this.FILE_SAVE_PATH = FileManager.createAccountFolder(basePath, this.UID);
	}
	
	public String getAccount() {
		return this.ACCOUNT;
	}
	
	public String getUID() {
		return this.UID;
	}
	
	public String getFetum2() {
		return this.COOKIE_FETUM2;
	}
	
	public String getPrintID() {
		return this.COOKIE_PRINTID;
	}
	
	/**
	 * Builds a new list on each call, fetum2 first and then printID, both with path "/" and domain
	 * SuperURL.DOMAIN. They carry the stored values even when those are empty.
	 */
	public ArrayList<BasicClientCookie> getCookies() {
		final ArrayList<BasicClientCookie> cookies = new ArrayList<BasicClientCookie>();
		
		BasicClientCookie fetumCookie = new BasicClientCookie("fetum2", this.COOKIE_FETUM2);
		fetumCookie.setPath("/");
		fetumCookie.setDomain(SuperURL.DOMAIN);
		cookies.add(fetumCookie);

		BasicClientCookie printIdCookie = new BasicClientCookie("printID", this.COOKIE_PRINTID);
		printIdCookie.setPath("/");
		printIdCookie.setDomain(SuperURL.DOMAIN);
		cookies.add(printIdCookie);
		
		return cookies;
	}
	
	public String getToken() {
		return this.TOKEN;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject data = new JSONObject();
		
		data.put("ACCOUNT", this.ACCOUNT);
		data.put("UID", this.UID);
		data.put("PHOTO_URL", this.PHOTO_URL);
		data.put("COOKIE_FETUM2", this.COOKIE_FETUM2);
		data.put("COOKIE_PRINTID", this.COOKIE_PRINTID);
		data.put("TOKEN", this.TOKEN);
		data.put("LAST_LOGIN_TIME", this.LAST_LOGIN_TIME);
		data.put("FILE_SAVE_PATH", this.FILE_SAVE_PATH);
		
		return data;
	}
	
	@Override
	public String toString() {
		String result = "";
		try {
			// If the JSON cannot be built, the method returns the literal text "error" instead of
			// JSON.
			result = this.toJSON().toString();
		} catch (JSONException e) {
			e.printStackTrace();
			result = "error";
		}
		return result;
	}
	
	public boolean isSuccess() {
		// Any non-empty UID counts as success. So the no-argument constructor, or JSON that fails
		// before reaching the UID key, gives false.
		return this.UID.length() > 0;
	}
	
	public String getFilePathShelf() {
		return this.FILE_SAVE_PATH;
	}
}
