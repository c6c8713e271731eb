/*
 * When a chapter page finishes loading, this prepares the WebView for reading. It may hide the
 * view while a saved position is pending, fixes right spacing in horizontal mode, and reapplies
 * the chapter's underlines, highlights and note groups through the JavaScript bridge. One second
 * later it restores the reading position and clears the per-view flags held by ReaderManager. It
 * then reports the chapter as loaded and may start page counting. The per-view start position,
 * start page, flash avoidance, callback and counting flags are all looked up from the shared
 * ReaderManager by passing the WebView.
 */
package com.galmebex.dp.books.android.reader.epub.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmebex.dp.books.android.reader.epub.ReaderManager;
import com.galmebex.dp.books.android.reader.epub.manager.JsBridge;
import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;

import java.util.ArrayList;

public class ReaderWebViewClient extends WebViewClient
{
	protected String LOG_TAG = "UDN-ReaderWebViewClient";
	
	private Context context;
	private ProgressDialog loadingIndicator;
	
	private ReaderManager manager;
	private JsBridge jsBridge;
	
	public ReaderWebViewClient(Context context)
	{
		// keep a reference to the activity
		this.context = context;
		
		// get the shared reader manager
		manager = ReaderManager.getInstance();
		
		// get the shared javascript bridging helper
		jsBridge = JsBridge.getInstance();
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
	}

	@Override
	public void onPageFinished(final WebView v, String url)
	{   
		// These are read before the delay and captured as finals for the Runnable; -1 means no
		// pending coordinate or page.
		final int startX = manager.getStartX(v);
		final int startY = manager.getStartY(v);
		final int startPage = manager.getStartPage(v);
		final boolean isAvoidFlash = manager.getAvoidFlash(v);
		
		// hide the webview until the position has been restored
		if ( isAvoidFlash || ( ( startX != -1 && startY != -1 ) || startPage != -1 ) ) {
			// Both coordinates are needed for the x,y case: startX=-1, startY=40, startPage=-1
			// with flash avoidance off leaves the view visible. Nothing in this method makes it
			// visible again.
			v.setVisibility(View.INVISIBLE);		
		}
		
		super.onPageFinished(v, url);
		
		// The tag must already hold this view's chapter index as an Integer.
		final int targetChapterIndex = (Integer) v.getTag();
		
		String scrollMode = ReaderManager.getInstance().isVerticalScrollMode() ? "vertical" : "horizontal";
		
		// The right-spacing adjustment runs only in horizontal mode on API levels above 18.
		if (Build.VERSION.SDK_INT > 18 && "horizontal".equals(scrollMode) ) {
			 JsBridge.getInstance().fixDocumentRightSpacing(v, targetChapterIndex);
		}
		
		// apply markers
		ArrayList<PositionAnchorModel> underlines = manager.getUnderlinesByChapterIndex(targetChapterIndex);
		for (PositionAnchorModel underline : underlines)
			jsBridge.transitSelectionAsUnderlined(v,  underline.getId(), underline.getStartCharOffset(), underline.getEndCharOffset());

		ArrayList<PositionAnchorModel> highlights = manager.getHighlightsByChapterIndex(targetChapterIndex);
		for (PositionAnchorModel highlight : highlights)
			jsBridge.transitSelectionAsHighlighted(v, highlight.getId(), highlight.getStartCharOffset(), highlight.getEndCharOffset());
		
		ArrayList<PositionAnchorModel> notes = manager.getNotesByChapterIndex(targetChapterIndex);
		for (PositionAnchorModel note : notes)
			jsBridge.setupNoteGroup(v, note.getChapterIndex(), note.getId(), note.getStartCharOffset(), note.getEndCharOffset());
		
		// restore the position after a delay
		new Handler().postDelayed( new Runnable() {
	        @Override
	        public void run() {
	        		// This runs 1000 ms after load. The position is restored only if this view's
	        		// chapter is still the current one; otherwise its registered start values are
	        		// left in place.
	        		if ( manager.getCurrChapterIndex() == targetChapterIndex  ) {        					
	        			// restore offset
	        			if ( startX != -1 && startY != -1 ) {
	        				Log.d(LOG_TAG, String.format("land at x,y %d,%d", startX, startY));
	        				// An x,y pair takes priority over a page. The pending value is
	        				// deregistered before flipping, so it is used once.
	        				manager.deregisterStartPosition(v);
	        				manager.flipToPosition(v, startX, startY);
	        			} else if ( startPage != -1 ) 
	        			{
	        				Log.d(LOG_TAG, String.format("land at page %d", startPage));
	        				manager.deregisterStartPage(v);
	        				manager.flipToRelativePage(v, startPage);
	        			}
	        			else {
	        				// restore via anchor
	        				Log.d(LOG_TAG, String.format("land at saved anchor. chapter %d", targetChapterIndex));
	        				// With no pending coordinate or page, the position comes from the
	        				// saved anchor.
	        				manager.restoreOffsetByAnchor(v);
	        			}
	        		} 
	        		
	        		if (isAvoidFlash) {
	        			// The flash flag is cleared whether or not this chapter is current.
	        			manager.deregisterAvoidFlash(v);
	        		}

	        		Log.d(LOG_TAG, "chapter " + targetChapterIndex + " did finished. should animate? " + manager.getShouldCallback(v) );
	        		
	        		// An explicit request fires the loaded callback once and consumes the flag.
	        		// Without a request, the callback fires only for the current chapter.
	        		if ( manager.getShouldCallback(v) ) {        			
	        			manager.deregisterShouldCallBack(v);
	        			manager.callbackFromReaderLoaded(v);
	        		} else {
	        			if (manager.getCurrChapterIndex() == targetChapterIndex ) {
	        				manager.callbackFromReaderLoaded(v);
	        			}
	        		}
	        		
	        		// check whether page counting should be started
	        		Log.d(LOG_TAG, "TEST SERIAL. chapter " + targetChapterIndex + " did finished. should count? " + manager.getShouldCounting(v) );

	        		if ( manager.getShouldCounting(v) ) {
	        			// The counting flag is consumed before counting starts, so one load
	        			// triggers it at most once.
	        			manager.deregisterCounting(v);
	        			manager.callbackToCounting();		        				
	        		}
	        }
		}, 1000);
	}

}
