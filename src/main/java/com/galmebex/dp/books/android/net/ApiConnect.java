/*
 * Wraps the book service's HTTP API as static calls that the app's screens use for purchases,
 * packages, the shelf, book and license downloads, device registration and reading sync. One
 * lazily created WebClient and ApiResponseParser are shared by every call. Every public method
 * resets that client's cookies first and, except the not-logged-in package list, loads the user's
 * cookies. It then fills a parameter map and sends it through GetMethod or PostMethod, which
 * return the body as a string, or "" if the request throws. Most methods hand that string to the
 * parser for typed results; a few return it raw or drop it.
 */
package com.galmebex.dp.books.android.net;

import android.view.View;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.net.model.RequestModel;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.android.variable.LicenseData;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.android.variable.ProjectData;
import com.galmebex.dp.books.android.variable.RequestDeviceData;
import com.galmebex.dp.books.android.variable.SyncData;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Holds no instance state, so all calls share the two static fields below.
 */
public class ApiConnect {
	// Base API host
	private static final String API_HOST = SuperURL.DOMAIN;
	
	// API paths
	private static final String API_PATH_BOUGHT		= "/FETService/M/GetFetPurchaseLog.do";	// 當期/買斷
	private static final String API_PATH_PACKAGES 		= "/FETService/M/GetFetPackages.do";		// 封包
	private static final String API_PATH_SHELF 			= "/FETService/M/UserBookData.do";			// 書櫃
	private static final String API_PATH_ITEM_DOWNLOAD 	= "/v2/downloadMepub.do";	// book download path
	private static final String API_PATH_ITEM_LICENSE 	= "/FETService/M/GetFETBookRight.do";		// book download 取得 drm license file
	private static final String API_PATH_ITEM_RIGHT		= "/FETService/M/BookRemove.do";	
	/**
	 * One endpoint serves the device select, check, add and delete calls; the "Action" parameter
	 * picks which.
	 */
	private static final String API_PATH_REGISTER_DEVICE = "/FETService/M/FET_Device_register.do";	// device do select / delete / add
	/**
	 * Used by both postSyncData and getSyncData, which differ only in the type and lastupdate_time
	 * they send.
	 */
	private static final String API_PATH_SYNC			= "/v2/MobileSync";
	
	
	/**
	 * Shared by all calls; each public method replaces its cookies before sending, so one call's
	 * cookies decide what the next request carries only until that next call resets them.
	 */
	private static WebClient webClient;
	private static ApiResponseParser parser;
	
	// lazily creates the shared web client and response parser
	private static void checkWebClient() {
		// Created on first use, so no call needs an init step before it.
		if(webClient == null) {
			webClient = new WebClient(API_HOST);
		}
		if(parser == null) {
			parser = ApiResponseParser.getApiParser();
		}
	}
	
	// FET.BOUGHT
	public static ArrayList<ProjectData> getRecodeList(GlobalVariable gv, FridayUser user, int days) {
		checkWebClient();
		// Clearing before setting means only this user's cookies go out, not ones left by an
		// earlier call.
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> getParams = new HashMap<String, String>();
		getParams.put("account", user.getUID());
		// The int is sent as its decimal text, e.g. days 30 becomes "30".
		getParams.put("period", String.valueOf(days));
		
		// Sent as a POST despite the map's name; the parser builds ProjectData objects from the
		// body with gv.
		String res = PostMethod(API_PATH_BOUGHT, getParams);
		return parser.parseProjectFromBought(gv, res);
	}
	
	// Packages (not login)
	public static ArrayList<PackageData> getNoLoginPackageList(GlobalVariable gv) {
		// generate get method to this path
		checkWebClient();
		webClient.clearCookies();
		
		HashMap<String, String> getParams = new HashMap<String, String>();
		
		// Sends no parameters and no cookies, so the server sees an anonymous request; the login
		// variant adds "Account".
		String res = GetMethod(API_PATH_PACKAGES, getParams);
		return parser.parseNoLoginPackageFromAPI(gv, res);
	}
	
