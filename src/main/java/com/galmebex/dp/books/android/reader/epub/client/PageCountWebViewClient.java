/*
 * After a chapter page finishes loading, this asks the JavaScript bridge to count the chapter's
 * pages. It then sends that chapter's bookmarks and notes back into the document through the same
 * bridge. The chapter index is read from the view's tag. Bookmarks and notes come from the shared
 * ReaderManager. Load errors are shown to the user as a long toast.
 */
package com.galmebex.dp.books.android.reader.epub.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galmebex.dp.books.android.reader.epub.ReaderManager;
import com.galmebex.dp.books.android.reader.epub.manager.JsBridge;
import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;

import java.util.ArrayList;
import java.util.HashMap;

public class PageCountWebViewClient extends WebViewClient
{
	protected String LOG_TAG = "UDN-PageCountWebViewClient";
	
	private Context context;

	public PageCountWebViewClient(Context context) 
	{
		this.context = context;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl)
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
		Toast.makeText(this.context, description, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPageFinished(WebView v, String url)
	{
		super.onPageFinished(v, url);
		
		// The tag must already hold the chapter index as an Integer, because the cast unboxes it
		// directly.
		int targetChapterIndex = (Integer) v.getTag();
		
		JsBridge.getInstance().countNumPage(v, targetChapterIndex);
		
        HashMap<String, PositionAnchorModel> bookmarkMap = ReaderManager.getInstance().getBookmarkMap();
        
        // The bookmark map holds the bookmarks of all chapters, so each one is checked against the
        // loaded chapter before being sent.
        for ( PositionAnchorModel model : bookmarkMap.values() ) {
        	if ( model.getChapterIndex() == targetChapterIndex ) {
        		JsBridge.getInstance().transitBookmark(v, targetChapterIndex, model.getId(), model.getStartCharOffset());	
        	} 
        }
        
        ArrayList<PositionAnchorModel> notes = ReaderManager.getInstance().getNotesByChapterIndex(targetChapterIndex);
        
        for ( PositionAnchorModel note : notes) {
           	JsBridge.getInstance().transitSelectionAsNote(v, note.getChapterIndex(), note.getId(), note.getStartCharOffset(), 
           			note.getEndCharOffset(), note.getSnippet(), note.getContent());
        }
	}

}
