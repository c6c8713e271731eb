package com.galmebex.dp.books.android.reader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Chapter titles of a toc.ncx: one per content element, in document order, so that they line up
 * with ContentParser's chapter files.
 */
public class CatalogParser {
	private String[] chapterTitles;

	public CatalogParser(String tocNcxPath) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(tocNcxPath));
		NodeList contents = doc.getElementsByTagName("content");
		chapterTitles = new String[contents.getLength()];
		for (int i = 0; i < contents.getLength(); i++) {
			// The title is the navLabel text of the navPoint that holds this content element.
			Element navPoint = (Element) contents.item(i).getParentNode();
			NodeList texts = navPoint.getElementsByTagName("text");
			chapterTitles[i] = texts.getLength() > 0 ? texts.item(0).getTextContent().trim() : "";
		}
	}

	public String[] getChapterTitles() {
		return chapterTitles;
	}
}