	// Packages (login)
	public static ArrayList<PackageData> getPackageList(GlobalVariable gv, FridayUser user) {
		// generate get method to this path
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> getParams = new HashMap<String, String>();
		getParams.put("Account", user.getUID());
		
		String res = GetMethod(API_PATH_PACKAGES, getParams);
		return parser.parsePackageFromAPI(gv, res);
	}
	
	// Shelf data (書櫃名單)
	public static String getShelfData(FridayUser user, String pag_id, String device, String format_str) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> getParams = new HashMap<String, String>();
		getParams.put("user", user.getUID());
		getParams.put("pag_id", pag_id);
		getParams.put("dtype", device);
		getParams.put("f", format_str);
		getParams.put("lastupdate_time", "0"); // 每次同步都帶「0」
		
		// Returns the raw body for the caller to parse; "" means the request threw.
		return GetMethod(API_PATH_SHELF, getParams);
	}
	
	
	// book download
	public static String downloadBook(View view, GlobalVariable gv, FridayUser user, BookData book, String readerType) {
		// generate get method to this path
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		// add getParams
		HashMap<String, String> getParams = new HashMap<String, String>();
		getParams.put("iid", book.getItemId());
		// The device ID gets a "Fet_" prefix, e.g. device ID "abc" is sent as "Fet_abc".
		getParams.put("uuid", "Fet_" + gv.getDeviceID());
		getParams.put("media", "N");
		
		// The request is built here instead of through GetMethod, because the body goes to
		// downloadItems rather than being read as a string.
		HttpUriRequest hur = webClient.GetMethod(API_PATH_ITEM_DOWNLOAD, getParams);
		try {
			// The client's current cookie value, which was just set from the user, is passed along
			// with the book and readerType so downloadItems can use them for the download.
			webClient.downloadItems(gv, book, hur, webClient.getCookieValue(), view, readerType);
		} catch (WebClient.WebClientException e) {
			e.printStackTrace();
			// Either WebClient exception ends the download with null, the failure value described
			// below.
			return null;
		} catch (WebClient.WebClientDeprecatedException e) {
			e.printStackTrace();
			return null;
		}
		
		// "" when the book was saved, null when the download failed.
		return "";
	}
	
	
	// book download - license download path
	public static LicenseData downloadLicense(GlobalVariable gv, FridayUser user, BookData book) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		String deviceID = gv.getDeviceID();
		String userID   = user.getUID();
		String rightID  = book.getRightId();
		HashMap<String, String> postParams = new HashMap<String, String>();
		
		postParams.put("Right_ID", rightID);
		postParams.put("Account", userID);
		postParams.put("UUID", deviceID);
		
		// The raw response and the book go to parseLicense, which builds the LicenseData.
		String orgRes = PostMethod(API_PATH_ITEM_LICENSE, postParams);
		return parser.parseLicense(gv, book, orgRes);
	}
	
	
	// book remove & return from book shelf
	public static RequestModel returnBook(GlobalVariable gv, FridayUser user, String pag_id, BookData bd) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("user", user.getUID());
		postParams.put("pag_id", pag_id);
		postParams.put("iid", bd.getItemId());
		postParams.put("sort", bd.getType());
		// Action "r" with the device ID as a_ip is what makes this request a return of the item.
		postParams.put("action", "r");
		postParams.put("a_ip", gv.getDeviceID());
		String result = PostMethod(API_PATH_ITEM_RIGHT, postParams);
		
		// An empty body, which is what PostMethod gives when the request throws, yields null
		// instead of a parsed RequestModel.
		if(result.length() > 0) {
			return parser.parseResult(result);
		}
		else {
			return null;
		}
	}
	
	
	// registered devices
	public static RequestDeviceData getDevicesRegistered(FridayUser user, String device_id) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("Action", "SELECT");
		postParams.put("UUID", device_id);
		postParams.put("Account", user.getUID());
		
		String result = PostMethod(API_PATH_REGISTER_DEVICE, postParams);
		// Only a non-empty body is parsed; an empty one yields an empty RequestDeviceData, so
		// callers get an object rather than null.
		if(result.length() > 0) {
			return parser.parseRegisteredDevices(result);
		}
		else {
			return new RequestDeviceData();
		}
	}
	
	
	// device check
	public static void getDevicesCheck(FridayUser user, String device_id) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("Action", "SINGLE_SELECT");
		postParams.put("UUID", device_id);
		postParams.put("Account", user.getUID());
		
		// The response is read but not returned, so callers learn nothing from this call.
		PostMethod(API_PATH_REGISTER_DEVICE, postParams);
	}
	
	
	// device add
	public static RequestModel getDevicesAdd(FridayUser user, String device_id, String device_name) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("Action", "ADD");
		postParams.put("UUID", device_id);
		postParams.put("Account", user.getUID());
		postParams.put("Device_name", device_name);
		
		String result = PostMethod(API_PATH_REGISTER_DEVICE, postParams);
		// The body goes to parseResult as is; unlike returnBook there is no empty-body branch
		// here.
		return parser.parseResult(result);
	}
	
	
	// device remove
	public static RequestModel getDevicesRemove(FridayUser user, String remove_id) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("Action", "DELETE");
		postParams.put("UUID", remove_id);
		postParams.put("Account", user.getUID());
		
		String result = PostMethod(API_PATH_REGISTER_DEVICE, postParams);
		// remove_id goes in as the UUID, so the device deleted is the one passed in, not
		// necessarily the current one.
		return parser.parseResult(result);
	}
	
	
	// Sync post data
	public static void postSyncData(FridayUser user, BookData book, SyncData data, String type) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		// Every value sent is fixed or empty except items_id, with type "s" and lastupdate_time
		// "0".
		postParams.put("action", "select");
		postParams.put("items_id", book.getItemId());
		postParams.put("type", "s");
		postParams.put("start_location", "");
		postParams.put("end_location", "");
		postParams.put("book_content", "");
		postParams.put("user_content", "");
		postParams.put("app_timestamp", "");
		postParams.put("lastupdate_time", "0");
		
		// The response is not read into any result.
		PostMethod(API_PATH_SYNC, postParams);
	}
	
	// Sync get data
	public static String getSyncData(GlobalVariable gv, FridayUser user, BookData book, String type, String last_time) {
		checkWebClient();
		webClient.clearCookies();
		webClient.setCookie(user.getCookies());
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("action", "select");
		postParams.put("s_id", "");
		postParams.put("items_id", book.getItemId());
		postParams.put("type", type);
		postParams.put("start_location", "");
		postParams.put("end_location", "");
		postParams.put("book_content", "");
		postParams.put("user_content", "");
		postParams.put("app_timestamp", "");
		// The caller's last_time is sent as lastupdate_time, whereas postSyncData and getShelfData
		// always send "0".
		postParams.put("lastupdate_time", last_time);
		
		return PostMethod(API_PATH_SYNC, postParams);
	}
	
	
	// for getting String
	private static String GetMethod(String path, HashMap<String, String> getParams) {
		// Called again so this helper works even if a caller skipped the check.
		checkWebClient();

		// Starting at "" makes a thrown WebClientException come back as an empty string instead of
		// propagating.
		String responseStringOfRequest = "";
		try {
			HttpUriRequest hur =  webClient.GetMethod(path, getParams);
			responseStringOfRequest = webClient.getResponseStringOfRequest(hur);
		} catch (WebClient.WebClientException e) {
			e.printStackTrace();
		}
		
		return responseStringOfRequest;
	}
	
	
	// for getting String
	private static String PostMethod(String path, HashMap<String, String> postParams) {
		
		checkWebClient();

		// Same default as GetMethod: a failed POST returns "", which returnBook and
		// getDevicesRegistered test for.
		String responseStringOfRequest = "";
		try {
			HttpUriRequest hur =  webClient.PostMethod(path, postParams);
			
			responseStringOfRequest = webClient.getResponseStringOfRequest(hur);
		} catch (WebClient.WebClientException e) {
			e.printStackTrace();
		}
		
		return responseStringOfRequest;
	}
	
	
	
}
