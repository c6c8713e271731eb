/*
 * Groups a shelf's books into sections: one time section plus lists of type, author and title
 * sections. hasData uses the time section as the sign that the shelf has been filled.
 */
package com.galmebex.dp.books.android.variable;

import java.util.ArrayList;

public class ShelfData {

	private SectionData 			timeSection			= null;
	private ArrayList<SectionData> 	typeSections		= new ArrayList<SectionData>();
	private ArrayList<SectionData> 	authorSections		= new ArrayList<SectionData>();
	private ArrayList<SectionData> 	titleSections		= new ArrayList<SectionData>();
	
	public void setTimeSection(SectionData item) {
		this.timeSection = item;
	}
	
	public SectionData getTimeSection() {
		return this.timeSection;
	}
	
	public void setTypeSection(ArrayList<SectionData> item) {
		this.typeSections = item;
	}
	
	public ArrayList<SectionData> getTypeSection() {
		return this.typeSections;
	}
	
	public void setAuthorSection(ArrayList<SectionData> item) {
		this.authorSections = item;
	}
	
	public ArrayList<SectionData> getAuthorSection() {
		return this.authorSections;
	}
	
	public void setTitleSection(ArrayList<SectionData> item) {
		this.titleSections = item;
	}
	
	public ArrayList<SectionData> getTitleSection() {
		return this.titleSections;
	}
	
	/**
	 * Copies the type sections into a new list and puts the time section at index 0, so three type
	 * sections give four entries. Author and title sections are left out, and a null time section
	 * is inserted as null.
	 */
	public ArrayList<SectionData> getAllSections() {
		ArrayList<SectionData> data = new ArrayList<SectionData>(this.typeSections);
		data.add(0, this.timeSection);
		return data;
	}
	
	@Override
	public String toString () {
		return this.getAllSections().toString();
	}

	public boolean hasData() { return this.timeSection != null; }
}
