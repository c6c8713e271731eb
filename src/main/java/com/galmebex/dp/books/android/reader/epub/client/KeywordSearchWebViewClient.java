package com.galmebex.dp.books.android.reader.epub.client;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmebex.dp.books.android.reader.epub.manager.JsBridge;

/**
 * Runs a keyword search in a chapter page each time that page finishes loading.
 */
public class KeywordSearchWebViewClient extends WebViewClient
{
	private Context context;
	private String keyword;

	public KeywordSearchWebViewClient(Context context, String keyword)
	{
		this.context = context;
		this.keyword = keyword;
	}

	@Override
	public void onPageFinished(WebView v, String url)
	{
		// onPageFinished can fire again for a reload, and each time it starts a new search. The
		// cast throws if the tag is not an Integer.
		super.onPageFinished(v, url);
		// The tag holds the chapter index; the results come back through JsBridge.reportSearchResult.
		JsBridge.getInstance().searchByKeyword(v, (Integer) v.getTag(), keyword);
	}
}
