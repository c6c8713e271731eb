/*
 * Plain serializable holder for a reading position: a text snippet, a chapter title, a float
 * ratio, x and y coordinates, and page and chapter indexes, each with its own setter and getter.
 * Nothing is checked or derived. Fields never set keep Java defaults, null for the strings and
 * zero for the numbers.
 */
package com.galmebex.dp.books.android.variable.sync;

import java.io.Serializable;

public class PositionModel implements Serializable{
	String snippet;
	String chapterTitle;
	/**
	 * No range is enforced; whatever the caller sets is stored and returned as given.
	 */
	float locationRatio;
	int x;
	int y;
	int relativePageIndex;
	int absolutePageIndex;
	int chapterIndex;
	
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}
	public void setLocationRatio(float locationRatio) {
		this.locationRatio = locationRatio;
	}
	public void setX(int x) {
		this.x = x;
	}
	public void setY(int y) {
		this.y = y;
	}
	public void setRelativePageIndex(int relativePageIndex) {
		this.relativePageIndex = relativePageIndex;
	}
	public void setAbsolutePageIndex(int absolutePageIndex) {
		this.absolutePageIndex = absolutePageIndex;
	}
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}
	public String getSnippet() {
		return snippet;
	}
	public String getChapterTitle() {
		return chapterTitle;
	}
	public float getLocationRatio() {
		return locationRatio;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	public int getRelativePageIndex() {
		return relativePageIndex;
	}
	public int getAbsolutePageIndex() {
		return absolutePageIndex;
	}
	public int getChapterIndex() {
		return chapterIndex;
	}
	@Override
	public String toString() {
		// Prints one field per line for logging; %f prints the ratio with six decimals, and y goes
		// through %s, which renders the int as its decimal text.
		return String.format("\nsnippet => %s\nchapter title => %s\nratio => %f\nx => %d\ny => %s\nabs page=> %d\nrel page=> %d\nchapter => %d\n",
				snippet, chapterTitle, locationRatio, x, y, absolutePageIndex, relativePageIndex, chapterIndex);
	}
}
