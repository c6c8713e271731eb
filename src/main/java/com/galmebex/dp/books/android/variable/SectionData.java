/*
 * Names one shelf section and collects its books in the order they are added. getBooks returns the
 * live list, so changes to that list change the section.
 */
package com.galmebex.dp.books.android.variable;

import java.util.ArrayList;

public class SectionData {
	private String name						= "";
	private ArrayList<BookData> books		= new ArrayList<BookData>();
	
	public SectionData(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void addBook(BookData item) {
		this.books.add(item);
	}
	public ArrayList<BookData> getBooks() {
		return this.books;	
	}
	
	@Override
	public String toString() {
		return this.name + ": " + books.size();
	}
}
