// Stand-in for the RadaeePDF library's reader view (a native renderer not available here): a plain
// View that keeps the opened document and the current page, and reports page changes to its
// listener. It draws no pages.
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

public class PDFReader extends View {
	public interface PDFReaderListener {
		void OnPageModified(int pageno);
		void OnPageChanged(int pageno);
		void OnPosChanging();
		void OnPosChanged(int pageno);
		void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
		void OnSelectEnd(String text);
		void OnOpenURI(String uri);
		void OnOpenMovie(String path);
		void OnOpenSound(int[] paras, String path);
		void OnOpenAttachment(String path);
		void OnOpen3D(String path);
		void OnSingleTap(float x, float y);
		void OnTouchStart();
		void OnTouchEnd();
		void OnTouchMove();
		boolean isTouchingMedia(float x, float y);
	}

	private Document doc;
	private PDFReaderListener listener;
	private int page;

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void PDFOpen(Document doc, boolean rtol, PDFReaderListener listener) {
		this.doc = doc;
		this.listener = listener;
		page = 0;
	}

	public void PDFSetView(int style) {
	}

	public void PDFClose() {
		doc = null;
		listener = null;
	}

	/** Goes to a page of the open document; a page change is reported to the listener. */
	public void PDFGotoPage(int pageno) {
		if (doc == null || pageno < 0 || pageno >= doc.GetPageCount() || pageno == page) return;
		page = pageno;
		if (listener != null) listener.OnPageChanged(page);
	}
}
