/*
 * Collects one CategoryData per "btype" start tag, in document order, each named by the tag's name
 * attribute.
 */
package com.galmebex.dp.books.android.manager;

import android.util.Xml;

import com.galmebex.dp.books.android.variable.CategoryData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlManager {

	public static ArrayList<CategoryData> parseBusinessList(String res) {
		ArrayList<CategoryData> categoryDatas = new ArrayList<CategoryData>();
		
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(res));
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("btype")) {
						// Uses the empty namespace; a btype without a name attribute gives a null
						// name.
						String cateName=parser.getAttributeValue("", "name");
						CategoryData category=new CategoryData(cateName);
						categoryDatas.add(category);
					}
				}
				// next() must run on every pass, or the loop would never advance.
				parser.next();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return categoryDatas;
	}
}
