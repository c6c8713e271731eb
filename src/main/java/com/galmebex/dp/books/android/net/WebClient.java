/*
 * Builds HTTPS requests against one host and runs them through a single shared HttpClient, whose
 * context carries a cookie store so cookies set by earlier responses go out with later requests.
 * Callers first build a request with GetMethod, PostMethod or PostMethodWithJson, then pass it to
 * getResponseOfRequest, getResponseStringOfRequest or getResponseInputStreamOfRequest. The cookie
 * helpers read, seed and clear that same store. downloadItems works differently: it opens a plain
 * HttpURLConnection on the request's URI, sends only the cookie string it is given, and hands the
 * body stream to FileManager to save.
 */
package com.galmebex.dp.books.android.net;

import android.net.Uri;
import android.view.View;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.manager.FileManager;
import com.galmebex.dp.books.android.variable.BookData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebClient {
	
	private String host = "";
	/**
	 * Built over a thread-safe connection manager, so requests from several threads can share this
	 * one client.
	 */
	private HttpClient httpclient;
	private CookieStore cookieStore;
	/**
	 * Passed to every execute call, so all requests record and replay cookies through cookieStore.
	 */
	private HttpContext localContext;
	
	public WebClient(String aHost){
		host = aHost;
		DefaultHttpClient client = new DefaultHttpClient();
		// Reuses the parameters and scheme registry of a default client but swaps in
		// ThreadSafeClientConnManager; the temporary client is used only as a source of those
		// settings.
		httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(client.getParams(), client.getConnectionManager().getSchemeRegistry()), client.getParams());
		cookieStore = new BasicCookieStore();
		localContext = new BasicHttpContext();
		// Without this binding, execute would not fill cookieStore, and getCookie and
		// getCookieValue would find nothing.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
	
	private String composeUri(String path, List<NameValuePair> params) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https").authority(this.host).path(path);     
		if(params!=null){
			for (NameValuePair param : params) {
				builder.appendQueryParameter(param.getName(), param.getValue());
			}
		}
		return builder.build().toString();
	}
	
	/**
	 * The values come from a HashMap, so the order of the query parameters is not defined.
	 */
	public HttpUriRequest GetMethod(String path, HashMap<String, String> params){
		
		return new HttpGet(this.composeUri(path, this.toNameValuePair(params)));
		
	}
	
	/**
	 * 
	 * @param fullPath complete URL of the request
	 * @return a GET request for the given URL
	 */
	public HttpUriRequest GetMethodWithAdhocPath(String fullPath){
		
		return new HttpGet(fullPath);
		
	}
	
	/**
	 * Delegates with an empty header map, so no extra headers are added.
	 */
	public HttpUriRequest PostMethod(String path, HashMap<String, String> params) throws WebClientException{
		
		return PostMethod(path, params, new HashMap<String, String>());
		
	}

	/**
	 * The parameters go into a UTF-8 form-encoded body, not the URL. headers must be non-null,
	 * because its keySet is read directly.
	 */
	public HttpUriRequest PostMethod(String path, HashMap<String, String> params, HashMap<String, String> headers) throws WebClientException{
		
		
		List<NameValuePair> paramPairs = this.toNameValuePair(params);
		
		UrlEncodedFormEntity entity;
		
		try {
			entity = new UrlEncodedFormEntity(paramPairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new WebClientException("Post error", e);
		}
		HttpPost httppost = new HttpPost(this.composeUri(path, null));
		httppost.setEntity(entity);
		
		for(String key:headers.keySet()){
			httppost.addHeader(key, headers.get(key));
		}
		
		return httppost;
		
	}
	
	/**
	 * Serialises the parameter map as one flat JSON object, so every value is sent as a JSON
	 * string. headers must be non-null.
	 */
	public HttpUriRequest PostMethodWithJson(String path, HashMap<String, String> params, HashMap<String, String> headers) throws WebClientException{
		
		
		JSONObject json = new JSONObject(params);
		HttpPost httppost = new HttpPost(this.composeUri(path, null));
		try {
			httppost.setEntity(new StringEntity(json.toString(), "UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		for(String key:headers.keySet()){
			httppost.addHeader(key, headers.get(key));
		}
		
		return httppost;
		
	}
	
	/**
	 * Returns the response with its body unread; use parseResponseBody and parseResponseHeader to
	 * read it.
	 */
	private HttpResponse doRequestWithRawResponse(HttpUriRequest request) throws WebClientException{
		
		HttpResponse response;
		
		try {
			response = httpclient.execute(request, this.localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new WebClientException("Request error", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WebClientException("Request error", e);
		}
		
		return response;
		
	}
	
	
	
	/**
	 * Returns only the entity, which is null when the response has no body.
	 */
	private HttpEntity doRequest(HttpUriRequest request) throws WebClientException{
		
		HttpResponse response;
		HttpEntity entity = null;
		
		try {
			response = httpclient.execute(request, this.localContext);
			entity = response.getEntity();       
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new WebClientException("Request error", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WebClientException("Request error", e);
		}
		
		return entity;
		
	}
	
	/**
	 * EntityUtils falls back to UTF-8 when the entity declares no charset. A null entity gives a
	 * null string.
	 */
	private String getStringFromEntity(HttpEntity entity) throws ParseException, IOException{

		String content = null;
		
		if (entity != null) {
			
			content = EntityUtils.toString(entity, "UTF-8");

		}

		return content;
		
	}

	/**
	 * The stream is returned open, and the caller then owns reading and closing it.
	 */
	private InputStream getInputStreamFromEntity(HttpEntity entity) throws IllegalStateException, IOException{

		InputStream is = null;
		
		if (entity != null) {
	      
			is = entity.getContent();
		
		}
		
		return is;
		
	}

	public HttpResponse getResponseOfRequest(HttpUriRequest request) 
			throws WebClientException {

		try {
			
			return doRequestWithRawResponse(request);
			
		} catch (ParseException e) {
			e.printStackTrace();
			throw new WebClientException("Get string error", e);
		}

	}

	
	/**
	 * Gives null when the response has no body. Transport and read failures are both wrapped as
	 * WebClientException.
	 */
	public String getResponseStringOfRequest(HttpUriRequest request) 
			throws WebClientException {

		try {
			
			HttpEntity entity = doRequest(request);
		
			return getStringFromEntity(entity);
			
		} catch (ParseException e) {
			e.printStackTrace();
			throw new WebClientException("Get string error", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WebClientException("Get string error", e);
		}

	}
	
	/**
	 * The caller must read and close the returned stream; it is null when there is no body.
	 */
	public InputStream getResponseInputStreamOfRequest(HttpUriRequest request) 
			throws WebClientException {

		InputStream is = null;
		
		try{
			
			HttpEntity entity = doRequest(request);
			
			is = getInputStreamFromEntity(entity);
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new WebClientException("Get input stream error", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WebClientException("Get input stream error", e);
		}
		
		return is;
		
	}
	
	public String parseResponseBody(HttpResponse response) throws WebClientException {

		HttpEntity entity = response.getEntity();

		try {

			return getStringFromEntity(entity);
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new WebClientException("Get string error", e);
		}

	}
	
	/**
	 * Header names are map keys, so for a repeated header such as Set-Cookie only the last value
	 * is kept.
	 */
	public HashMap<String, String> parseResponseHeader(HttpResponse response) {

		HashMap<String, String> pairs = new HashMap<String, String>();

		Header[] headers = response.getAllHeaders();

		for (Header header : headers) {
			
			pairs.put(header.getName(), header.getValue());

		}

		return pairs;

	}
	
	/**
	 * The connection stands apart from httpclient and its cookie store; it is only configured
	 * here, not connected. Each failure step is rethrown as WebClientException carrying the
	 * cause's message.
	 */
	private HttpURLConnection createDownloadConnectionInGetMethod(String uri) throws WebClientException{
		
		URL url = null;
		
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new WebClientException(e.getMessage(), e);
		}
		
		HttpURLConnection urlConnection = null; 
		
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			throw new WebClientException(e.getMessage(), e);
		} 
		
        
        try {
        	assert urlConnection != null;
        	urlConnection.setRequestMethod("GET");
		} catch (ProtocolException e) {
			e.printStackTrace();
			throw new WebClientException(e.getMessage(), e);
		}
		
		return urlConnection;
		
	}
	
	/**
	 * Gives a ready Cookie header value such as "fetum2=abc", or "" when that cookie is absent.
	 * This is the form downloadItems expects for its cookie argument.
	 */
	public String getCookieValue(){
		String value = "";
		String key = "fetum2";
		Cookie cookie = getCookie(key);
		if(cookie != null){
			value = key + "=" + cookie.getValue();
		}
		return value;
	}
	
	/**
	 * Uses an exact, case-sensitive name match and returns the first hit, or null if none matches.
	 */
	public Cookie getCookie(String name) {
		
		Cookie value = null;
		
        List<Cookie> cookies = cookieStore.getCookies();
        
        for (Cookie cookie : cookies) {

            if (cookie.getName().equals(name)) {
                value = cookie;
                break;
            }
        }
        
        return value;
        
    }
	
	/**
	 * Seeds the store that every later execute call uses.
	 */
	public void setCookie(ArrayList<BasicClientCookie> cookies){
		for(int i = 0 ; i < cookies.size() ; i++){
			cookieStore.addCookie(cookies.get(i));
		}
	}
	
	public void clearCookies(){
		cookieStore.clear();
	}
	
	/**
	 * A null map gives an empty list, so callers can pass null params.
	 */
	private List<NameValuePair> toNameValuePair(HashMap<String, String> params){
		
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		
		if(params != null){
			for(Map.Entry<String, String> param: params.entrySet()){	
				paramPairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
		}
		
		return paramPairs;
		
	}
	
	/**
	 * Downloads a book file and saves it through FileManager. It reuses only the URI of the
	 * request, so any headers or body set on it are not sent.
	 */
	public void downloadItems(GlobalVariable global
			, BookData bookData
			, HttpUriRequest request
			, String cookie
			, View view
			, String readerType) throws WebClientException, WebClientDeprecatedException{
		
		String uri = request.getURI().toString();
		
		HttpURLConnection urlConnection = null;	
		try {
			urlConnection = createDownloadConnectionInGetMethod(uri);
		} catch (WebClientException e) {
			e.printStackTrace();
			throw new WebClientException("can NOT setup connection object with given url and parameters", e);
		}
		
		assert urlConnection != null;
		
		// The shared cookie store is not used by HttpURLConnection, so this header is the only
		// cookie sent.
		urlConnection.setRequestProperty("Cookie",cookie);
        
		try {
        
			urlConnection.connect();
			
			// an HTML answer instead of the file means the item was withdrawn
			String contentType = urlConnection.getHeaderField("Content-type");
			if(contentType != null && contentType.contains("text/html")){
				throw new WebClientDeprecatedException("item is no longer available");
			}
        
			// This is -1 when the server sends no length; it is passed on to saveBookFile as the
			// total size.
			int sizeTotal = urlConnection.getContentLength();
        
			InputStream inStream = urlConnection.getInputStream();
        	
			FileManager.saveBookFile(view
					, global
					, bookData
					, inStream
					, sizeTotal
					, readerType);
        	
        } catch (IOException e) {
        	e.printStackTrace();
        	throw new WebClientException("can NOT download file through connection", e);	
        } finally {
		// Runs after saveBookFile returns or throws, so saveBookFile must finish reading inStream
		// before it returns.
		urlConnection.disconnect();
        }
		
	}
	
	/**
	 * The wrapped exception's message is appended, e.g. "Request error [Connection refused]".
	 */
	public class WebClientException extends Exception{
		
		public WebClientException(String message, Exception e){
			super(message + " [" + e.getMessage() + "]");
		}

	}

	/**
	 * Thrown only by downloadItems, when an HTML page comes back instead of the file.
	 */
	public class WebClientDeprecatedException extends Exception{
		
		public WebClientDeprecatedException(String message){
			super(message);
		}

	}
	
}
