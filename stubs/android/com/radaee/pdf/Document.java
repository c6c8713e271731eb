// Stand-in for the RadaeePDF library's Document (a native library not available here): hands the
// work on to PDFBox.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.io.IOException;

public class Document {
	private PDDocument doc;

	public class Outline {
		private final PDOutlineItem item;

		Outline(PDOutlineItem item) {
			this.item = item;
		}

		public String GetTitle() {
			return item.getTitle();
		}

		/** The zero-based index of the page the entry points at, or -1. */
		public int GetDest() {
			try {
				return doc.getPages().indexOf(item.findDestinationPage(doc));
			} catch (IOException e) {
				return -1;
			}
		}

		public Outline GetNext() {
			PDOutlineItem next = item.getNextSibling();
			return next == null ? null : new Outline(next);
		}
	}

	/** 0 when opened; -1 wrong password, -3 not a readable PDF, -10 no such file. */
	public int Open(String path, String password) {
		Close();
		File file = new File(path);
		if (!file.isFile()) return -10;
		try {
			doc = PDDocument.load(file, password);
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -3;
		}
	}

	public int GetPageCount() {
		return doc == null ? 0 : doc.getNumberOfPages();
	}

	public Outline GetOutlines() {
		PDDocumentOutline outline = doc == null ? null : doc.getDocumentCatalog().getDocumentOutline();
		PDOutlineItem first = outline == null ? null : outline.getFirstChild();
		return first == null ? null : new Outline(first);
	}

	public void Close() {
		if (doc != null) {
			try {
				doc.close();
			} catch (IOException e) {
			}
			doc = null;
		}
	}
}
